/*
 * Two no-op sinks for any value; calls to ignore can be elided at compile time.
 */
package com.renvaro.controller.utils.compiler

import scala.annotation.elidable

object CompilerHelper {
  @elidable(elidable.ALL)
  def ignore(any: Any): Unit = {}

  def use(any: Any): Unit = {}
}
