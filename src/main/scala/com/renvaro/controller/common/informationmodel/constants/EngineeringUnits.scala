/*
 * Shared EngineeringUnit constants, each wrapping the symbol text for one quantity.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.EngineeringUnit

object EngineeringUnits {

    val RotationalSpeedUnit: EngineeringUnit = EngineeringUnit("rpm")
    val RotationalSpeedAccelerationUnit: EngineeringUnit = EngineeringUnit("rpm/s")
    val RotationalGForceUnit: EngineeringUnit = EngineeringUnit("rcf")
    /**
     * The escape is the degree sign, so this unit reads °C, while AngleUnit below uses the bare
     * sign with nothing after it.
     */
    val TemperatureUnit: EngineeringUnit = EngineeringUnit("\u00B0C")
    val ConcentrationUnit: EngineeringUnit = EngineeringUnit("%")
    val PressureUnit: EngineeringUnit = EngineeringUnit("bar")
    val MilliMetersUnit: EngineeringUnit = EngineeringUnit("mm")
    val AngleUnit: EngineeringUnit = EngineeringUnit("\u00B0")

}
