/*
 * Defines the internal-model value types: each pairs a ValueType, a name, a string Formatter and a
 * Constraint. getValueOption parses an optional string with the formatter and then checks the
 * constraint. byName turns a type-name string into one of the singleton types, and
 * ImTypeSymbolList builds a type from a SymbolList. Comparable numeric types take their range and
 * formatter implicitly, and IMValueRange narrows such a range with optional min and max bounds.
 */
package com.renvaro.controller.common.informationmodel.internalmodel

import com.renvaro.controller.common.informationmodel.variables.{SimpleValueType, SymbolList, ValueType}
import com.renvaro.controller.utils.constraint.{Anything, OneOf, Constraint, StringLengthConstraint, ValueRange}
import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.time.DurationIsNumeric
import com.renvaro.controller.utils.unsigned.{UInt, UShort}

import org.joda.time.Duration

import scala.util.Try

sealed abstract class InternalModelType[A] {
    def valueType: ValueType[A]
    def name: String
    def formatter: Formatter[A]

    type Instance = A

    /**
     * None gives None with no checks. For Some, a parse failure and a constraint violation both
     * throw InternalModelConversionException with the raw string and this type's name. For
     * example, string8 parses "abcdefghi" but rejects it for exceeding 8 characters.
     */
    def getValueOption(valueStringOption: Option[String]): Option[A] = {
      def convException(valueString: String) = new InternalModelConversionException(valueString, this.name)
      valueStringOption.map {
        valueString =>
          val value = formatter.fromString(valueString).getOrElse { throw convException(valueString) }
          if (!typeConstraint.contains(value))
            throw convException(valueString)
          value
      }
    }

    def typeConstraint: Constraint[A]
}

object InternalModelType {

    /**
     * Unknown names throw IllegalArgumentException. The cast to InternalModelType[A] is erased at
     * runtime, so the caller must pick an A that matches the named type.
     */
    def byName[A](name: String): InternalModelType[A] = {
      val result = name match {
        case "byte" => ImTypeByte
        case "short" => ImTypeShort
        case "unsignedShort" => ImTypeUnsignedShort
        case "int" => ImTypeInt
        case "unsignedInt" => ImTypeUnsignedInt
        case "float" => ImTypeFloat
        case "duration" => ImTypeDuration
        case "durationSeconds" => ImTypeDurationSeconds
        case "version" => ImTypeVersion
        case "boolean" => ImTypeBoolean
        case "string8" => ImTypeString8
        case "string10" => ImTypeString10
        case "string12" => ImTypeString12
        case "string20" => ImTypeString20
        case _ => throw new IllegalArgumentException(s"Cannot retrieve internal model type by name ${name}!")
      }
      result.asInstanceOf[InternalModelType[A]]
    }

    /**
     * The range constraint and formatter for each numeric type are resolved as implicits for its
     * type argument at these declarations.
     */
    case object ImTypeByte extends InternalModelComparableType[Byte](ValueType.ByteValueType, "byte")
    case object ImTypeShort extends InternalModelComparableType[Short](ValueType.ShortValueType, "short")
    case object ImTypeUnsignedShort extends InternalModelComparableType[UShort](ValueType.UShortValueType, "unsignedShort")
    case object ImTypeInt extends InternalModelComparableType[Int](ValueType.IntValueType, "int")
    case object ImTypeUnsignedInt extends InternalModelComparableType[UInt](ValueType.UIntValueType, "unsignedInt")
    case object ImTypeFloat extends InternalModelComparableType[Float](ValueType.FloatValueType, "float")
    /**
     * Reads and writes durations as whole milliseconds, so "1500" gives 1500 ms. Non-numeric or
     * Long-overflowing strings become None through Try.
     */
    case object ImDurationFormatter extends Formatter[Duration] {
      override def toString(a: Duration): String = a.getMillis.toString
      override def fromString(s: String): Option[Duration] = Try(Duration.millis(s.toLong)).toOption
    }
    case object ImTypeDuration extends InternalModelType[Duration] {
      /**
       * Negative durations parse but fail this range; for example "-5" throws in getValueOption.
       */
      val typeConstraint = ValueRange(Duration.ZERO, new Duration(Long.MaxValue))(DurationIsNumeric)
      val valueType: ValueType[Duration] = ValueType.DurationValueType
      val name = "duration"
      val formatter: Formatter[Duration] = ImDurationFormatter
    }

    /**
     * Reads and writes whole seconds. getStandardSeconds drops sub-second parts, so 1500 ms is
     * written as "1". Seconds too large to convert to milliseconds throw inside Try and become
     * None.
     */
    case object ImDurationSecondsFormatter extends Formatter[Duration] {
      override def toString(a: Duration): String = a.getStandardSeconds.toString
      override def fromString(s: String): Option[Duration] = Try(Duration.standardSeconds(s.toLong)).toOption
    }
    case object ImTypeDurationSeconds extends InternalModelType[Duration] {
      val valueType: ValueType[Duration] = ValueType.DurationValueType
      val name = "durationSeconds"
      val formatter: Formatter[Duration] = ImDurationSecondsFormatter
      val typeConstraint = ValueRange(Duration.ZERO, new Duration(Long.MaxValue))(DurationIsNumeric)
    }

