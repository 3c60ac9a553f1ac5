/*
 * Holds immutable records of operating-system readings (partition, SD card, network traffic, CPU
 * usage, memory), with every field wrapped in a VariableValue. Partition, SDCard and
 * NetworkInterface have companion objects whose initial method builds a starting record from
 * InitialVariableValue placeholders, while Cpu and Memory have none, so callers must supply all
 * their values.
 */
package com.valsavel.bpc.hal.components.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.variables.VariableValue

object OperatingSystem {
  case class Partition(
      size: VariableValue[Long],
      free: VariableValue[Long],
      used: VariableValue[Long]
  )

  object Partition {
    /**
     * All three byte counts start at 0L.
     */
    def initial: Partition =
      Partition(
        size = InitialVariableValue(0L),
        free = InitialVariableValue(0L),
        used = InitialVariableValue(0L)
      )
  }

  case class SDCard(
      name: VariableValue[String],
      serial: VariableValue[String],
      totalSize: VariableValue[Long],
      hwRev: VariableValue[String],
      fwRev: VariableValue[String],
      manufacturerId: VariableValue[String],
      oem: VariableValue[String]
  )

  object SDCard {

    /**
     * The text fields start as empty strings and totalSize as 0L.
     */
    def initial: SDCard = SDCard(
            name = InitialVariableValue(""),
            serial = InitialVariableValue(""),
            totalSize = InitialVariableValue(0L),
            hwRev = InitialVariableValue(""),
            fwRev = InitialVariableValue(""),
            manufacturerId = InitialVariableValue(""),
            oem = InitialVariableValue("")
          )
  }

  case class NetworkInterface(deltaRXByte: VariableValue[Long], deltaTXByte: VariableValue[Long])

  object NetworkInterface {
    /**
     * Both traffic counters start at 0L.
     */
    def initial: NetworkInterface =
      NetworkInterface(
        deltaRXByte = InitialVariableValue(0L),
        deltaTXByte = InitialVariableValue(0L)
      )
  }

  /**
   * Has no initial method, unlike Partition, SDCard and NetworkInterface.
   */
  case class Cpu(usage: VariableValue[Float])

  case class Memory(
      totalMemory: VariableValue[Long],
      allocatedMemory: VariableValue[Long],
      freeMemory: VariableValue[Long]
  )
}
