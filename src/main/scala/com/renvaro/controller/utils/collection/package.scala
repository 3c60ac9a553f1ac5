package com.renvaro.controller.utils

import scala.collection.TraversableLike
import scala.collection.generic.CanBuildFrom
import scala.util.Try

package object collection {

  /**
   * Here be implicits. Please open with care.
   */
  implicit class RichTraversableLike[A, Repr](private val underlying: TraversableLike[A, Repr]) extends AnyVal {

    /**
     * Transforms the elements matched by `pf` and leaves all other elements unchanged.
     */
    def mapMatching[B >: A, That](pf: PartialFunction[A, B])(implicit bf: CanBuildFrom[Repr, B, That]): That = {
      // applyOrElse tests the pattern once instead of isDefinedAt then apply; identity on A is
      // accepted as B because B >: A.
      val transformIfMatching = (a: A) => pf.applyOrElse(a, identity[A])
      underlying.map(transformIfMatching)(bf)
    }

    /**
     * Returns `None` if the traversable is empty, for non-empty traversables returns the minimum value
     * The same as `.min`, but returns Option
     */
    def minOpt(implicit ord: Ordering[A]): Option[A] = {
      // min throws on an empty collection, hence the isEmpty check.
      if (underlying.isEmpty) None else Some(underlying.min)
    }

    /**
     * Returns `None` if the traversable is empty, for non-empty traversables returns the maximum value
     * The same as `.max`, but returns Option
     */
    def maxOpt(implicit ord: Ordering[A]): Option[A] = {
      if (underlying.isEmpty) None else Some(underlying.max)
    }

    /**
     * Returns `None` if the traversable is empty, for non-empty traversables returns the minimum value
     * The same as `.minBy(...)`, but returns Option
     */
    def minByOpt[B](f: A => B)(implicit ord: Ordering[B]): Option[A] = {
      if (underlying.isEmpty) None else Some(underlying.minBy(f))
    }

    /**
     * Returns `None` if the traversable is empty, for non-empty traversables returns the maximum value
     * The same as `.maxBy(...)`, but returns Option
     */
    def maxByOpt[B](f: A => B)(implicit ord: Ordering[B]): Option[A] = {
      if (underlying.isEmpty) None else Some(underlying.maxBy(f))
    }

    /**
     * Like `foldLeft`, but returns `None` if partial function fails to match.
     *
     * Useful in cases where you are looking to fold a big collection but dont mind a potential MatchError
     * In this sense, it is short-circuited.
     */
    def tryFoldLeft[B](z: B)(pf: PartialFunction[(B, A), B]): Option[B] = {
      // Try catches any non-fatal exception, not only a MatchError from an unmatched pair, so an
      // exception thrown inside a matching case also gives None. The exception aborts foldLeft, so
      // later elements are never visited.
      Try(underlying.foldLeft(z)((acc, a) => pf(acc -> a))).toOption
    }
  }
}
