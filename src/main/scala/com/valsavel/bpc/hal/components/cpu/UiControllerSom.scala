/*
 * Describes the UI controller system-on-module as one immutable leaf component that groups its
 * readiness flag, general identity fields and five sub-parts, and provides a starting value for
 * the whole tree.
 */
package com.valsavel.bpc.hal.components.cpu

import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.valsavel.bpc.hal.components.cpu.som.{AndroidOperatingSystem, Buzzer, PCBA, PSoC, TouchPanel}

/**
 * Being a case class, a changed instance is produced with copy, so sub-parts are swapped by
 * building a new value.
 */
case class UiControllerSom(operationalReadiness: VariableValue[OperationalReadiness.Symbol], general: SomGeneral, pcba: PCBA, touch: TouchPanel, psoc: PSoC, buzzer: Buzzer, os: AndroidOperatingSystem) extends LeafComponent {

}

object UiControllerSom {

  /**
   * Readiness starts as Good and the incarnation number as zero, while each sub-part takes its own
   * initial value.
   */
  val initial = UiControllerSom(
     operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
    general = SomGeneral(
     typeId = InitialVariableValue(""),
     softwareRevision = InitialVariableValue(""),
     serialNumber = InitialVariableValue(""),
     kernelVersion = InitialVariableValue(""),
     incarnationNumber = InitialVariableValue(0)
    ),
    pcba = PCBA.initial,
    touch = TouchPanel.initial,
    psoc =  PSoC.initial,
    buzzer = Buzzer.initial,
    os = AndroidOperatingSystem.initial
  )

}
