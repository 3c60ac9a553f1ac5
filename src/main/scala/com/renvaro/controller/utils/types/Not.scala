package com.renvaro.controller.utils.types

/**
 * Evidence that there is no implicit instance of type `A` in scope.
 */
trait Not[A]

object Not {
    implicit def always[A]: Not[A] = null
    /**
     * If an A is in scope, this and always both apply, so Not[A] is ambiguous and not found.
     * Instances are null, so use them only as evidence.
     */
    implicit def ambiguousByEvidence[A](implicit ev: A): Not[A] = null
}
