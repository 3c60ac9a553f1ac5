/*
 * Null and impossible-state checks marked @elidable(2000), so calls can be compiled out via
 * -Xelide-below; each message is evaluated only on failure.
 */
package com.renvaro.controller.utils

import scala.annotation.elidable

package object codequality {
  // require not null
  @elidable(2000) @inline
  def requireNotNull(any: AnyRef, message: => Any) = if(any == null) throw new IllegalArgumentException(s"requirement failed $message")
  @elidable(2000) @inline
  def assertNotNull(any: AnyRef, message: => Any) = if(any == null) throw new IllegalArgumentException(s"assertion failed $message")
  @elidable(2000)
  def assertNotNull(any: AnyRef) = if(any == null) throw new IllegalArgumentException(s"assertion failed")
  /**
   * Throws whatever the argument is.
   */
  @elidable(2000)
  def assertImpossible(any: AnyRef) = throw new IllegalStateException("This state was claimed impossible!")
}
