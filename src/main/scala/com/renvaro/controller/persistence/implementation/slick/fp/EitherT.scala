package com.renvaro.controller.persistence.implementation.slick.fp

import scala.language.higherKinds

/**
 * An Either inside F: map and flatMap work on the Right and pass a Left through, so a Left ends a
 * for-comprehension.
 */
final case class EitherT[F[_], L, R](run: F[Either[L, R]]) {
  def map[R2](f: R => R2)(implicit F: Monad[F]): EitherT[F, L, R2] =
    EitherT(F.bind(run)(either => F.point(either.right.map(f))))

  def flatMap[R2](f: R => EitherT[F, L, R2])(implicit F: Monad[F]): EitherT[F, L, R2] =
    EitherT(F.bind(run) {
      case Left(l)  => F.point[Either[L, R2]](Left(l))
      case Right(r) => f(r).run
    })

  def bimap[L2, R2](fl: L => L2, fr: R => R2)(implicit F: Monad[F]): EitherT[F, L2, R2] =
    EitherT(F.bind(run)(either => F.point[Either[L2, R2]](either.fold(l => Left(fl(l)), r => Right(fr(r))))))
}

object EitherT {
  def right[F[_], L, R](fr: F[R])(implicit F: Monad[F]): EitherT[F, L, R] =
    EitherT(F.bind(fr)(r => F.point[Either[L, R]](Right(r))))

}
