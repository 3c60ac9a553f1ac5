/*
 * Applies a function to each element and splits the results into lefts and rights. The outcome is
 * Right of all rights only when no left appeared; otherwise it is Left of all lefts, and the
 * rights are dropped. sequence is traverse with identity.
 */
package com.renvaro.controller.utils

import scala.collection.generic.CanBuildFrom

object Either {
  def sequence[A,CC[X] <: TraversableOnce[X], CCR[X] <: Traversable[X], L, R]
  (eithers: CC[Either[L,R]])
  (implicit cbfLeft: CanBuildFrom[Nothing, L, CCR[L]],
   cbfRight: CanBuildFrom[Nothing, R, CCR[R]]): Either[CCR[L], CCR[R]] =
    traverse[Either[L,R],CC,CCR,L,R](eithers)(identity)

  /** Much like `Future.traverse`.
    */
  def traverse[A,CC[X] <: TraversableOnce[X], CCR[X] <: Traversable[X], L, R]
  (col: CC[A])
  (f: A => Either[L,R])
  (implicit cbfLeft: CanBuildFrom[Nothing, L, CCR[L]],
   cbfRight: CanBuildFrom[Nothing, R, CCR[R]]): Either[CCR[L], CCR[R]] = {
    val leftsBuilder = cbfLeft()
    val rightsBuilder = cbfRight()
    // Size is read only for re-traversable collections, so a one-shot iterator is not used up
    // before foreach.
    if (col.isTraversableAgain) {
      val s = col.size
      leftsBuilder.sizeHint(s)
      rightsBuilder.sizeHint(s)
    }
    col foreach { a =>
      f(a) match {
        case Left(l) => leftsBuilder += l
        case Right(r) => rightsBuilder += r
      }
    }
    val lefts = leftsBuilder.result()
    if (lefts.isEmpty)
      Right(rightsBuilder.result())
    else
      Left(lefts)
  }
}
