/*
 * Marks functions that map a value to another value of the same type.
 */
package com.renvaro.controller.utils
package mutator

trait Transformer[A] extends (A ⇒ A)
