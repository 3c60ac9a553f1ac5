/*
 * Describes the temperature measurement component as an information-model domain. domain builds
 * the node's path from a position and hands it to Children.all, which lists the standard component
 * children plus two sensor extensions. Each extension pairs an element with a Monocle lens into
 * TemperatureMeasurement and a nested domain from TemperatureSensorExtensionAccess, rooted one
 * level below that path.
 */
package com.valsavel.bpc.hal.access.mainboard.partition

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.Path
import com.valsavel.bpc.hal.access.ComponentAccess._
import com.valsavel.bpc.hal.access.mainboard.partition.tm.TemperatureSensorExtensionAccess
import com.valsavel.bpc.hal.api.common.elements.MainBoardElements
import com.valsavel.bpc.hal.api.elements.TMElements
import com.valsavel.bpc.hal.components.mainboard.partition.TemperatureMeasurement
import com.valsavel.bpc.hal.components.mainboard.partition.TemperatureMeasurement.TemperatureSensorExtension
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.synch.paths.internal.TemperatureMeasurementPaths
import monocle.macros.GenLens

object TemperatureMeasurementAccess {

  import com.renvaro.controller.common.informationmodel.imaccess.IMaccess._

  /**
   * Reused as the item name child, so the item name matches the main-board element name.
   */
  val Name: String = MainBoardElements.TemperatureMeasurementElement.nameAsString

  /**
   * The node path is the position's tscPath followed by a numbered element whose index comes from
   * TemperatureMeasurementPaths, and every child path is derived from it.
   */
  def domain(position: Position) =
    Domain[TemperatureMeasurement](
      ComponentPattern,
      "Temperature measurement abstraction.",
      Children.all(position.tscPath / BaseElements.numberedElement(TemperatureMeasurementPaths.temperatureMeasurementIndex))
    )

  object Children {

    /**
     * Both sensors sit in one static extensions collection, so another sensor would be one more
     * lens-backed child there.
     */
    def all(parent: Path): Seq[Domain.Child[TemperatureMeasurement, _]] = Seq(
      itemName[TemperatureMeasurement](Name),
      operationalReadiness(GenLens[TemperatureMeasurement](_.operationalReadiness)),
      aggregatedOperationalReadiness[TemperatureMeasurement],
      emptyGeneral[TemperatureMeasurement],
      staticExtensionsCollection[TemperatureMeasurement](
        cultureBrothSensor(parent),
        actuatorSensor(parent)
      )
    )

    /**
     * The lens reads and updates only the cultureBrothSensor field, and the sub-domain path
     * appends the same element used as the child key, so key and path stay aligned.
     */
    def cultureBrothSensor(parent: Path) =
      Domain.Child[TemperatureMeasurement, TemperatureSensorExtension](
        TMElements.CultureBrothElement,
        GenLens[TemperatureMeasurement](_.cultureBrothSensor),
        TemperatureSensorExtensionAccess.domain(parent / (TMElements.CultureBrothElement))
      )

    /**
     * Same shape as cultureBrothSensor, applied to the actuatorSensor field and ActuatorElement.
     */
    def actuatorSensor(parent: Path) =
      Domain.Child[TemperatureMeasurement, TemperatureSensorExtension](
        TMElements.ActuatorElement,
        GenLens[TemperatureMeasurement](_.actuatorSensor),
        TemperatureSensorExtensionAccess.domain(parent / (TMElements.ActuatorElement))
      )
  }
}
