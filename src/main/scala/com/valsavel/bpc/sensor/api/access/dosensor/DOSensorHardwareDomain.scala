/*
 * Describes the hardware-extension part of a DOSensor inside a larger data tree, reached through
 * the two given lenses. The parent domain is built with the "Hardware Extension." label, a lens
 * onto the sensor's hardwareInformation field and the internal link path; this class adds a sensor
 * technology value and lists its children.
 */
package com.valsavel.bpc.sensor.api.access.dosensor

import monocle.macros.GenLens
import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren._
import com.valsavel.bpc.sensor.api.data.DOSensor
import com.valsavel.bpc.sensor.api.elements.SensorElements._
// Renamed because the member SensorTechnology below shadows the symbol list inside the class
import com.valsavel.bpc.symbollists.{SensorTechnology => SensorTechnologyList}

case class DOSensorHardwareDomain[Root, ParentData0](lensFromRootToParent: monocle.Lens[Root, ParentData0],
                                                     lensFromParentToChild: monocle.Lens[ParentData0, DOSensor],
                                                     ownPath: com.renvaro.controller.common.informationmodel.structure.CanonicalPath,
                                                     internalLinkPath:com.renvaro.controller.common.informationmodel.structure.Path)
  extends HardwareExtensionInjectableDomain[Root, ParentData0, DOSensor]("Hardware Extension.", GenLens[DOSensor](_.hardwareInformation), internalLinkPath) {

  /**
   * Read and written through DOSensor.sensorTechnology and typed by the renamed symbol list; its
   * metadata requests no history and no immediate persistence.
   */
  val SensorTechnology = new ChildValue(
    SensorTechnologyElement,
    GenLens[DOSensor](_.sensorTechnology),
    VariableMetaDataDefaults.copyFromIIM[SensorTechnologyList.Symbol](
      description = "Technology of measurement",
      historyKind = WithoutHistory,
      immediatePersistence = false
    )(SensorTechnologyList.ValueType)
  )

  /**
   * A child defined here but left out of this list is not included in childrenV2.
   */
  override val childrenV2 = Children(Available, CommunicationInterface, InternalModelLink, SensorTechnology, CommunicationProtocol)
}
