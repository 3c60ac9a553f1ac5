/*
 * Duplicate checks on sequences by counting equal items, quadratic in length, plus locating where
 * a sequence differs from another by one insertion, removal or append.
 */
package com.renvaro.controller.utils.collection

import scala.collection.Seq
import scala.annotation.elidable

object SeqUtils {

  def hasDuplicates(in: Seq[_]): Boolean =
    in exists isDuplicate(in)

  def listDuplicates[A](in: Seq[A]) =
    in filter isDuplicate(in) distinct

  def isDuplicate[A](in: Seq[A])(item: A): Boolean =
    (in count (_ == item)) > 1

  @elidable(2000)
  def assertNoDuplicates(in: Seq[_])(
      message: => String = s"Found duplicates in Seq: ${listDuplicates(in)}") {
    assert(!hasDuplicates(in), message)
  }

  /**
   * Returns the first index where the sequences differ, e.g. [a,b,c] to [a,c] gives Some(1) and
   * [a,b] to [a,b,c] gives Some(2); identical sequences, or an empty changed, give None.
   */
  def indexOfInsertedOrRemovedItem[T](original: Seq[T], changed: Seq[T])(
    equalsOp: (T, T) => Boolean): Option[Int] = {
    if (changed.isEmpty) {
      None
    } else {
      val changedIndex = original.zipWithIndex indexWhere {
        case (o, index) =>
          val isFirstRemovedIndex = index == changed.length && changed.length < original.length
          // Lazy so changed(index) is never read past its end once the short-circuit fires.
          lazy val isItemChangedInNewSeq = !equalsOp(changed(index), o)
          isFirstRemovedIndex || isItemChangedInNewSeq
      }

      val wereItemsAppended = changedIndex == -1 && changed.length > original.length
      if (wereItemsAppended) Some(original.length)
      else if (changedIndex == -1) None
      else Some(changedIndex)
    }
  }

}
