/*
 * Wraps a GetResult and derives readers for a type A from B's reader through an Isomorphism.
 */
package com.renvaro.controller.persistence.implementation.slick

import slick.jdbc.GetResult
import slick.lifted.Isomorphism

final class IGetResult[T](val getResult: GetResult[T]) extends AnyVal {
  def andThen[U](f: T => U): GetResult[U] = GetResult(pr => f(getResult(pr)))
}

object IGetResult {
  implicit def default[T](implicit gr: GetResult[T]): IGetResult[T] = new IGetResult(gr)
  implicit def iGetResultByIso[A, B](implicit iso: Isomorphism[A, B], gr: IGetResult[B]): IGetResult[A] = {
   // comap turns the B that is read into an A.
   new IGetResult(GetResult(pr => iso.comap(gr.getResult(pr))))
  }
}
