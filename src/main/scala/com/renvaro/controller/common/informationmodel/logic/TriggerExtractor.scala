package com.renvaro.controller.common.informationmodel.logic

/**
  * Defines an extractor that indicates whether a value is considered a trigger
  */
trait TriggerExtractor[T] {
  def unapply(value: T): Boolean
}
object TriggerExtractor {
  /**
   * A Boolean unapply lets a predicate serve as a pattern, `case t() =>`.
   */
  def apply[A](f: A => Boolean): TriggerExtractor[A] = new TriggerExtractor[A] {
    override def unapply(value: A): Boolean = f(value)
  }
}
