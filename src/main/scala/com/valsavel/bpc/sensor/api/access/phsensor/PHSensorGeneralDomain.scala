/*
 * Describes a pH sensor's general information as a domain node. It is reached by lenses from Root
 * through the parent to a PHSensor, and its own data is the sensor's hardwareInformation field.
 */
package com.valsavel.bpc.sensor.api.access.phsensor

import com.renvaro.controller.common.informationmodel.structure._
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren.GeneralInjectableDomain
import com.valsavel.bpc.sensor.api.data._

case class PHSensorGeneralDomain[Root,ParentData0](val lensFromRootToParent:monocle.Lens[Root,ParentData0], val lensFromParentToChild:monocle.Lens[ParentData0,PHSensor], val ownPath:CanonicalPath) extends GeneralInjectableDomain[Root,ParentData0,PHSensor]("General information about this component.",monocle.macros.GenLens[PHSensor](_.hardwareInformation)) {

  /**
   * DigitalManufacturer is the only child declared here.
   */
  val childrenV2=Children(DigitalManufacturer)
}
