/*
 * Wraps an Option-returning function as an extractor for pattern matches.
 */
package com.renvaro.controller.utils

trait Unapply[A,B]{ def unapply(a: A): Option[B] }

object Unapply {
  def apply[A,B](f: A => Option[B]):Unapply[A,B] = new Unapply[A,B] {
    def unapply(a: A): Option[B] = f(a)
  }
}
