/*
 * Holds a message ID plus a map from Key to value, and treats put and remove as copy operations:
 * each builds a fresh instance of the runtime class through its public (MessageID) constructor,
 * copies the map into it and changes only the copy. Equality and hash code combine the ID with the
 * map contents. clear, keySet and entrySet work on this instance's own map, so they can change
 * this object directly.
 */
package com.evvelio.silbops.mapreduce.message;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Default implementation for messages.
 * <code>put</code> and <code>remove</code> create and return a new object with the
 * alteration applied, leaving the previous object untouched.
 *
 */
public class MessageImpl implements Message {

	private static final long serialVersionUID = 1L;

	private MessageID messageID;
	private Map<Key, Object> map;

	/**
	 * Constructs a message with the provided ID.
	 * 
	 * @param messageID The provided ID.
	 * @throws NullPointerException If the provided ID is <code>null</code>.
	 */
	public MessageImpl(MessageID messageID) {
		this.messageID = Objects.requireNonNull(messageID, "MessageID is null.");
		this.map = new HashMap<>();
	}

	
	@Override
	public MessageID getMessageID() {
		return messageID;
	}
	
	@Override
	public boolean isAdmin() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;

		if(obj instanceof MessageImpl) {
			MessageImpl other = (MessageImpl) obj;
			if(!messageID.equals(other.messageID))
				return false;
			if(!map.equals(other.map))
				return false;
			return true;
		}else	
			return false;
	}

	@Override
	public int hashCode() {
		final int prime = 11;
		int result = 1;
		// The hash folds the ID hash and the map hash with multiplier 11, so two messages that are
		// equal under equals share a hash.
		result = prime * result + messageID.hashCode();
		result = prime * result + map.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("[SeqN=").append(messageID.getSequenceNumber())
				.append(", isAdmin=").append(isAdmin())
				.append(", map=").append(map)
				.append("]")
				.toString();
	}


	@Override
	public int size() {
		return map.size();
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public boolean containsKey(Key key) {
		Objects.requireNonNull(key);
		return map.containsKey(key);
	}

	@Override
	public Object get(Key key) {
		Objects.requireNonNull(key);
		return map.get(key);
	}


	/**
	 * Class.cast returns null for an absent key and throws ClassCastException when the stored
	 * value is not a T.
	 */
	@Override
	public <T> T get(Key key, Class<T> clazz) {
		return clazz.cast(get(key));
	}
	

	@Override
	public Message put(Key key, Object value) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		// put and remove never touch this instance's map; callers must use the returned message to
		// see the change.
		MessageImpl msg = copyThis();
		msg.map.put(key, value);
		return msg;
	}

	@Override
	public Message remove(Key key) {
		Objects.requireNonNull(key);
		MessageImpl msg = copyThis();
		msg.map.remove(key);
		return msg;
	}
	
	/**
	 * Reflection on getClass() keeps the subclass type of the copy, so a subclass must declare a
	 * public constructor taking only a MessageID. Without one, the lookup fails and the exception
	 * is rethrown as UnsupportedOperationException.
	 */
	private MessageImpl copyThis() {
		try {
			Constructor<? extends MessageImpl> constr = getClass().getConstructor(MessageID.class);
			MessageImpl msg = constr.newInstance(messageID);
			// Replaces the empty map the constructor made with a shallow copy, so keys and values
			// are shared with the original but later puts and removes are not.
			msg.map = new HashMap<>(map);
			return msg;
		}catch(Exception e) {
			throw new UnsupportedOperationException("Unable to create new class instance", e);
		}
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Set<Key> keySet() {
		return map.keySet();
	}

	@Override
	public Set<Map.Entry<Key, Object>> entrySet() {
		return map.entrySet();
	}

}
