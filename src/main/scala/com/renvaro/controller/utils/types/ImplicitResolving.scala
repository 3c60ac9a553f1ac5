package com.renvaro.controller.utils.types

/**
 * Interface class for injecting implicits.
 *
 * @tparam F Type of function in which to inject the implicits. Include the .type for values.
 */
trait ImplicitResolving[F] {
    /**
     * Returns f unchanged. Any implicits are filled in where f is adapted to type F.
     */
    def apply[A](f: F): F = f
}
