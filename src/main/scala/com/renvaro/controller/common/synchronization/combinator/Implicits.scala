/*
 * Adds infix combinators to any Future: and pairs its result with another future's, and afterThat
 * chains a dependent future after it.
 */
package com.renvaro.controller.common.synchronization.combinator

import scala.concurrent.{ExecutionContext, Future}

object Implicits {
  final implicit class AndCombinator[A](private val initialFut: Future[A]) extends AnyVal {
    def and[B](otherFut: Future[B]): Future[(A, B)] = initialFut zip otherFut
    def afterThat[B](afterFutFut: A => Future[B])(implicit executionContext: ExecutionContext): Future[B] = initialFut flatMap afterFutFut
  }
}
