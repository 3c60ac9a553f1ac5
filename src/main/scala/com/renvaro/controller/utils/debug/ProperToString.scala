package com.renvaro.controller.utils.debug

import scala.runtime.ScalaRunTime

/**
 * Proper implementation of toString for case classes.
 */
trait ProperToString extends Product{
  /**
   * Renders the product prefix and elements, e.g. "Foo(1,a)", overriding any inherited toString.
   */
  override def toString(): String = ScalaRunTime._toString(this)
}
