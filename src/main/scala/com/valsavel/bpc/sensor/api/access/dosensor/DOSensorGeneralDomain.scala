/*
 * Exposes a DOSensor's manufacturer fields as writeable child values in a general-information
 * domain, reaching the sensor from a root through two composed lenses, with the sensor's hardware
 * information handed to the parent domain as its lens target.
 */
package com.valsavel.bpc.sensor.api.access.dosensor

import com.renvaro.controller.common.informationmodel.imaccess.VariableMetaDataDefaults
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.variables.WithoutHistory
import com.valsavel.bpc.sensor.api.access.UniversalSensorInjectableChildren.GeneralInjectableDomain
import com.valsavel.bpc.sensor.api.data.DOSensor
import com.valsavel.bpc.symbollists.DOSensorManufacturer
import monocle.macros.GenLens

case class DOSensorGeneralDomain[Root, ParentData0](lensFromRootToParent: monocle.Lens[Root, ParentData0], lensFromParentToChild: monocle.Lens[ParentData0, DOSensor], ownPath: CanonicalPath) extends GeneralInjectableDomain[Root, ParentData0, DOSensor]("General information about this component.", GenLens[DOSensor](_.hardwareInformation)) {

  /**
   * Binds the child name AnalogManufacturer to the sensor's analogManufacturer field through a
   * lens, so reads and writes go straight to that field.
   */
  val AnalogManufacturer: ChildValue[DOSensorManufacturer.Symbol] = {
    val s1 = ChildReference("AnalogManufacturer")
    val o1 = GenLens[DOSensor](_.analogManufacturer)
        // Writeable metadata that keeps no history and skips immediate persistence, with values
        // typed by DOSensorManufacturer.ValueType.
        val m1 = VariableMetaDataDefaults.writeable(
          description = "Name of the manufacturer (Unknown if sensor is not analog).", historyKind = WithoutHistory, immediatePersistence = false
        )(DOSensorManufacturer.ValueType)
        
    new ChildValue(s1, o1, m1)
  }

  /**
   * Collects both manufacturer children of this domain into one Children group.
   */
  val childrenV2: Children =   Children(
    
    DigitalManufacturer,
    AnalogManufacturer
  )


}
