/*
 * Serializes a Constraint as its Operator byte followed by its Value through a ValueExternalizer,
 * except that the value is left out for the shared EXIST instance. Values carry no type tag, so
 * reading needs the attribute's Type from the caller. Only the two-argument readExternal works;
 * the plain one throws UnsupportedOperationException.
 */
package com.evvelio.silbops.util.externalizer;

import com.evvelio.silbops.model.Constraint;
import com.evvelio.silbops.model.basic.Operator;
import com.evvelio.silbops.model.basic.Type;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ConstraintExternalizer implements Externalizer<Constraint> {

  private EnumExternalizer<Operator> operatorExt;
  private ValueExternalizer valueExt;

  public ConstraintExternalizer(ValueExternalizer valExt) {
    this(new EnumExternalizer<Operator>(Operator.class), valExt);
  }

  public ConstraintExternalizer(EnumExternalizer<Operator> operatorExt,
      ValueExternalizer valExt) {
    this.operatorExt = operatorExt;
    this.valueExt = valExt;
  }

  public Constraint readExternal(ObjectInput input, Type type)
  throws IOException, ClassNotFoundException {
    Operator operator = this.operatorExt.readExternal(input);
    // An EXISTS operator has no value on the stream, so the shared Constraint.EXIST is returned
    // without reading any further.
    if(operator == Operator.EXISTS){
      return Constraint.EXIST;
    }
    return new Constraint(operator, this.valueExt.readExternal(input, type));
  }

  @Override
  public Constraint readExternal(ObjectInput input) throws IOException,
  ClassNotFoundException {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void writeExternal(ObjectOutput output, Constraint constraint)
  throws IOException {
    this.operatorExt.writeExternal(output, constraint.getOperator());
    // Skipping the value here is what lets the reader stop after the operator byte.
    if(!Constraint.EXIST.equals(constraint)){
      this.valueExt.writeExternal(output, constraint.getValue());
    }
  }
}
