package com.renvaro.controller.utils.math

object CompositeOrdering extends Serializable {
  implicit class OrderingOps[T](val ord: Ordering[T]) extends AnyVal {
    /**
     * Chain two orderings to form a CompositeOrdering
     */
    def orElse(ord2: Ordering[T]) = new CompositeOrdering(ord, ord2)
  }

  /**
   * Folds left, so earlier orderings take precedence; an empty argument list makes reduceLeft
   * throw.
   */
  def apply[T](orderings: Ordering[T]*): Ordering[T] = {
    orderings.reduceLeft {
      (ord1: Ordering[T], ord2: Ordering[T]) =>
        ord1.orElse(ord2)
    }
  }
}
/**
 * A `CompositeOrdering` compares with the first ordering
 * and falls back to the second one on ties
 * @param ord1 first ordering
 * @param ord2 second ordering
 * @tparam T input type
 */
final class CompositeOrdering[T](val ord1: Ordering[T], val ord2: Ordering[T]) extends Ordering[T] {
  def compare(x:T, y:T):Int= {
    ord1.compare(x,y) match {
      case 0=>ord2.compare(x, y)
      // A nonzero result from ord1 decides; this x shadows the argument and holds the comparison
      // value.
      case x=>x
    }
  }
  def orElse(that: Ordering[T]) = new CompositeOrdering(this, that)
}
