/*
 * Counts how many times each key has been added, using a HashMap from key to count. put and putAll
 * raise a key's count by one, remove lowers it by one and drops the key when it reaches zero, and
 * delete drops the key at once. get reports zero for absent keys, so no stored count is ever zero.
 */
package com.evvelio.silbops.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CountingMap<K> {
  private static final Integer ZERO = 0;
  private static final Integer ONE = 1;
  private Map<K,Integer> map;
  
  
  /** The default initial capacity is 10. */
  public CountingMap(){
    this(10);
  }
  
  public CountingMap(int initialCapacity){
    map = new HashMap<K,Integer>(initialCapacity);
  }
  
  /**
   * Sizes the map to the collection, then counts each element, so duplicates add up: [a, b, a]
   * gives a=2 and b=1.
   */
  public CountingMap(Collection<? extends K> c){
    this(c.size());
    for(K k:c)addKey(k);
  }
  
  private Integer addKey(K key){
    Integer value = map.get(key);
    value = (value==null) ?ONE:value+1;
    map.put(key, value);
    return value;
  }
  
  public Integer put(K key){
    return addKey(key);
  }
  
  public void putAll(Iterable<? extends K> iterable){
    for(K key:iterable)addKey(key);
  }
  
  public Integer get(K key){
    Integer value = map.get(key);
    return (value==null)?ZERO:value;
  }
  
  public Set<K> keySet(){
    return map.keySet();
  }
  
  public Set<java.util.Map.Entry<K, Integer>> entrySet() {
    return map.entrySet();
  }
  
  /**
   * Returns a new set of the keys whose count equals times exactly. A times of zero or less gives
   * an empty set, because absent keys have no entry.
   */
  public Set<K> keyView(int times){
    Set<K> result = new HashSet<K>();
    Integer timesInt = Integer.valueOf(times);
    for(java.util.Map.Entry<K,Integer> entry:map.entrySet()){
      if(entry.getValue().equals(timesInt))result.add(entry.getKey());
    }
    return result;
  }
  
  public void removeAll(Iterable<? extends K> iterable){
    for(K key:iterable)remove(key);
  }
  
  /**
   * Returns the count left after one removal. A key at 3 is stored back as 2, while a key at 1 or
   * an absent key ends up absent and 0 is returned.
   */
  public Integer remove(K key){
    Integer value = map.remove(key);
    if(value==null || value.equals(ONE))value=ZERO;
    else{
      value--;
      map.put(key, value);
    }
    return value;
  }
  
  public Integer delete(K key){
    Integer value = map.remove(key);
    return (value==null)?ZERO:value;
  }
  
  public void clear(){
    map.clear();
  }
  
  public boolean isEmpty(){
    return map.isEmpty();
  }
}
