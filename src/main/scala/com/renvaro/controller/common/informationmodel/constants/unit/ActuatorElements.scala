/*
 * Provides ChildReference names for actuator ramp settings as five unindented constants with no
 * parent folder defined in this object.
 */
package com.renvaro.controller.common.informationmodel.constants.unit

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
  * Element names for actuator ramp settings.
  */
object ActuatorElements {
    /**
     * Each member name is its string plus the Element suffix, so renaming only one side breaks
     * that pattern.
     */
    val AccelerationRampIndexElement : ChildReference = ChildReference("AccelerationRampIndex")
    val BrakeRampIndexElement : ChildReference = ChildReference("BrakeRampIndex")
    val RampIncElement : ChildReference = ChildReference("RampInc")
    val RampDecElement : ChildReference = ChildReference("RampDec")
    val SPRampElement : ChildReference = ChildReference("SPRamp")
}
