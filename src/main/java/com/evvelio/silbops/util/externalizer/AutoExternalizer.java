/*
 * Adapts any Externalizable class to the Externalizer interface. Writing calls the object's own
 * writeExternal. Reading first creates a fresh instance by reflection and then lets it read its
 * own state.
 */
package com.evvelio.silbops.util.externalizer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AutoExternalizer<T extends Externalizable> implements
Externalizer<T> {

  private Class<T> clazz;

  public AutoExternalizer(Class<T> clazz) {
    this.clazz = clazz;
  }

  @Override
  public T readExternal(ObjectInput oi) throws IOException,
  ClassNotFoundException {
    try {
      // Needs an accessible no-argument constructor. Failures come out as ClassNotFoundException
      // carrying the original cause.
      T t = clazz.newInstance();
      t.readExternal(oi);
      return t;
    } catch (InstantiationException | IllegalAccessException ex) {
      throw new ClassNotFoundException("impossible to instantiate/access "
          + clazz, ex);
    }
  }

  @Override
  public void writeExternal(ObjectOutput oo, T t) throws IOException {
    t.writeExternal(oo);
  }

}
