/*
 * Describes the instrument controller SOM as a component-pattern information-model domain whose
 * children are its name, readiness values, a general subtree reused from SomGeneralAccess, and a
 * static collection of PCBA, PSoC and Linux OS nodes, each reached through a Monocle lens.
 */
package com.valsavel.bpc.hal.access.cpu

import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.{ComponentPattern, OSElements}
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.access.cpu.som.{LinuxOperatingSystemAccess, PCBAAccess, PSoCAccess}
import com.valsavel.bpc.hal.api.elements.CpuBoardElements
import com.valsavel.bpc.hal.components.cpu.som.{LinuxOperatingSystem, PCBA, PSoC}
import com.valsavel.bpc.hal.components.cpu.InstrumentControllerSom
import monocle.macros.GenLens

object InstrumentControllerSomAccess {

  /**
   * Feeds the item-name child, so the node name comes from the board element set.
   */
  val Name: String = CpuBoardElements.InstrumentControllerSomElement.nameAsString

  /**
   * A def, so each call builds a fresh domain and child list.
   */
  def domain: Domain[InstrumentControllerSom] = Domain(ComponentPattern, "The instrument controller SOM.", Children.all)

  object Children {
    def all: Seq[Child[InstrumentControllerSom, _]] = Seq(ComponentAccess.itemName[InstrumentControllerSom](Name),
      ComponentAccess.operationalReadiness(GenLens[InstrumentControllerSom](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness[InstrumentControllerSom],
      ComponentAccess.general(GenLens[InstrumentControllerSom](_.general), SomGeneralAccess.Children.all: _*),
      ComponentAccess.staticComponentsCollection[InstrumentControllerSom](pcba, psoc, os)
    )

    /**
     * Pairs an element constant, a lens to the field and the part's own domain, nesting that
     * domain under this one.
     */
    def pcba: Child[InstrumentControllerSom, PCBA] = Child(ComponentElements.PcbaElement, GenLens[InstrumentControllerSom](_.pcba), PCBAAccess.domain)
    def psoc: Child[InstrumentControllerSom, PSoC] = Child(ComponentElements.PSoCElement, GenLens[InstrumentControllerSom](_.psoc), PSoCAccess.domain)
    /**
     * Its element comes from the OS pattern constants, not the component element set.
     */
    def os: Child[InstrumentControllerSom, LinuxOperatingSystem] = Child(OSElements.OSElement, GenLens[InstrumentControllerSom](_.os), LinuxOperatingSystemAccess.domain)
  }

}
