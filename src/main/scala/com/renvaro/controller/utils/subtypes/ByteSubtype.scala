package com.renvaro.controller.utils.subtypes

/**
 * Like a type template for byte subtypes.
 *
 * Has an apply which allows casting and is open for extensions.
 *
 * Provides support for implicit widendings when used with nothing but Subtypes.
 */
trait ByteSubtype extends ByteSubtypeBase { @inline override def apply(v:Byte):Value = v.asInstanceOf[Value] }
