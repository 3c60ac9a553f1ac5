/*
 * Builds the information-model domain for a universal sensor outlet. `domain` wraps the children
 * from `Children.forTechnology` in a `ComponentPattern` domain with a fixed description. The child
 * list holds the item name, the readiness entries and an empty general section, then a components
 * collection whose content depends on the sensor technology. For a known technology, that
 * collection holds one sensor child described by `SensorAccess`, at a path built from the
 * position, the index and the technology name.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.utils.lenses.UtilityLenses._
import com.valsavel.bpc.hal.access.ComponentAccess._
import com.valsavel.bpc.hal.api.common.elements.SensorBoardElements
import com.valsavel.bpc.hal.components.sns.UniversalSensor
import com.valsavel.bpc.hal.components.sns.UniversalSensor.Sensor
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.elements.SensorElements
import com.valsavel.bpc.symbollists.SensorTechnology
import monocle.Lens
import monocle.macros.GenLens

object UniversalSensorAccess {

  /**
   * Every outlet gets this prefix as its item name, whatever its technology or index.
   */
  val Name = SensorBoardElements.UniversalSensorPrefix

  def domain(technology: SensorTechnology.Symbol, position: Position, index: Int): IMaccess.Domain[UniversalSensor] = IMaccess.Domain(
    ComponentPattern,
    "Represents a universal sensor outlet.",
    Children.forTechnology(technology, position, index)
  )

  object Children {
    def forTechnology(technology: SensorTechnology.Symbol, position: Position, index: Int): Seq[IMaccess.Domain.Child[UniversalSensor, _]] = Seq(
      itemName(Name),
      operationalReadiness(GenLens[UniversalSensor](_.operationalReadiness)),
      aggregatedOperationalReadiness,
      emptyGeneral,
      technology match {
        // an unknown technology exposes no sensor below the outlet
        case SensorTechnology.Unknown => componentsCollection(GenLens[UniversalSensor](_.components))()
        // Any technology other than `Unknown` adds exactly one child, named by
        // `sensorElementByTechnology`. It is bound by `seqAtLens(0)` to the first entry of the
        // components sequence. Its nested path is the position's `snsPath`, then the numbered
        // element for `index`, then the technology's name.
        case _ => componentsCollection(GenLens[UniversalSensor](_.components))(
          IMaccess.Domain.Child(
            SensorElements.sensorElementByTechnology(technology),
            seqAtLens(0)(Lens.id[Seq[Sensor]]),
            SensorAccess.domain(
              SensorAccess.Children.forTechnology(
                technology,
                position.snsPath / BaseElements.numberedElement(index) / ChildReference(technology.name)
              )
            )
          )
        )
      }
    )
  }

}
