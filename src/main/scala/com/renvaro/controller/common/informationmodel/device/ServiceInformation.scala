/*
 * Holds a device's accumulated usage as total operation time, total operation cycles, or both.
 */
package com.renvaro.controller.common.informationmodel.device

import com.renvaro.controller.utils.unsigned.UInt
import org.joda.time.Duration

case class ServiceInformation(totalOperationTimeOpt: Option[Duration],
                              totalOperationCyclesOpt: Option[UInt]) {
  // Construction throws IllegalArgumentException when both options are None.
  require(
    totalOperationTimeOpt.nonEmpty || totalOperationCyclesOpt.nonEmpty,
    "At least one kind of operation (either cycle or duration) MUST be provided."
  )
}
