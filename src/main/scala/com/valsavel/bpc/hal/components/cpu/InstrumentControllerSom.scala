/*
 * Describes the instrument controller SOM as a leaf component with a readiness value, a SomGeneral
 * identity record, and the PCBA, PSoC and LinuxOperatingSystem sub-records; the companion object
 * supplies one starting value.
 */
package com.valsavel.bpc.hal.components.cpu

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.ValueType.{IntValueType, StringValueType}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.components.cpu.som.{LinuxOperatingSystem, PCBA, PSoC}

/**
 * Declares no components sequence of its own, unlike TMFC; pcba, psoc and os are held as plain
 * fields.
 */
case class InstrumentControllerSom(val operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                                   general:SomGeneral,
                                   pcba: PCBA,
                                   psoc: PSoC,
                                   os: LinuxOperatingSystem
                                  ) extends LeafComponent

object InstrumentControllerSom {
    /**
     * A val, so it is built once when the object is first used and all callers share it; readiness
     * starts Good, each SomGeneral string starts empty and incarnationNumber starts at 0.
     */
    val initial =
        InstrumentControllerSom(
            operationalReadiness = InitialVariableValue(OperationalReadiness.Good)(OperationalReadiness.ValueType),
            general = SomGeneral(
                typeId = InitialVariableValue("")(StringValueType),
                softwareRevision = InitialVariableValue("")(StringValueType),
                serialNumber = InitialVariableValue("")(StringValueType),
                kernelVersion = InitialVariableValue("")(StringValueType) ,
                incarnationNumber = InitialVariableValue(0)(IntValueType)
            ),
            pcba = PCBA.initial,
            psoc = PSoC.initial,
            os = LinuxOperatingSystem.initial
        )
}
