package com.renvaro.controller.utils.subtypes

/**
 * A type template for subtypes of classes/types.
 *
 * Has an apply which allows casting and is open for extensions.
 *
 * Provides support for implicit widendings when used with nothing but Subtypes.
 */
trait Subtype[V <: AnyRef] { type Value <: V; @inline def apply(v:V):Value = v.asInstanceOf[Value] }
