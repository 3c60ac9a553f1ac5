/*
 * Function child names as ChildReference constants, grouped by blank lines into motion, measured
 * climate values, and chamber hardware such as doors, lights and the compressor.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.structure.ChildReference

/**
 * Elements for Functions
 */
object FunctionElements {

    val CentrifugeElement = ChildReference("Centrifuge")
    val AgitationElement = ChildReference("Agitation")

    /**
     * Temperature and AmbientTemperature are separate names, as are RelativeHumidity and Humidity,
     * so each pair yields two distinct child references.
     */
    val TemperatureElement = ChildReference("Temperature")
    val AmbientTemperatureElement = ChildReference("AmbientTemperature")
    val CO2ConcentrationElement = ChildReference("CO2Concentration")
    val O2ConcentrationElement = ChildReference("O2Concentration")
    val RelativeHumidityElement = ChildReference("RelativeHumidity")
    val HumidityElement = ChildReference("Humidity")

    val DoorElement = ChildReference("Door")
    val LockElement = ChildReference("Lock")
    val LidElement = ChildReference("Lid")
    val ChamberLightElement = ChildReference("ChamberLight")
    val PhotosyntheticLightElement = ChildReference("PhotosyntheticLight")
    val UVLightElement = ChildReference("UVLight")
    val CompressorElement = ChildReference("Compressor")

}
