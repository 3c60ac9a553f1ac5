package com.renvaro.controller.utils.xml.format

import com.renvaro.controller.utils.xml.xmlpull.XmlSerializer

/**
 * The actual value and its type information are captured in a subclass of
 * [[com.renvaro.controller.utils.xml.format.XmlSchemaType#Value]]. To allow some basic handling of this values
 * the common functionality is given in this trait. For the factory to be able to provide a matching formatting
 * the [[TypedValue#xmlSchemaType]].
 *
 * For futher type specific handling the value has to be casted to the corresponding subclass or it's element value
 * accessed directly.
 */
trait TypedValue[+A] {

  /**
   * This is the raw wrapped value. The factory and ValueFormatting rebuild a TypedValue from it
   * through XmlSchemaType.value.
   */
  def value: A

  def write(serializer: XmlSerializer)

  def xmlSchemaType: XmlSchemaType[_]
}

object TypedValue {
  /**
   * Shortcut to create a typed value for a given type.
   * @param value value to be wrapped
   * @param xmlType implicit xml type
   * @tparam A value type
   * @return TypedValue wrapping value
   */
  def apply[A](value: A)(implicit xmlType: XmlSchemaType[A]): TypedValue[A] = new xmlType.Value(value)

  /**
   * Always Some, so the pattern TypedValue(v) matches every TypedValue.
   */
  def unapply(typedValue: TypedValue[_]): Option[Any] = Some(typedValue.value)
}
