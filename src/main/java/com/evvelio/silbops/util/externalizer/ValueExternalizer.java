/*
 * Serializes a Value by dispatching on its Type to one of three private externalizers held in a
 * static EnumMap. Doubles and longs are written as raw primitives and strings as an object. No
 * type marker is written, so readers must already know the Type and call the two-argument
 * readExternal; the inherited one-argument form throws UnsupportedOperationException.
 */
package com.evvelio.silbops.util.externalizer;

import com.evvelio.silbops.model.basic.Type;
import com.evvelio.silbops.model.basic.Value;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.EnumMap;
import java.util.Map;

public class ValueExternalizer implements Externalizer<Value> {
  /**
   * Keyed by Type, with entries only for DOUBLE, LONG and STRING, and shared by all instances.
   */
  private static final Map<Type, Externalizer<Value>> EXTERNALIZERS;
  static{
    EXTERNALIZERS = new EnumMap<Type, Externalizer<Value>>(Type.class);
    EXTERNALIZERS.put(Type.DOUBLE, new DoubleValueExternalizer());
    EXTERNALIZERS.put(Type.LONG, new LongValueExternalizer());
    EXTERNALIZERS.put(Type.STRING, new StringValueExternalizer());
  }

  public Value readExternal(ObjectInput input, Type type)
  throws IOException, ClassNotFoundException {
    // The type given here must be the one the writer used, since a long and a double both take
    // eight bytes and the stream cannot tell them apart.
    return EXTERNALIZERS.get(type).readExternal(input);
  }

  @Override
  public Value readExternal(ObjectInput input)
  throws IOException, ClassNotFoundException {
    throw new UnsupportedOperationException("not implemented");
  }

  /* (non-Javadoc)
   * @see com.evvelio.silbops.util.externalizer.Externalizer#writeExternal(java.io.ObjectOutput, com.evvelio.silbops.model.basic.Value)
   */
  @Override
  public void writeExternal(ObjectOutput output, Value value)
  throws IOException {
    EXTERNALIZERS.get(value.getType()).writeExternal(output, value);
  }

  private static class StringValueExternalizer
  implements Externalizer<Value>{

    @Override
    public Value readExternal(ObjectInput input) throws IOException,
    ClassNotFoundException {
      // The string was written with writeObject, so it is read back with readObject and wrapped by
      // Value.valueOf.
      return Value.valueOf(input.readObject());
    }

    @Override
    public void writeExternal(ObjectOutput output, Value value)
    throws IOException {
      output.writeObject(value.getString());
    }

  }

  private static class LongValueExternalizer
  implements Externalizer<Value>{

    @Override
    public Value readExternal(ObjectInput input) throws IOException,
    ClassNotFoundException {
      return Value.valueOf(input.readLong());
    }

    @Override
    public void writeExternal(ObjectOutput output, Value value) throws IOException {
      output.writeLong(value.getLong());
    }

  }

  private static class DoubleValueExternalizer
  implements Externalizer<Value>{

    @Override
    public Value readExternal(ObjectInput input) throws IOException,
    ClassNotFoundException {
      return Value.valueOf(input.readDouble());
    }

    @Override
    public void writeExternal(ObjectOutput output, Value value) throws IOException {
      output.writeDouble(value.getDouble());
    }

  }

}
