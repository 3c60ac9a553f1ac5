package com.renvaro.controller.utils.collection

import scala.annotation.tailrec
import scala.collection.breakOut
import scala.collection.generic.CanBuildFrom
import scala.language.higherKinds
import scala.util.Random

package object immutable {

  final implicit class MapWithUtils[A, B](private val underlying: Map[A, B]) extends AnyVal {

    /**
     * Assumes that the underlying map has unique values!
     * @return inverted map
     */
    def inverted: Map[B, A] = MapUtils.inverted(underlying)
  }

  final implicit class SeqOps[A, S[A] <: Seq[A]](private val underlying: S[A]) extends AnyVal {

    def isSorted(implicit byOrdering: Ordering[A]): Boolean = {
      // The isEmpty check guards tail, which throws on an empty Seq.
      underlying.isEmpty || underlying.view.zip(underlying.tail).forall(((x: A, y: A) => byOrdering.lteq(x, y)).tupled)
    }

    def isDistinct: Boolean = underlying == underlying.distinct

    def isDistinctBy[B](map: A => B): Boolean = {
      // Stops at the first repeated key; an empty Seq is distinct.
      @tailrec def isDistinct(in: Seq[A], found: Set[B] = Set.empty): Boolean = in match {
        case head +: tail =>
          val distinctBy = map(head)
          if (found.contains(distinctBy)) {
            false
          } else {
            isDistinct(tail, found + distinctBy)
          }
        case _ => true
      }
      isDistinct(underlying)
    }

    /**
     * Similar to groupBy, but
     *  - no Map is returned
     *  - the order of elements is kept
     *  - the key is extracted by a function returning a tuple of (B, Option[C])
     * @return partially applied grouping; its valuesAs yields (B, CC[C]) pairs, where CC holds all values C with the same B
     */
    def groupOptByKeepOrder[B, C](implicit by: A => (B, Option[C])) = new PartiallyAppliedGroupOptByKeepOrder[A, S, B, C](underlying, by)

    /**
     * Equivalent to `init.last` but more readable
     */
    def penultimate: A = underlying.init.last
  }

  implicit class TraversableOnceCbfOps[T, CC[X] <: TraversableOnce[X]](underlying: CC[T])(implicit cbf: CanBuildFrom[CC[T], T, CC[T]]) {

    def shuffled(implicit random: Random): CC[T] = random.shuffle(underlying)
  }
}

package immutable {

  final class PartiallyAppliedGroupOptByKeepOrder[A, S[A] <: Seq[A], B, C](underlying: S[A], by: A => (B, Option[C])) {
    def valuesAs[CC[_]](
      implicit cbf1: CanBuildFrom[Nothing, C, CC[C]],
      cbf2: CanBuildFrom[Nothing, (B, CC[C]), S[(B, CC[C])]]
    ): S[(B, CC[C])] = {
      val (resultOrder, resultSeen) = underlying.foldLeft((Vector.empty[B], Map.empty[B, scala.collection.mutable.Builder[C, CC[C]]])) {

        case ((order, seenAndBuilder), a) =>
          val (b, cOpt) = by(a)
          seenAndBuilder.get(b) match {
            case Some(builder) =>
              // Builders are mutable, so the map stays the same while the collection grows.
              cOpt.foreach(builder += _)
              (order, seenAndBuilder)
            // A first-seen key gets a builder even when cOpt is None, so keys whose values are all
            // None still appear with an empty CC. Example: (1,None),(2,Some(x)),(1,Some(y)) gives
            // (1,[y]),(2,[x]).
            case None =>
              val builder = cbf1()
              cOpt.foreach(builder += _)
              (order :+ b, seenAndBuilder + (b -> builder))
          }
      }

      // breakOut lets cbf2 build S directly; keys come out in first-seen order, and each builder's
      // result is taken once.
      resultOrder.map(b => b -> resultSeen(b).result())(breakOut)
    }
  }
}
