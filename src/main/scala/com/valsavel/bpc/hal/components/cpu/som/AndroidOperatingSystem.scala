/*
 * Models the operating-system state of a system-on-module as an immutable leaf component: a
 * readiness symbol, five partitions, two SD cards, a CPU reading and three memory figures. The
 * companion object builds the starting state, and the case class holds one snapshot of all these
 * values.
 */
package com.valsavel.bpc.hal.components.cpu.som

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness.Symbol
import com.valsavel.bpc.hal.components.cpu.som.OperatingSystem.{Cpu, Memory, Partition, SDCard}

object AndroidOperatingSystem {
    /**
     * Each call builds a new value with readiness set to Good and every numeric reading at zero.
     * The CPU reading is a Float and the three memory figures are Longs, each paired with its
     * matching ValueType.
     */
    def initial: AndroidOperatingSystem = AndroidOperatingSystem(
        operationalReadiness  = InitialVariableValue[Symbol](OperationalReadiness.Good)(OperationalReadiness.ValueType),
        dataPartition         = Partition.initial,
        cachePartition        = Partition.initial,
        bootPartition         = Partition.initial,
        systemPartition       = Partition.initial,
        otaPartition          = Partition.initial,
        mmc0                  = SDCard.initial,
        mmc1                  = SDCard.initial,
        cpu                   = Cpu(InitialVariableValue[Float](0)(ValueType.FloatValueType)),
        memory                = Memory( InitialVariableValue[Long](0)(ValueType.LongValueType),
                                        InitialVariableValue[Long](0)(ValueType.LongValueType),
                                        InitialVariableValue[Long](0)(ValueType.LongValueType))
    )
}

/**
 * Only operationalReadiness overrides a LeafComponent member. Case-class equality compares all ten
 * fields.
 */
case class AndroidOperatingSystem(
    override val operationalReadiness: VariableValue[Symbol],
    dataPartition: Partition,
    cachePartition: Partition,
    bootPartition: Partition,
    systemPartition: Partition,
    otaPartition: Partition,
    mmc0: SDCard,
    mmc1: SDCard,
    cpu: Cpu,
    memory: Memory
) extends LeafComponent
