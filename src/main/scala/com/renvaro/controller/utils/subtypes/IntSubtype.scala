package com.renvaro.controller.utils.subtypes

/**
 * Like a type template for int subtypes.
 *
 * Has an apply which allows casting and is open for extensions.
 *
 * Provides support for implicit widendings when used with nothing but Subtypes.
 */
trait IntSubtype extends IntSubtypeBase { @inline override def apply(v:Int):Value = v.asInstanceOf[Value] }
