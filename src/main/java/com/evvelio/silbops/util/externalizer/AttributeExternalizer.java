/*
 * Serializes an Attribute as its name, written as an object, followed by its Type as one byte
 * through an EnumExternalizer. readExternal reads the two in the same order to rebuild the
 * attribute.
 */
package com.evvelio.silbops.util.externalizer;

import com.evvelio.silbops.model.basic.Attribute;
import com.evvelio.silbops.model.basic.Type;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class AttributeExternalizer implements Externalizer<Attribute> {
  private EnumExternalizer<Type> enumType;

  public AttributeExternalizer() {
    this(new EnumExternalizer<Type>(Type.class));
  }

  public AttributeExternalizer(EnumExternalizer<Type> externalizer) {
    this.enumType = externalizer;
  }

  @Override
  public Attribute readExternal(ObjectInput input) throws IOException,
      ClassNotFoundException {
    // Must stay in step with writeExternal: the name comes first, then the type byte.
    String name = (String) input.readObject();
    Type type = this.enumType.readExternal(input);
    return new Attribute(name, type);
  }

  @Override
  public void writeExternal(ObjectOutput output, Attribute attribute)
  throws IOException {
    output.writeObject(attribute.getName());
    this.enumType.writeExternal(output, attribute.getType());
  }

}
