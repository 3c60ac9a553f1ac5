package com.renvaro.controller.utils

object Implicits {

  final implicit class OptionOps[A](private val underlyingOption : Option[A]) extends AnyVal {
    /**
     * True when empty or holding a different value; Some(x).notContains(x) is false.
     */
    final def notContains[A1 >: A](elem: A1): Boolean = underlyingOption.isEmpty || !(underlyingOption.get == elem)

    /**
      * Determines, whether the given Options have equal values.
      * Different with standard equality for None .equals(None) == true
      * where as .contentEquals(None) == false
      */
    final def contentEquals(otherOption: Option[A]) : Boolean = {
      underlyingOption.flatMap(o1 => otherOption.map(o1 == _)).getOrElse(false)
    }

    /**
     * Symbolic alias; None =*= None is false.
     */
    final def =*=(otherOption: Option[A]) : Boolean = contentEquals(otherOption)
  }
}
