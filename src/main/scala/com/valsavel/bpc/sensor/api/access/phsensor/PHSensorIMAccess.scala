/*
 * Exposes a PHSensor value as a tree of information-model nodes: three child values read or
 * written through lenses into the sensor data, a General domain, and an Extensions collection
 * holding Hardware and Sensor domains. The child domains get the whole PHSensor through the
 * identity lens, and only Hardware also receives the internal link path. The companion builds an
 * instance for a position.
 */
package com.valsavel.bpc.sensor.api.access.phsensor

import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessV2.RootDomain
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.patterns.{ComponentPattern, ExtensionCollection}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
// Aliased because the member value OperationalReadiness would otherwise shadow the symbol list
import com.renvaro.controller.common.informationmodel.symbollists.{OperationalReadiness => OperationalReadinessList}
import com.renvaro.controller.common.informationmodel.variables.{WithoutHistory, _}
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.data.{PHSensor, UniversalSensor}
import monocle.macros.GenLens

case class PHSensorIMAccess(internalLinkPath : Path)
    extends RootDomain [PHSensor] ("High level control interface of a do sensor.", ComponentPattern){

    /**
     * A read-only lens, so this value is read from the sensor data but cannot be written back,
     * matching its constant metadata.
     */
    val AggregatedOperationalReadiness = new ChildValue(
      ChildReference("AggregatedOperationalReadiness"),
      UtilityLenses.ReadOnlyLens[PHSensor, VariableValue[OperationalReadinessList.Symbol]](_.aggregatedOperationalReadiness),
      VariableMetaDataDefaults.constant("The aggregated operational readiness of this component and their child components.")(OperationalReadinessList.ValueType))

    /**
     * GenLens gives a full lens, so unlike the aggregated value this one can also be set; it keeps
     * no history and is not persisted immediately.
     */
    val OperationalReadiness = new ChildValue(
      ChildReference("OperationalReadiness"),
      GenLens[PHSensor](_.operationalReadiness),
      VariableMetaDataDefaults.copyFromIIM("The operational readiness of this component.", WithoutHistory, immediatePersistence = false)(OperationalReadinessList.ValueType)
    )

    /**
     * The composed lens reaches itemName inside hardwareInformation, so a write rebuilds both the
     * nested HardwareInformation and the PHSensor.
     */
    val ItemName = new ChildValue(
      BaseElements.ItemNameElement,
      GenLens[PHSensor](_.hardwareInformation) composeLens GenLens[UniversalSensor.HardwareInformation](_.itemName),
      VariableMetaDataDefaults.copyFromIIM("Localization of the Sensor.", WithoutHistory, immediatePersistence = false)(ValueType.StringValueType)
    )

    /**
     * General and Extensions are objects defined further down; Scala initializes objects lazily,
     * so listing them here before their definitions works.
     */
    override val childrenV2: Children = Children()(
      AggregatedOperationalReadiness,
      OperationalReadiness,
      ItemName,
      General,
      Extensions
    )

    case object General extends InjectedChildDomain(
      ChildReference("General"),
      monocle.Lens.id[PHSensor],
      new PHSensorGeneralDomain(_, _, _)
    )

    case object Extensions extends ChildDomain[ParentData](
      FunctionSubElements.ExtensionsElement,
      monocle.Lens.id[PHSensor],
      "Extensions",
      ExtensionCollection) {

      /**
       * The only child domain given internalLinkPath, as the fourth constructor argument.
       */
      case object Hardware extends InjectedChildDomain(
        ChildReference("Hardware"),
        monocle.Lens.id[PHSensor],
        new PHSensorHardwareDomain(_, _, _, internalLinkPath)
      )

      case object Sensor extends InjectedChildDomain(
        ChildReference("Sensor"),
        monocle.Lens.id[PHSensor],
        new PHSensorControlFunctionDomain(_, _, _)
      )

      /**
       * These are the children of the Extensions node, kept apart from the root's own childrenV2
       * list.
       */
      override val childrenV2: Children = Children()(
        Hardware,
        Sensor
      )
    }
}

object PHSensorIMAccess {

  val universalSensorIndex = 1

  def forMsp(position: Position): PHSensorIMAccess = {
    // The link path is the position's snsPath with the numbered element for universalSensorIndex,
    // which is 1, appended.
    val internalLinkPath = position.snsPath / BaseElements.numberedElement(universalSensorIndex)
    new PHSensorIMAccess(internalLinkPath)
  }
}
