/*
 * Adds Boolean helpers: logical implication, where the right side is evaluated only when the
 * receiver is true, and conversions to Option.
 */
package com.renvaro.controller.utils.bool

object Implicits {
  implicit class BooleanOps(private val underlying: Boolean) extends AnyVal {
    def implication(that: => Boolean): Boolean = {
      !underlying || that
    }
    def -->(that: => Boolean): Boolean = implication(that)

    def option[T](ifTrue: => T): Option[T] = {
      if (underlying) Some(ifTrue) else None
    }

    /**
     * Yields Some(true) or None, never Some(false).
     */
    def toOption: Option[Boolean] = {
      if (underlying) Some(underlying) else None
    }
  }

}
