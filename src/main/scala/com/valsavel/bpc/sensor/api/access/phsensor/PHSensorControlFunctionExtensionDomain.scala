/*
 * Describes a pH sensor's control function extension as a domain node. Two lenses lead from a Root
 * value through the parent to a PHSensor, and this node's own data is that sensor's
 * controlFunction field.
 */
package com.valsavel.bpc.sensor.api.access.phsensor

import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.renvaro.controller.utils.constraint.ValueRange
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren.ControlFunctionExtensionInjectableDomain
import com.valsavel.bpc.sensor.api.data._

/**
 * The Double metadata limits values to -2000 to 2000 millivolts, shown with two decimals. It keeps
 * no history and is not persisted immediately.
 */
case class PHSensorControlFunctionExtensionDomain[Root,ParentData0](val lensFromRootToParent:monocle.Lens[Root,ParentData0], val lensFromParentToChild:monocle.Lens[ParentData0,PHSensor], val ownPath:CanonicalPath) extends ControlFunctionExtensionInjectableDomain[Root,ParentData0,PHSensor]("Control function extension.",monocle.macros.GenLens[PHSensor](_.controlFunction), VariableMetaDataDefaults.copyFromIIM[Double](description="Actual raw process value.", historyKind=WithoutHistory, immediatePersistence=false).withParams(eu=BpcEngineeringUnits.MilliVolt,constraint=ValueRange[Double](-2000, 2000),fractionalDigits=Some(2))) {

  /**
   * The three children are declared in this order.
   */
  val childrenV2=Children(LowPassFilterDuration,TemperatureCompensationPV,PVRaw)
}
