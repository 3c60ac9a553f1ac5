/*
 * Describes the UI controller SOM as a component-pattern domain of the information model, whose
 * children expose its name, readiness values, general data and five sub-components. Each child
 * pairs an element identifier with a Monocle lens into UiControllerSom, and each sub-component
 * child also carries that part's own domain, so the tree is built by nesting. Domain and children
 * are defs, so every call builds new values.
 */
package com.valsavel.bpc.hal.access.cpu

import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.{ComponentPattern, OSElements}
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.access.cpu.som._
import com.valsavel.bpc.hal.api.elements.CpuBoardElements
import com.valsavel.bpc.hal.components.cpu.UiControllerSom
import com.valsavel.bpc.hal.components.cpu.som.{AndroidOperatingSystem, Buzzer, PCBA, PSoC, TouchPanel}
import monocle.macros.GenLens

object UiControllerSomAccess {
  /**
   * Taken from the CPU board element list, so the item-name child reports that same element name.
   */
  val Name: String = CpuBoardElements.UiControllerSomElement.nameAsString

  def domain = Domain(
    patternType = ComponentPattern,
    domainDescription = "The UI controller SOM.",
    children = Children.all)

  object Children {
    /**
     * General data takes its children from SomGeneralAccess, while the five sub-components are
     * grouped into one static collection.
     */
    def all: Seq[Child[UiControllerSom, _]] = Seq(
      ComponentAccess.itemName(Name),
      ComponentAccess.operationalReadiness(GenLens[UiControllerSom](_.operationalReadiness)),
      ComponentAccess.aggregatedOperationalReadiness,
      ComponentAccess.general(GenLens[UiControllerSom](_.general), SomGeneralAccess.Children.all: _*),
      ComponentAccess.staticComponentsCollection(pcba, touch, psoc, buzzer, os))

    /**
     * Each sub-component child pairs an element, a lens selecting that field, and the part's
     * domain.
     */
    def pcba: Child[UiControllerSom, PCBA] =
      Child(ComponentElements.PcbaElement, GenLens[UiControllerSom](_.pcba), PCBAAccess.domain)

    def touch: Child[UiControllerSom, TouchPanel] =
      Child(ComponentElements.TouchElement, GenLens[UiControllerSom](_.touch), TouchPanelAccess.domain)

    def psoc: Child[UiControllerSom, PSoC] =
      Child(ComponentElements.PSoCElement, GenLens[UiControllerSom](_.psoc), PSoCAccess.domain)

    def buzzer: Child[UiControllerSom, Buzzer] =
      Child(ComponentElements.BuzzerElement, GenLens[UiControllerSom](_.buzzer), BuzzerAccess.domain)

    /**
     * Unlike the other parts, the OS child takes its element from OSElements.
     */
    def os: Child[UiControllerSom, AndroidOperatingSystem] =
      Child(OSElements.OSElement, GenLens[UiControllerSom](_.os), AndroidOperatingSystemAccess.domain)
  }

}
