/*
 * Names the two duration children of a lid function as ChildReference constants.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

object LidFunctionSubElements {
  val OpenedDuration = ChildReference("OpenedDuration")
  val UnlockedDuration = ChildReference("UnlockedDuration")
}
