package com.renvaro.controller.utils.types

/**
 * =!=[A, B] provides implicit support for situations where you need
 * to know that a type A is <i>not</i> equivalent to a type B.
 */
trait =!=[A, B]

/**
 * Contains the implicit that always returns {{{=!=[A, B]}}} and two more specific
 * implicits that make implicit resolution of {{{=!=[A, B]}}} ambiguous if {{{A =:= B}}}.
 */
object =!= {
    /**
     * Always applies, but is less specific than the two below.
     */
    implicit def unequals[A, B]: =!=[A, B] = new =!=[A, B] {}

    /**
     * When A and B are the same type, equal1 and equal2 match equally well, so the lookup is
     * ambiguous and =!=[A, A] cannot be found. With only one of them it would win over unequals
     * and the evidence would exist.
     */
    implicit def equal1[A]: =!=[A, A] = new =!=[A, A] {}
    implicit def equal2[A]: =!=[A, A] = new =!=[A, A] {}
}
