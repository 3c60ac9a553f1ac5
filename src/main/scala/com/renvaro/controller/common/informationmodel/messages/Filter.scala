package com.renvaro.controller.common.informationmodel.messages

import com.renvaro.controller.common.informationmodel.variables.ValueType.WithTypedExtractor
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, ValueType, VariableValue}

object Filter {

  /**
   * A filter that passes only zero values
   * @param nvt implicit evidence that A is a numeric type
   */
  def zeroValueFilter[A](implicit nvt: NumericValueType[A]) = NewValueIsInSetFilter(Set(nvt.numeric.zero))
}

/**
 * A base trait for filters that are applied to a pair of old and new value.
 * Filters act as extractors of values, i.e. a filter can be used as an extractor
 * to determine, if some additional conditions are met by the value
 */
sealed trait Filter[A] {

  /**
   * return true if this filter applies to the contents of the given pair and this filter allows to pass
   */
  def containsAny(oldContent:Any, newContent:Any):Boolean = {
    (this.unapply(oldContent),this.unapply(newContent)) match {
      // Both values must extract to A, otherwise the pair never passes, whatever contains would
      // return.
      case (Some(oldV),Some(newV)) => contains(oldV,newV)
      case _ => false
    }
  }

  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent:A, newContent:A):Boolean

  def unapply(any:Any): Option[A]

  def applicableTo(any:Any): Boolean = this.unapply(any).isDefined

  def &&(f2:Filter[A]): Filter[A] = AndFilter(this,f2)

  def ||(f2:Filter[A]): Filter[A] = OrFilter(this,f2)

  def not:Filter[A] = NotFilter(this)

  def unary_! :Filter[A] = this.not

}

sealed trait ValueTypedFilter[A] extends Filter[VariableValue[A]] {
  implicit val valueType: ValueType[A]
  /**
   * The extractor is built once at construction from valueType, so valueType must already be set
   * when this trait initialises.
   */
  private[this] val  typed = WithTypedExtractor(valueType).typer
  def unapply(any:Any) = {
    any match {
      case typed(vv) => Some(vv)
      case _ =>None
    }
  }
}

case class AndFilter[A](left:Filter[A],right:Filter[A]) extends Filter[A] {

  override def containsAny(oldContent:Any, newContent:Any):Boolean = {
    left.containsAny(oldContent,newContent) && right.containsAny(oldContent,newContent)
  }
  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent: A, newContent: A): Boolean = left.contains(oldContent,newContent) && right.contains(oldContent,newContent)

  /**
   * Extraction and applicableTo consult only the left filter, so the pair counts as applicable
   * even when the right side cannot extract the value. containsAny is overridden so that each side
   * still checks its own extraction.
   */
  def unapply(any: Any): Option[A] = left.unapply(any)
}

case class OrFilter[A](left:Filter[A],right:Filter[A]) extends Filter[A] {
  override def containsAny(oldContent:Any, newContent:Any):Boolean = {
    left.containsAny(oldContent,newContent) || right.containsAny(oldContent,newContent)
  }
  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent: A, newContent: A): Boolean = left.contains(oldContent,newContent) || right.contains(oldContent,newContent)

  /**
   * Only the left filter decides extraction, the same as in AndFilter. containsAny asks each side
   * separately, so a value the left side rejects can still pass through the right side.
   */
  def unapply(any: Any): Option[A] = left.unapply(any)
}

case class NotFilter[A](negated:Filter[A]) extends Filter[A] {

  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent: A, newContent: A): Boolean = !negated.contains(oldContent, newContent)

  /**
   * containsAny is not overridden here, so a pair that cannot be extracted yields false, not the
   * negation of the inner filter's result.
   */
  def unapply(any: Any): Option[A] = negated.unapply(any)
}

sealed trait AnyFilter extends Filter[Any] {
  /**
   * Extraction never fails, so containsAny always reaches contains and applicableTo is always
   * true.
   */
  def unapply(any:Any): Option[Any] = Some(any)
  override def applicableTo(any:Any): Boolean = true
}

case class VariableValueOrQualityFilter[A]()(implicit val valueType: ValueType[A]) extends  ValueTypedFilter[A] {
  def contains(oldContent: VariableValue[A], newContent: VariableValue[A]): Boolean = {
    (VariableValueFilter[A]() || QualityFilter[A]()).contains(oldContent,newContent)
  }
}

case object AnyDifferenceFilter extends AnyFilter {
  def contains(oldContent: Any, newContent: Any): Boolean = oldContent != newContent
}

/**
 * A filter that yields always false
 */
case object DenyingFilter extends AnyFilter {
  def contains(oldContent: Any, newContent: Any): Boolean = false
}

case object ValueQualityFilter extends AnyFilter {
  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent: Any, newContent: Any): Boolean = (oldContent,newContent) match {
      // Only pairs that are both VariableValue can pass. Any other content yields false.
      case (oldValue: VariableValue[_], newValue: VariableValue[_]) =>  oldValue.quality != newValue.quality  || oldValue.value != newValue.value
      case _ => false
  }
}

/**
 * A filter that detects any kind of difference for integer values.
 */
case object IntDifferenceFilter extends Filter[Int] {
  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent: Int, newContent: Int): Boolean = oldContent != newContent

  def unapply(any: Any): Option[Int] = any match {
    // Only Int values match, so a Long or Double is not applicable.
    case i:Int => Some(i)
    case _ => None
  }
}

/**
 * A filter that detects any kind of differences for values of
 * type T
 */
case class VariableValueFilter[T]()(implicit val valueType:ValueType[T]) extends ValueTypedFilter[T] {
  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent: VariableValue[T], newContent: VariableValue[T]): Boolean = {
      (oldContent.value != newContent.value)
  }
}

/**
 * A filter that detects changes in value that exceed a predefined value
 * @param valueType evidence that T is a numeric value type
 */
case class EpsilonFilter[T](epsilon:T)(implicit val valueType:NumericValueType[T]) extends ValueTypedFilter[T] {
  implicit val numeric = valueType.numeric
  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent: VariableValue[T], newContent: VariableValue[T]): Boolean = numeric.gt(numeric.abs(numeric.minus(oldContent.value, newContent.value)), epsilon)

}

/**
 * A filter that passes only new values that are in a list of predefined values
 * @param valueType  evidence that A is a value type
 */
case class NewValueIsInSetFilter[A](acceptedValues:Set[A])(implicit val valueType:ValueType[A]) extends ValueTypedFilter[A] {

  /**
   * The old value is ignored, and an empty set never passes.
   */
  def contains(oldContent: VariableValue[A], newContent: VariableValue[A]): Boolean = {
      acceptedValues.contains(newContent.value)
  }
}

case class QualityFilter[T]()(implicit val valueType: ValueType[T]) extends ValueTypedFilter[T] {
  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent: VariableValue[T], newContent: VariableValue[T]): Boolean = oldContent.quality != newContent.quality
}

case object DomainInfoFilter extends Filter[DomainInfo] {
  /**
   * return true if the new content is allowed to pass the filter
   */
  def contains(oldContent: DomainInfo, newContent: DomainInfo): Boolean = oldContent != newContent

  def unapply(any: Any): Option[DomainInfo] = any match {
    case di:DomainInfo => Some(di)
    case _ => None
  }
}
