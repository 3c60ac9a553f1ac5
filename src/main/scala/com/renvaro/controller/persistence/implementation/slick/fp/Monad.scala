package com.renvaro.controller.persistence.implementation.slick.fp

import scala.language.higherKinds

/**
 * The two operations EitherT needs from its carrier F.
 */
trait Monad[F[_]] {
  def point[A](a: => A): F[A]
  def bind[A, B](fa: F[A])(f: A => F[B]): F[B]
}
