package com.renvaro.controller.utils.subtypes

/**
 * Like a type template for byte subtypes.
 *
 * To be used with 'with', a mixin cannot extend something else.
 *
 * Non-final. Allows for extra type information in new type instances.
 *
 * The constructor could be used to prove values. E.g. if a new type serves to be always positive, one could check
 * that the value is positive and if not, provide a logging warning while constructing.
 *
 * The type can access its own internal representation.
 *
 * Provides support for implicit widendings when used with nothing but Subtypes.
 */
trait ByteSubtypeBase { type Value <: Byte; @inline protected def apply(v:Byte):Value = v.asInstanceOf[Value] }
