package com.renvaro.controller.utils.types

/**
 * Interface class for injecting implicits.
 *
 * @tparam F Type constructor of the type class whose instances are summoned.
 */
trait ImplicitResolving[F[_]] {
    /**
     * Returns the implicit instance of F for A.
     */
    def apply[A](implicit f: F[A]): F[A] = f
}
