/*
 * Builds the information-model domain for a pair of level sensors at a given position. The shared
 * component children come from ComponentAccess. The components collection nests two sensor
 * children, lvl1 and lvl2. Each sensor child wraps a LevelSensorAccess domain rooted at its own
 * internal path, passed through SensorAccess.level. The two sensor children differ only in the
 * sensor number and their field lens.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess
import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain.Child
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.valsavel.bpc.hal.access.ComponentAccess
import com.valsavel.bpc.hal.api.common.elements.SensorBoardElements
import com.valsavel.bpc.hal.components.sns.LevelSensors
import com.valsavel.bpc.hal.components.sns.LevelSensors.LevelSensor
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.elements.SensorElements
import monocle.Lens
import monocle.macros.GenLens

object LevelSensorsAccess {

  val Name: String = SensorBoardElements.LevelSensorsElement.nameAsString

  def domain(position: Position): IMaccess.Domain[LevelSensors] = {
    IMaccess.Domain(ComponentPattern, "Conductivity based liquid/foam level sensors.", Children.all(position))
  }

  object Children {
    def all(position: Position): Seq[Child[LevelSensors, _]] = {
      import ComponentAccess._

      Seq(
        itemName(LevelSensorsAccess.Name),
        operationalReadiness(GenLens[LevelSensors](_.operationalReadiness)),
        aggregatedOperationalReadiness,
        emptyGeneral,
        staticComponentsCollection(lvl1(position), lvl2(position)))
    }

    /**
     * The internal path is the position's snsPath, then numbered element 4, then a child reference
     * named by this component's Name followed by "1". The lens reads and writes the lvl1 field.
     */
    def lvl1(position: Position): Child[LevelSensors, LevelSensor] =
      Child(SensorElements.numberedSensor(1), GenLens[LevelSensors](_.lvl1),
        SensorAccess.level(levelSensor(position.snsPath / BaseElements.numberedElement(4) / ChildReference(s"${LevelSensorsAccess.Name}1"))))

    /**
     * Same construction as lvl1, but with the suffix "2" and the lvl2 field. Both sensors
     * therefore share the numbered element 4 parent and differ only in the last path segment.
     */
    def lvl2(position: Position): Child[LevelSensors, LevelSensor] =
      Child(SensorElements.numberedSensor(2), GenLens[LevelSensors](_.lvl2),
        SensorAccess.level(levelSensor(position.snsPath / BaseElements.numberedElement(4) / ChildReference(s"${LevelSensorsAccess.Name}2"))))

    /**
     * Wraps a LevelSensor domain under the generic sensor element with an identity lens, so the
     * nested node edits the same LevelSensor value its parent child selected.
     */
    def levelSensor(internalPath: Path): Child[LevelSensor, LevelSensor] =
      Child(SensorElements.SensorElement, Lens.id[LevelSensor],
        LevelSensorAccess.domain(internalPath))
  }

}
