package com.renvaro.controller.common.informationmodel.variables

/**
  * An Extractor to get Variables with Numeric values only
  */
object NumericValueOnly {
  def unapply[A](candidate: VariableValue[A]): Option[(NumericValueType[A], A)] = {
    // A null candidate yields None instead of throwing.
    if (candidate == null) None
    else candidate.valueType match {
      case vt: NumericValueType[A] =>
        candidate.value match {
          // The numeric value type's own extractor turns the raw value into the typed A returned
          // with it.
          case vt(value) => Some((vt, value))
        }
      case _ => None
    }
  }
}
