/*
 * A Set wrapper whose whole-content reads return snapshots. Mutators and single-element queries go
 * to a synchronized view of the backing set. iterator and both toArray methods copy the elements
 * into a new HashSet while holding the view's lock, then work on that copy. Iterating therefore
 * never sees concurrent adds or removes and throws no ConcurrentModificationException because of
 * them, and removal through the returned iterator leaves this set unchanged.
 */
package com.evvelio.jsp.server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CopyOnReadSet<T> implements Set<T> {

    private final Set<T> delegated ;

    public CopyOnReadSet() {
        this(new HashSet<T>());
    }

    public CopyOnReadSet(Set<T> delegated) {
        // The passed set becomes the backing store; only access through this wrapper is
        // synchronized.
        this.delegated = Collections.synchronizedSet(delegated);
    }

    @Override
    public boolean equals(Object o) {
        // Follows the Set contract, so it compares elements with any Set passed in.
        return delegated.equals(o);
    }

    @Override
    public int hashCode() {
        return delegated.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return delegated.isEmpty();
    }

    @Override
    public int size() {
        return delegated.size();
    }

    @Override
    public boolean contains(Object o) {
        return delegated.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        // The copy is a HashSet, so the backing set's order, as in a LinkedHashSet or TreeSet, is
        // not kept.
        Set<T> toReturn = new HashSet<T>();
        // A synchronized set's lock must be held by hand while iterating, and addAll iterates the
        // view.
        synchronized (delegated) {
            toReturn.addAll(delegated);
        }
        return toReturn.iterator();
    }

    @Override
    public Object[] toArray() {
        Set<T> toReturn = new HashSet<T>();
        synchronized (delegated) {
            toReturn.addAll(delegated);
        }
        return toReturn.toArray();
    }

    @Override
    public <U> U[] toArray(U[] ts) {
        Set<T> toReturn = new HashSet<T>();
        synchronized (delegated) {
            toReturn.addAll(delegated);
        }
        // Fills ts if the snapshot fits, otherwise returns a new array of ts's runtime type.
        return toReturn.toArray(ts);
    }

    @Override
    public boolean add(T e) {
        return delegated.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return delegated.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> clctn) {
        return delegated.containsAll(clctn);
    }

    @Override
    public boolean addAll(Collection<? extends T> clctn) {
        return delegated.addAll(clctn);
    }

    @Override
    public boolean retainAll(Collection<?> clctn) {
        return delegated.retainAll(clctn);
    }

    @Override
    public boolean removeAll(Collection<?> clctn) {
        return delegated.removeAll(clctn);
    }

    @Override
    public void clear() {
        delegated.clear();
    }

    @Override
    public String toString() {
        return delegated.toString();
    }
}
