/*
 * Iterator that yields elements up to and including the first one matching the predicate, then
 * reports no more elements by swapping its source for an empty iterator; takeUntil adds this to
 * any Iterator.
 */
package com.renvaro.controller.utils.collection

import scala.collection.AbstractIterator
import scala.language.implicitConversions

/*
 * Example: Iterator(1, 2, 3, 4, 5, 6) dropWhile (_ % 2 != 0) takeUntil (_ % 4 == 0)
 * => 2, 3, 4
 */
final class TakeUntilIterator[A](underlying: Iterator[A])(
    p: A => Boolean)
    extends AbstractIterator[A] {
  private[this] var tail: Iterator[A] = underlying

  def hasNext = tail.hasNext

  def next(): A = {
    val current = tail.next
    if (p(current)) tail = Iterator.empty
    current
  }
}

object TakeUntilIterator {
  implicit class WithTakeUntil[A](private val iterator: Iterator[A]) extends AnyVal {
    def takeUntil(p: A => Boolean): Iterator[A] =
      new TakeUntilIterator[A](iterator)(p)
  }
}
