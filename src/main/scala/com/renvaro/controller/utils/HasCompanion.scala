/*
 * Gives a type its companion of type A, visible only to the same instance.
 */
package com.renvaro.controller.utils

trait HasCompanion[+A] {
  protected[this] def companion: A
}
