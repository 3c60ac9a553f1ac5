/*
 * Exposes a DOSensor as a tree of information-model nodes under a root domain built with
 * ComponentPattern. The top-level values read or write DOSensor fields through lenses. General,
 * Hardware and Sensor are sub-domains built from the whole sensor, with Hardware and Sensor
 * grouped under an Extensions collection. The companion builds an instance from a Position, and
 * the resulting internalLinkPath is passed only to the hardware domain.
 */
package com.valsavel.bpc.sensor.api.access.dosensor

import com.renvaro.controller.common.informationmodel.constants.BaseElements.{ItemNameElement, numberedElement}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.ExtensionsElement
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessV2.RootDomain
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.patterns.ExtensionCollection
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{OperationalReadiness => OperationalReadinessSymbols}
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.renvaro.controller.utils.lenses.UtilityLenses.ReadOnlyLens
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.data.{DOSensor, UniversalSensor}
import monocle.macros.GenLens
import monocle.Lens

case class DOSensorIMAccess(internalLinkPath: Path) extends RootDomain[DOSensor]("High level control interface of a do sensor.", ComponentPattern) {
  /**
   * ReadOnlyLens gives only a getter, so this value is exposed read-only, and its metadata is
   * constant rather than copied from the IIM.
   */
  val AggregatedOperationalReadiness = new ChildValue(
    ChildReference("AggregatedOperationalReadiness"),
    ReadOnlyLens(_.aggregatedOperationalReadiness),
    VariableMetaDataDefaults.constant(
      "The aggregated operational readiness of this component and their child components."
    )(OperationalReadinessSymbols.ValueType)
  )

  /**
   * GenLens yields a full lens, so a written value is set back into a copy of DOSensor; the value
   * keeps no history and is not persisted immediately.
   */
  val OperationalReadiness = new ChildValue(
    ChildReference("OperationalReadiness"),
    GenLens[DOSensor](_.operationalReadiness),
    VariableMetaDataDefaults.copyFromIIM(
      "The operational readiness of this component.",
      historyKind = WithoutHistory,
      immediatePersistence = false
    )(OperationalReadinessSymbols.ValueType)
  )

  /**
   * The composed lens reaches itemName inside hardwareInformation; a set rebuilds both the
   * HardwareInformation and the DOSensor around it.
   */
  val ItemName = new ChildValue(
    ItemNameElement,
    GenLens[DOSensor](_.hardwareInformation) composeLens GenLens[UniversalSensor.HardwareInformation](_.itemName),
    VariableMetaDataDefaults.copyFromIIM(
      "Localization of the Sensor.",
      historyKind = WithoutHistory,
      immediatePersistence = false
    )(StringValueType)
  )

  /**
   * Lens.id passes the whole DOSensor through, and the placeholder syntax leaves the domain
   * constructor's three arguments open as a function.
   */
  case object General extends InjectedChildDomain(
    ChildReference("General"),
    Lens.id[DOSensor],
    new DOSensorGeneralDomain(_, _, _)
  )

  case object Extensions extends ChildDomain(
    ExtensionsElement,
    Lens.id[DOSensor],
    "Extensions",
    ExtensionCollection
  ) {
    case object Hardware extends InjectedChildDomain(
      ChildReference("Hardware"),
      Lens.id[DOSensor],
      new DOSensorHardwareDomain(_, _, _, internalLinkPath)
    )
    /**
     * Unlike Hardware, this domain also receives a lens focused on controlFunction as its third
     * argument.
     */
    case object Sensor extends InjectedChildDomain(
      ChildReference("Sensor"),
      Lens.id[DOSensor],
      new DOSensorControlFunctionDomain(_, _, GenLens[DOSensor](_.controlFunction), _)
    )
    override val childrenV2 = Children(
      Hardware,
      Sensor,
    )
  }

  override val childrenV2 = Children(
    AggregatedOperationalReadiness,
    OperationalReadiness,
    ItemName,
    General,
    Extensions
  )
}

object DOSensorIMAccess {
  /**
   * Appended as numberedElement(2) to the position's snsPath by forMSP.
   */
  val universalSensorIndex = 2
  def forMSP(position: Position): DOSensorIMAccess =
  {
    val internalLinkPath =
      position.snsPath / numberedElement(universalSensorIndex)
    DOSensorIMAccess(internalLinkPath)
  }
}
