/*
 * Stackable mixin, placed over a concrete Numeric, that treats the value Infinite as positive
 * infinity. Sums and products involving it stay Infinite, it compares above any other value, and
 * it converts to positive infinity. Other cases defer to the underlying Numeric.
 */
package com.renvaro.controller.utils.math

abstract trait NumericWithInfiniteGuardValue[A] extends Numeric[A]{
    val Infinite: A

    abstract override def plus(x: A, y: A): A = if(x == Infinite || y == Infinite) Infinite
    else super.plus(x,y)

    abstract override def times(x: A, y: A): A = if(x == Infinite || y == Infinite) Infinite
    else super.times(x,y)

    /**
     * Infinite minus Infinite falls through to the underlying subtraction.
     */
    abstract override def minus(x: A, y: A): A = if(x == Infinite && y != Infinite) Infinite
    else super.minus(x, y)

    abstract override def compare(x: A, y: A): Int =
    {
        (x,y) match {
            case (i,j) if i == Infinite && j != Infinite => 1
            case (i,j) if i != Infinite && j == Infinite => -1
            case _ => super.compare(x,y)
        }
    }
    abstract override def toDouble(x: A): Double = if(x==Infinite) Double.PositiveInfinity
    else super.toDouble(x)

    abstract override def toFloat(x: A): Float = if(x==Infinite) Float.PositiveInfinity
    else super.toFloat(x)
}
