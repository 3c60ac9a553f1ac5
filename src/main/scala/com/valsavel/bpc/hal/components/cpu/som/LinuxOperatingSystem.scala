/*
 * Models the state of a Linux operating system as a leaf component. It holds a readiness value
 * plus six partitions, two SD cards, a CPU, memory and two network interfaces. The companion
 * builds a starting instance from each part's own initial value.
 */
package com.valsavel.bpc.hal.components.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness.Good
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.hal.components.cpu.som.OperatingSystem._

/**
 * All fields are vals of an immutable case class, so a changed state is a new instance, for
 * example one made with the generated copy method.
 */
case class LinuxOperatingSystem(override val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                                dataPartition: Partition,
                                varPartition: Partition,
                                bootPartition: Partition,
                                optPartition: Partition,
                                updatePartition: Partition,
                                applicationPartition: Partition,
                                mmc0: SDCard,
                                mmc1: SDCard,
                                cpu: Cpu,
                                memory: Memory,
                                eth0: NetworkInterface,
                                vlan0: NetworkInterface
                               ) extends LeafComponent

object LinuxOperatingSystem {

  /**
   * Builds a new instance on each call with readiness Good, the CPU value at 0f and all three
   * memory values at 0L. Partitions, cards and interfaces take their own initial values.
   */
  def initial: LinuxOperatingSystem = {
    // Arguments are positional up to cpu and named after it, so eth0 and vlan0 may come before
    // memory even though memory is declared ahead of them.
    LinuxOperatingSystem(
      InitialVariableValue(Good)(OperationalReadiness.ValueType),
      Partition.initial,
      Partition.initial,
      Partition.initial,
      Partition.initial,
      Partition.initial,
      Partition.initial,
      SDCard.initial,
      SDCard.initial,
      Cpu(InitialVariableValue(0f)(ValueType.FloatValueType)),
      eth0 = NetworkInterface.initial,
      vlan0 = NetworkInterface.initial,
      memory = Memory(
        InitialVariableValue(0L)(ValueType.LongValueType),
        InitialVariableValue(0L)(ValueType.LongValueType),
        InitialVariableValue(0L)(ValueType.LongValueType),
      )
    )
  }
}
