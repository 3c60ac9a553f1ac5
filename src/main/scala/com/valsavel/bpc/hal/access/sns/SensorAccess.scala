/*
 * Builds information-model domains for universal sensors and level sensors under the component
 * pattern. Each domain takes its child list from Children. The universal list depends on a sensor
 * technology and an internal path, while the level list wraps an extension child the caller
 * supplies. Both lists share the same readiness and general children.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.Path
import com.valsavel.bpc.hal.access.ComponentAccess._
import com.valsavel.bpc.hal.components.sns.LevelSensors.LevelSensor
import com.valsavel.bpc.hal.components.sns.UniversalSensor.Sensor
import com.valsavel.bpc.sensor.api.elements.{ExtensionElements, SensorElements}
import com.valsavel.bpc.symbollists.SensorTechnology
import monocle.Lens
import monocle.macros.GenLens

object SensorAccess {

  val Name: String = SensorElements.Prefix

  /**
   * The caller chooses the children, for example from Children.forTechnology, so one method serves
   * every sensor technology.
   */
  def domain(children: Seq[Child[Sensor, _]]): IMaccess.Domain[Sensor] = {
    IMaccess.Domain(
      ComponentPattern,
      "Domain representing a universal sensor.",
      children
    )
  }

  /**
   * The domain's structure is fixed by Children.forLevel, and only the extension child varies
   * between callers.
   */
  def level(extension: Child[LevelSensor, LevelSensor]): IMaccess.Domain[LevelSensor] = {
    IMaccess.Domain(
      ComponentPattern,
      "Controller for Level sensors.",
      Children.forLevel(extension)
    )
  }

  object Children {
    /**
     * The item name comes from the technology rather than Name, so sensors of different
     * technologies get different node names. The single static extension is built from the same
     * technology and path.
     */
    def forTechnology(sensorTechnology: SensorTechnology.Symbol, internalPath: Path): Seq[Child[Sensor, _]] = Seq(
      itemName(SensorElements.nodeNameByTechnology(sensorTechnology)),
      operationalReadiness(GenLens[Sensor](_.operationalReadiness)),
      aggregatedOperationalReadiness,
      emptyGeneral,
      staticExtensionsCollection(extension(sensorTechnology, internalPath))
    )

    /**
     * Lens.id passes the whole Sensor through unchanged, so the extension domain reads and writes
     * the same object as its parent. The element name is taken from the technology's name.
     */
    def extension(sensorTechnology: SensorTechnology.Symbol, internalPath: Path) =
      Child(
          ExtensionElements.extensionElement(sensorTechnology.name),
          Lens.id[Sensor],
          SensorExtensionAccess.domain(sensorTechnology, internalPath)
      )

    /**
     * Unlike forTechnology, the node name is always the fixed Name prefix, and the extension child
     * is used exactly as given.
     */
    def forLevel(extension: Child[LevelSensor, LevelSensor]): Seq[Child[LevelSensor, _]] = Seq(
      itemName(Name),
      operationalReadiness(GenLens[LevelSensor](_.operationalReadiness)),
      aggregatedOperationalReadiness,
      emptyGeneral,
      staticExtensionsCollection(extension)
    )
  }

}
