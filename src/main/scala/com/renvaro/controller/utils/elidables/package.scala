/*
 * Throws UnsupportedOperationException with the message; calls can be elided below ASSERTION
 * level.
 */
package com.renvaro.controller.utils
import scala.annotation.elidable
import scala.annotation.elidable._

package object elidables {
  
  @elidable(ASSERTION)
  def unsupportedOperation(message: String): Unit = throw new UnsupportedOperationException(message)
}
