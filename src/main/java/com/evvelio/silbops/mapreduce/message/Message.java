package com.evvelio.silbops.mapreduce.message;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Represents a set of Key-values to be interchanged through the Map/Reduce
 * topology.
 */
public interface Message extends Serializable {

	/**
	 * Allows adding elements to the message
	 * 
	 * @param key
	 *            indicates the semantic of the given value
	 * @param value
	 *            any object to be added to the message
	 * @return this {@link Message Message}
	 */
	public Message put(Key key, Object value);
	
	/**
	 * Removes an element of this message 
	 * 
	 * @param key
	 *            indicates the semantic of the given value
	 * @return this {@link Message Message}
	 */
	public Message remove(Key key);
	
    /**
     * 
     * @return the MessageID of this message. 
     */
    public MessageID getMessageID();

	/**
	 * 
	 * @return true for Administrative messages, false otherwise
	 */
	public boolean isAdmin();
	
	/**
	 * Retrieves the value associated with a given key
	 * 
	 * @param key
	 *            indicates the key of the value
	 * @return the object associated with the given key
	 * @see Message#put(Key, Object)
	 */
	public Object get(Key key);

	/**
	 * Retrieves the value associated with a given key
	 * 
	 * @param key
	 *            indicates the key of the value
	 * @param type
	 *            indicates the required type of the retrieved object
	 * @param <T>
	 *            used to cast the retrieved object to its apparent type
	 * @return the object associated with the given key
	 * @see Message#put(Key, Object)
	 * @see Message#get(Key)
	 */
	public <T> T get(Key key, Class<T> type);
	
	/**
	 * Lets check if the message has a certain key (e.g. to act accordingly)
	 *  
	 * @param key indicates the semantic of the given value
	 * @return true when the message includes a value associated with the key
	 */
	public boolean containsKey(Key key);

	/**
   * @return a read-only set containing the entries of this message
   */
	public Set<Map.Entry<Key, Object>> entrySet();
	
	/**
	 * @return a read-only set containing the keys associated to this message
	 */
	public Set<Key> keySet();
	
   /**
    * @return true when this message contains no keys, false otherwise
    */
	public boolean isEmpty();
	
	/**
	 * @return the number of keys associated to this message
	 */
	public int size();
	
	/**
	 * Removes all the contents associated to this message
	 */
	public void clear();
}
