/*
 * Anything that reports the ValueType that describes its values of type A.
 */
package com.renvaro.controller.common.informationmodel.variables

trait ValueTyped[A] {
  def valueType:ValueType[A]
}
