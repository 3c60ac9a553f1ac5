package com.renvaro.controller.common.informationmodel.variables

import com.renvaro.controller.common.informationmodel.structure.{Attachment, Path}
import com.renvaro.controller.utils.time.DurationIsNumeric
import com.renvaro.controller.utils.types.ImplicitResolving
import com.renvaro.controller.utils.unsigned.{UByte, UInt, ULong, UShort, Unsigned}
import org.joda.time.{DateTime, DateTimeZone, Duration}

import scala.reflect.ClassTag

object ValueType extends ImplicitResolving[ValueType] with Serializable {

  /**
   * A simple value type whose values are the instances of one class, checked through its ClassTag
   * (which also accepts the boxed forms of primitives).
   */
  sealed abstract class ClassValueType[T](val name: String, val default: T)(implicit classTag: ClassTag[T]) extends BasicSimpleValueType[T] {
    override def isInstance(any: Any): Boolean = classTag.unapply(any).isDefined
    override val seqType: SeqValueType[T] = new SeqValueType[T](this)
  }

  /**
   * A numeric simple value type; fromBigDecimal builds a value from any other number when casting.
   */
  sealed abstract class NumericClassValueType[T](val name: String, val default: T, fromBigDecimal: BigDecimal => T)(implicit num: Numeric[T], classTag: ClassTag[T]) extends NumericValueType[T] with BasicSimpleValueType[T] {
    override def isInstance(any: Any): Boolean = classTag.unapply(any).isDefined
    override val seqType: SeqValueType[T] = new SeqValueType[T](this)
    override protected def castFrom(any: Any, from: com.renvaro.controller.common.informationmodel.variables.ValueType[_]): T = from match {
      case _: NumericValueType[_] => fromBigDecimal(toBigDecimal(any))
      case _ => super.castFrom(any, from)
    }
  }

  private def toBigDecimal(any: Any): BigDecimal = any match {
    case d: BigDecimal => d
    case u: ULong => BigDecimal(u.toBigInt)
    case u: Unsigned[_, _] => BigDecimal(u.longValue)
    case d: Duration => BigDecimal(d.getMillis)
    case d: Double => BigDecimal(d)
    case f: Float => BigDecimal(f.toDouble)
    case n: java.lang.Number => BigDecimal(n.longValue)
    case other => throw new ClassCastException(s"$other is not a number")
  }

  implicit case object BooleanValueType extends ClassValueType[Boolean]("boolean", false)
  implicit case object ByteValueType extends NumericClassValueType[Byte]("byte", 0, _.toByte)
  implicit case object ShortValueType extends NumericClassValueType[Short]("short", 0, _.toShort)
  implicit case object IntValueType extends NumericClassValueType[Int]("int", 0, _.toInt)
  implicit case object LongValueType extends NumericClassValueType[Long]("long", 0L, _.toLong)
  implicit case object UByteValueType extends NumericClassValueType[UByte]("unsignedByte", UByte(0: Byte), d => UByte(d.toInt.toByte))
  implicit case object UShortValueType extends NumericClassValueType[UShort]("unsignedShort", UShort(0: Short), d => UShort(d.toInt.toShort))
  implicit case object UIntValueType extends NumericClassValueType[UInt]("unsignedInt", UInt(0), d => UInt(d.toLong.toInt))
  implicit case object ULongValueType extends NumericClassValueType[ULong]("unsignedLong", ULong(0L), d => ULong(d.toBigInt.longValue))
  implicit case object FloatValueType extends NumericClassValueType[Float]("float", 0f, _.toFloat)
  implicit case object DoubleValueType extends NumericClassValueType[Double]("double", 0d, _.toDouble)
  implicit case object DecimalValueType extends NumericClassValueType[BigDecimal]("decimal", BigDecimal(0), identity)
  implicit case object DurationValueType extends NumericClassValueType[Duration]("duration", Duration.ZERO, d => Duration.millis(d.toLong))(DurationIsNumeric, ClassTag(classOf[Duration]))
  implicit case object DateTimeValueType extends ClassValueType[DateTime]("dateTime", new DateTime(0L, DateTimeZone.UTC))
  implicit case object PathValueType extends ClassValueType[Path]("path", Path())
  implicit case object AttachmentValueType extends ClassValueType[Attachment]("attachment", Attachment("", ""))
  implicit case object StringValueType extends ClassValueType[String]("string", "") {
    /**
     * A string is valid when it holds no control characters other than tab, line feed and
     * carriage return (the characters XML 1.0 documents can carry).
     */
    def isValidString(s: String): Boolean = s != null && s.forall(c => !Character.isISOControl(c) || c == '\t' || c == '\n' || c == '\r')
    def isValid(s: String): Boolean = isValidString(s)
  }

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

  /**
   * Extractor for VariableValues (or other ValueTyped things) of exactly this value type.
   */
  def typer: TypedExtractor[A, VariableValue] = TypedExtractor[A, VariableValue](this)

  /**
   * Extractor for things of the type constructor VTT whose value type, read by getValueType, is
   * this one.
   */
  def typerBy[VTT[_]](getValueType: VTT[Any] => com.renvaro.controller.common.informationmodel.variables.ValueType[_]): TypedByExtractor[A, VTT] = new TypedByExtractor[A, VTT](getValueType, this)

  /**
   * Converts b, a value of the type from, into a value of this type.
   */
  def cast[B](b: B)(implicit from: com.renvaro.controller.common.informationmodel.variables.ValueType[B]): A = cast(b, from)

  /**
   * Converts any, a value of the type from, into a value of this type: unchanged if it already is
   * one, otherwise as castFrom allows (numbers between numeric types, symbols between symbol
   * lists by name), else a ClassCastException.
   */
  def cast(any: Any, from: com.renvaro.controller.common.informationmodel.variables.ValueType[_])(implicit erasureDistinct: DummyImplicit): A =
    if (from == this || isInstance(any)) any.asInstanceOf[A]
    else castFrom(any, from)

  protected def castFrom(any: Any, from: com.renvaro.controller.common.informationmodel.variables.ValueType[_]): A =
    throw new ClassCastException(s"Cannot cast $any of value type ${from.name} to value type $name")
}
