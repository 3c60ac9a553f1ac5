package com.renvaro.controller.utils.constraint

import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.unsigned.{UByte, UShort, UInt, ULong}

/**
 * Constrains a value to be within a specified range
 *
 * @tparam A The type of data to be constrained
 */
abstract class ValueRange[A]()(implicit val ordering: Ordering[A]) extends Constraint[A] {
  /**
   * Lets copy return the concrete subclass instead of the base ValueRange type.
   */
  type ThisType <: ValueRange[A]

  def copy(min: A = min, max: A = max)
          (implicit ordering: Ordering[A]): ThisType

  def withNaN: NaNAcceptingValueRange[A]

  def min: A
  def max: A

  /**
   * Determines whether a value is contained within the constraint.
   *
   * @param value The value in question
   * @return True if the value is contained by this constraint, false otherwise
   */
  def contains(value: A): Boolean = ordering.gteq(value, min) && ordering.lteq(value, max)

  /**
   * Determines whether a range is contained within the constraint.
   *
   * @param range The range in question
   * @return True if the range is contained by this constraint, false otherwise
   */
  def contains[B >: A](range: ValueRange[B])
                      (implicit otherOrdering: Ordering[B]): Boolean =
    // A range is contained only when both its endpoints lie within [min, max], inclusive, compared
    // with the ordering supplied for B.
    otherOrdering.gteq(range.min, min) && otherOrdering.lteq(range.min, max) &&
      otherOrdering.gteq(range.max, min) && otherOrdering.lteq(range.max, max)

  /**
   * Clamps a value within the range defined by min and max.
   *
   * @param value the value to be clamped
   * @return the value clamped within min and max
   */
  def clamp[B >: A](value: B)(implicit ordering: Ordering[B] = this.ordering): B =
    // Raises to min first, then caps at max: for (0, 10), -3 gives 0 and 12 gives 10.
    ordering.min(ordering.max(value, min), max)

  override def toString = s"$name($min,$max)"

  /**
   * Computes the distance between max and min
   *
   * @return max minus min
   */
  def extent(implicit numeric: Numeric[A]): A = numeric.minus(max, min)
}

object ValueRange {
  /**
   * Every range built here is a DefaultValueRange.
   */
  def apply[T : Ordering](min: T, max: T): ValueRange[T] = DefaultValueRange(min, max)

  def unapply[T](valueRange: ValueRange[T]): Maybe[(T,T)] =
    Maybe((valueRange.min, valueRange.max))

  /**
   * Copies the implicit range in scope, keeping its max and ordering; with IntRange, withMin(0)
   * gives (0, Int.MaxValue).
   */
  def withMin[T](min: T)(implicit valueRange: ValueRange[T]): ValueRange[T] = valueRange.copy(min = min)(valueRange.ordering)

  /**
   * Same as withMin, but replaces max and keeps min.
   */
  def withMax[T : ValueRange](max: T)(implicit valueRange: ValueRange[T]): ValueRange[T] = valueRange.copy(max = max)(valueRange.ordering)

  /**
   * The value range for bytes
   */
  implicit val ByteRange: ValueRange[Byte] = ValueRange(Byte.MinValue, Byte.MaxValue)

  /**
   * The value range for shorts
   */
  implicit val ShortRange: ValueRange[Short] = ValueRange(Short.MinValue, Short.MaxValue)

  /**
   * The value range for integers
   */
  implicit val IntRange: ValueRange[Int] = ValueRange(Int.MinValue, Int.MaxValue)

  /**
   * The value range for longs
   */
  implicit val LongRange: ValueRange[Long] = ValueRange(Long.MinValue, Long.MaxValue)

  /**
   * The value range for floats
   */
  implicit val FloatRange: ValueRange[Float] = ValueRange(Float.MinValue, Float.MaxValue)

  /**
   * The value range for doubles
   */
  implicit val DoubleRange: ValueRange[Double] = ValueRange(Double.MinValue, Double.MaxValue)

  /**
   * The value range for characters
   */
  implicit val CharRange: ValueRange[Char] = ValueRange(Char.MinValue, Char.MaxValue)

  /**
   * The value range for booleans
   */
  implicit val BooleanRange: ValueRange[Boolean] = ValueRange(false, true)

  /**
   * The value range for unsigned 64-bit integers
   */
  implicit val ULongRange: ValueRange[ULong] = ValueRange(ULong.MinValue, ULong.MaxValue)(ULong.Numeric)

  /**
   * The value range for unsigned 32-bit integers
   */
  implicit val UIntRange: ValueRange[UInt] = ValueRange(UInt.MinValue, UInt.MaxValue)(UInt.Numeric)

  /**
   * The value range for unsigned 16-bit integers
   */
  implicit val UShortRange: ValueRange[UShort] = ValueRange(UShort.MinValue, UShort.MaxValue)(UShort.Numeric)

  /**
   * The value range for unsigned 8-bit integers
   */
  implicit val UByteRange: ValueRange[UByte] = ValueRange(UByte.MinValue, UByte.MaxValue)(UByte.Numeric)
}