    /**
     * The name is derived from the length, so ImTypeString8 is "string8", matching its byName key.
     * The constraint only caps the maximum length.
     */
    abstract class ImStringType(length: Int) extends InternalModelType[String] {
      val name: String = "string" + length.toString
      val valueType: ValueType[String] = ValueType.StringValueType
      val formatter: Formatter[String] = Formatter.StringFormatter
      val typeConstraint: Constraint[String] = StringLengthConstraint(maxLength = length)
    }
    case object ImTypeString8 extends ImStringType(8)
    case object ImTypeString10 extends ImStringType(10)
    case object ImTypeString12 extends ImStringType(12)
    case object ImTypeString20 extends ImStringType(20)

    case object ImTypeVersion extends InternalModelType[String] {
      val valueType: ValueType[String] = ValueType.StringValueType
      val name: String = "version"
      val formatter: Formatter[String] = Formatter.StringFormatter

      val typeConstraint = InternalModelVersionConstraint

      case object InternalModelVersionConstraint extends Constraint[String] {
        val name: String = "InternalModelVersionConstraint"
        /**
         * Pattern extraction in a match must cover the whole string. "1.2" matches, "1.2.3" and
         * "1234.0" do not, and "256.0" matches but fails the maxNumber check.
         */
        private[this] final val Pattern = "(\\d{1,3})\\.(\\d{1,3})".r
        private[this] final val maxNumber = 255

        def contains(value: String): Boolean = {
          value match {
            case Pattern(major, minor) if major.toInt <= maxNumber && minor.toInt <= maxNumber => true
            case _ => false
          }

        }
        /**
         * Renders as InternalModelVersionConstraint(M.m with M,m in [0;255]).
         */
        override lazy val toString = s"${name}(M.m with M,m in [0;${maxNumber}])"
      }
    }

    case object ImTypeBoolean extends InternalModelType[Boolean] {
      val valueType: ValueType[Boolean] = ValueType.BooleanValueType
      val name = "boolean"
      val formatter: Formatter[Boolean] = Formatter.BooleanFormatter
      /**
       * Every Boolean satisfies this, so only a failed parse by BooleanFormatter can reject a
       * value.
       */
      val typeConstraint = OneOf(true, false)
    }
    /**
     * Several of these types share a ValueType (both durations, and the four string types with
     * version), so the Set holds fewer elements than the fourteen listed. Symbol-list types are
     * not included.
     */
    val all: Set[ValueType[_]] = Set(
      ImTypeByte.valueType,
      ImTypeShort.valueType,
      ImTypeUnsignedShort.valueType,
      ImTypeInt.valueType,
      ImTypeUnsignedInt.valueType,
      ImTypeFloat.valueType,
      ImTypeDuration.valueType,
      ImTypeDurationSeconds.valueType,
      ImTypeString8.valueType,
      ImTypeString10.valueType,
      ImTypeString12.valueType,
      ImTypeString20.valueType,
      ImTypeVersion.valueType,
      ImTypeBoolean.valueType)
}

/**
 * Each symbol list forms its own type, named by its uniqueName.
 */
case class ImTypeSymbolList[T](symbolList: SymbolList, valueType: SimpleValueType[T],
                                   typeConstraint:Constraint[T], formatter: Formatter[T])
  extends InternalModelType[T] {
  def name = symbolList.uniqueName
}

object ImTypeSymbolList {
    /**
     * The constraint is Anything, so symbol validity rests entirely on the symbol formatter's
     * fromString.
     */
    def apply(symbolList: SymbolList): ImTypeSymbolList[symbolList.Symbol] =
      ImTypeSymbolList(symbolList, symbolList.ValueType, Anything, symbolList.Symbol.formatter)
}

/**
 * The val parameters implement the abstract members, and the implicit ValueRange supplies
 * typeConstraint.
 */
sealed abstract class InternalModelComparableType[T](val valueType: SimpleValueType[T], val name: String)(
                                              implicit val typeConstraint: ValueRange[T],
                                              implicit val formatter: Formatter[T]
                                              ) extends InternalModelType[T]

object InternalModelComparableType {
  /**
   * An extension on ValueRange for overriding bounds with parameter-specific limits.
   */
  implicit class IMValueRange[A](val wrappedRange: ValueRange[A]) extends AnyVal {
    /**
     * The min is applied first, then the max. Each Some replaces its bound and each None keeps the
     * current range, and the max step works on the range already adjusted for min.
     */
    def applyLimitOptions(min: Option[A] = None, max: Option[A] = None) = {
      // entweder gültigkeitsbereich von parameterRange oder von internalModel
      applyMaxOption(max)(applyMinOption(min)(wrappedRange))
    }
    /**
     * The range is an implicit parameter here, so it is in implicit scope when ValueRange.withMin
     * is called.
     */
    private def applyMinOption(min: Option[A])(implicit range: ValueRange[A]): ValueRange[A] = {
      min.map(ValueRange.withMin(_)).getOrElse(range)
    }
    private def applyMaxOption(max: Option[A])(implicit range: ValueRange[A]): ValueRange[A] = {
      max.map(ValueRange.withMax(_)).getOrElse(range)
    }
  }
}
