package com.renvaro.controller.utils.subtypes

/**
 * Like a type template for long subtypes.
 *
 * Has an apply which allows casting and is open for extensions.
 *
 * Provides support for implicit widendings when used with nothing but Subtypes.
 */
trait LongSubtype extends LongSubtypeBase { @inline override def apply(v:Long):Value = v.asInstanceOf[Value] }
