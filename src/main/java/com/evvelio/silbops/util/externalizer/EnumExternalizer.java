/*
 * Writes an enum constant as one byte holding its ordinal. Reads it back by indexing a list of the
 * constants, built in ordinal order from EnumSet.allOf.
 */
package com.evvelio.silbops.util.externalizer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class EnumExternalizer<T extends Enum<T>> implements Externalizer<T> {

  private List<T> index;

  public EnumExternalizer(Class<T> clazz) {
    this.index = new ArrayList<T>(EnumSet.allOf(clazz));
  }

  @Override
  public T readExternal(ObjectInput input) throws IOException {
    // readByte is signed, so only ordinals 0 to 127 read back to the right constant.
    return this.index.get(input.readByte());
  }

  @Override
  public void writeExternal(ObjectOutput output, T instance) throws IOException {
    output.writeByte(instance.ordinal());
  }

}
