package com.evvelio.silbops.util.externalizer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Convenience interface to read and write all required information to
 * reconstruct an object or build a new one from existing info.
 * <p>This interface is not as generic as {@link java.io.Externalizable},
 * but rather models the common methods found in {@link ObjectInput} and
 * {@link ObjectOutput}</p>
 * @param <T> type of object bound to read and write
 */
public interface Externalizer<T> {
  /**
   * Reads a object from the input
   * @param input input to read data from
   * @return an instance of the required type
   * @throws IOException Any of the usual Input/Output related exceptions.
   * @throws ClassNotFoundException - If the class of a serialized object cannot be found.
   */
  public T readExternal(ObjectInput input) throws IOException,ClassNotFoundException;
  /**
   * Writes an object's data to the output
   * @param output output to write data to
   * @param object instance whose data is written
   * @throws IOException Any of the usual Input/Output related exceptions.
   */
  public void writeExternal(ObjectOutput output, T object) throws IOException;

}
