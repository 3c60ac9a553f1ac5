package com.renvaro.controller.utils.subtypes

/**
 * Like a type template for short subtypes.
 *
 * Has an apply which allows casting and is open for extensions.
 *
 * Provides support for implicit widendings when used with nothing but Subtypes.
 */
trait ShortSubtype extends ShortSubtypeBase { @inline override def apply(v:Short):Value = v.asInstanceOf[Value] }
