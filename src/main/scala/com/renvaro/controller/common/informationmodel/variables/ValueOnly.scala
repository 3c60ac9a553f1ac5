package com.renvaro
package controller.common.informationmodel.variables

/**
  * Extractor for easier access to the plain value of a variable value.
  *
  * @param value
  *        Original value to hide.
  * @tparam A
  *           The type of the original value.
  */
class ValueOnly[A](val value: VariableValue[A]) extends AnyVal {

  // Pseudo-Option
  def isEmpty: Boolean = false

  def get = value.value
}

object ValueOnly {
  def apply[A](value: VariableValue[A]) : ValueOnly[A] = new ValueOnly[A](value)

  /**
   * Name-based extractor: isEmpty is always false, so the match never fails and binds get, the
   * plain value.
   */
  def unapply[A](candidate: VariableValue[A]) : ValueOnly[A] = ValueOnly(candidate)
}
