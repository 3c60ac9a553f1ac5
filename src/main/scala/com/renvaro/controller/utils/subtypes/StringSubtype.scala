package com.renvaro.controller.utils.subtypes

/**
 * Like a type template for string subtypes.
 *
 * Has an apply which allows casting and is open for extensions.
 *
 * Provides support for implicit widendings when used with nothing but Subtypes.
 */
trait StringSubtype { type Value <: String; @inline def apply(v:String):Value = v.asInstanceOf[Value] }
