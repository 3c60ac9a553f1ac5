package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.utils.types.ImplicitResolving

object ValueType extends ImplicitResolving with Serializable {

  val Simple: Seq[SimpleValueType[_]] = Seq(
    BooleanValueType,
    ByteValueType,
    ShortValueType,
    IntValueType,
    LongValueType,
    UByteValueType,
    UShortValueType,
    UIntValueType,
    ULongValueType,
    StringValueType,
    PathValueType,
    DurationValueType,
    DateTimeValueType,
    FloatValueType,
    DoubleValueType,
    DecimalValueType)

  /**
   * Makes an implicit SeqValueType[T] available wherever an implicit SimpleValueType[T] can be
   * found.
   */
  implicit def seqValueTypeOf[T](implicit simpleType: SimpleValueType[T]): SeqValueType[T] = {
    simpleType.seqType
  }
  /**
   * Returns its argument unchanged.
   */
  def WithTypedExtractor[A](valueType: ValueType[A]): ValueType[A] = valueType
}

trait ValueType[A] extends Product with Serializable {

  /**
   * Lets callers name the value type of a ValueType instance through its member.
   */
  type ValueType = A

  /** Returns the default value for this value type.
    *
    * @return The default value for this value type.
    */
  def default: A

  /**
    * Returns true if the given any is an instance of this value type.
    *
    * @param any the any value to check.
    * @return true if the any value is an instance of this value type.
    */
  @inline
  def isInstance(any: Any): Boolean

  /**
   * Used by unapply. Because unapply wraps the value as is, a null input never matches, even if
   * isInstance(null) returns true.
   */
  private def emptyAsOption[B]: OptionalValueType[B] = new OptionalValueType[B](null)

  /**
    * Checks if the given any value is an instance of this value type and returns
    * an option object containing the any value casted to the type of this value type.
    *
    * @param any the any value to convert.
    * @return an option object containing the any value if it was an instance of this value type.
    */
  final def unapply(any: Any): OptionalValueType[A] = if (isInstance(any)) new OptionalValueType[A](any) else emptyAsOption

  // noinspection ScalaStyle
  /**
    * Returns the unqique name of this value type.
    *
    * @return the unique name of this value type.
    */
  val name: String
}
