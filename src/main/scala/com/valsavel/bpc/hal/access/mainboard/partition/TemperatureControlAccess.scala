/*
 * Builds the information-model domain for a TemperatureControl at a given position. The domain
 * uses the component pattern, and its children are the item name, readiness entries, an empty
 * general entry and two static collections: heater, cooling and condenser as components, and the
 * extension plus actuator control as extensions. Each child pairs an element with a lens from
 * TemperatureControl to its part and with a sub-domain from the matching access object, rooted at
 * a path derived from the position. The position passes from domain through Children.all into
 * every child, so all sub-paths of one domain share it.
 */
package com.valsavel.bpc.hal.access.mainboard.partition

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.{Domain => ImDomain}
import com.valsavel.bpc.hal.access.ComponentAccess.{operationalReadiness, staticComponentsCollection, staticExtensionsCollection, _}
import com.valsavel.bpc.hal.access.mainboard.partition.tc.{ActuatorControlAccess, CondenserAccess, CoolingAccess, HeaterAccess, TemperatureControlExtensionAccess}
import com.valsavel.bpc.hal.api.elements
import com.valsavel.bpc.hal.api.elements.TCElements.TemperatureControlElement
import com.valsavel.bpc.hal.components.mainboard.partition.TemperatureControl
import com.valsavel.bpc.hal.components.mainboard.partition.tctm.{ActuatorControl, Condenser, Cooling, Heater}
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.synch.paths.internal.TemperatureControlPaths
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern

object TemperatureControlAccess {

  /**
   * Taken from the element's own name string, so the item name reported by Children.all always
   * matches TemperatureControlElement.
   */
  val Name = TemperatureControlElement.nameAsString

  def domain(position: Position): ImDomain[TemperatureControl] =
    ImDomain(ComponentPattern, "", Children.all(position))

  object Children {

    import monocle.macros.GenLens

    /**
     * A new child list is built on each call, since every sub-domain path depends on the position
     * passed in.
     */
    def all(position: Position): Seq[ImDomain.Child[TemperatureControl, _]] =
      Seq(
        itemName(Name),
        operationalReadiness(GenLens[TemperatureControl](_.operationalReadiness)),
        aggregatedOperationalReadiness[TemperatureControl],
        emptyGeneral[TemperatureControl],
        staticComponentsCollection(
          heater(position),
          cooling(position),
          condenser(position)
        ),
        staticExtensionsCollection(
          tc(position),
          actuatorControl(position)
        )
      )

    /**
     * Built like the component children, but all places it in the extensions collection, not the
     * components one.
     */
    def actuatorControl(position: Position): ImDomain.Child[TemperatureControl, ActuatorControl] =
      ImDomain.Child(
        elements.TCElements.ActuatorControlExtensionElement,
        GenLens[TemperatureControl](_.actuatorControl),
        ActuatorControlAccess.domain(TemperatureControlPaths(position).actuatorControl.basePath))

    /**
     * The lens focuses on the heater field, and the heater sub-domain is rooted at the heater base
     * path of TemperatureControlPaths for this position.
     */
    def heater(position: Position): ImDomain.Child[TemperatureControl, Heater] =
      ImDomain.Child(
        elements.TCElements.HeaterElement,
        GenLens[TemperatureControl](_.heater),
        HeaterAccess.domain(TemperatureControlPaths(position).heater.basePath))

    def cooling(position: Position): ImDomain.Child[TemperatureControl, Cooling] =
      ImDomain.Child(
        elements.TCElements.CoolingElement,
        GenLens[TemperatureControl](_.cooling),
        CoolingAccess.domain(TemperatureControlPaths(position).cooling.basePath))

    def condenser(position: Position): ImDomain.Child[TemperatureControl, Condenser] =
      ImDomain.Child(
        elements.TCElements.CondenserElement,
        GenLens[TemperatureControl](_.condenser),
        CondenserAccess.domain(TemperatureControlPaths(position).condenser.basePath))

    // The extension works on the same TemperatureControl, so the lens is the identity
    def tc(position: Position): ImDomain.Child[TemperatureControl, TemperatureControl] =
      // Unlike the other children, the path is assembled directly from the position's tscPath, a
      // numbered element at temperatureControlIndex, and TemperatureControlElement, not from an
      // instance base path.
      ImDomain.Child(
        elements.TCElements.TemperatureControlExtensionElement,
        monocle.Lens.id[TemperatureControl],
        TemperatureControlExtensionAccess.domain(
          position.tscPath /
            BaseElements.numberedElement(TemperatureControlPaths.temperatureControlIndex) /
            elements.TCElements.TemperatureControlElement))
  }

}
