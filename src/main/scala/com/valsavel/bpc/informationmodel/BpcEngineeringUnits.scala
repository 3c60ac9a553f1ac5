/*
 * Named engineering units used by the information model, plus operators that build compound units
 * by joining the unit strings.
 */
package com.valsavel.bpc.informationmodel

import com.renvaro.controller.common.informationmodel.EngineeringUnit

object BpcEngineeringUnits {
  val IntegralUnit = EngineeringUnit("/s")
  val FlowUnit = EngineeringUnit("sL/h")
  val PHUnit = EngineeringUnit("pH")
  val NanoAmpere = EngineeringUnit("nA")
  val CO2Concentration = EngineeringUnit("%CO2")
  val DOConcentration = EngineeringUnit("%DO")
  val NanoAmperePerPercentDO = EngineeringUnit("100nA/%DO")
  val PercentOxygen = EngineeringUnit("%O2")
  val MilliVolt = EngineeringUnit("mV")
  val Percent = EngineeringUnit("%")
  val MotorFlow = EngineeringUnit("mL/round")
  val RoundsPerMinute = EngineeringUnit("rpm")
  val MilliLiter = EngineeringUnit("mL")
  val FlowRate = EngineeringUnit("mL/h")
  val Kelvin = EngineeringUnit("K")
  val Second = EngineeringUnit("s")
  val Minute = EngineeringUnit("min")
  /**
   * An alias for Second, so derivatives are expressed in "s".
   */
  val DerivativeUnit = Second

  implicit class EngineeringUnitOps(private val eu: EngineeringUnit) {
    /**
     * Joins the two with a slash, so MilliLiter / Minute gives "mL/min".
     */
    def /(divisor: EngineeringUnit): EngineeringUnit = EngineeringUnit(eu.eu + "/" + divisor.eu)

    /**
     * Joins the two with no separator, so Kelvin * Second gives "Ks".
     */
    def *(multiplier: EngineeringUnit): EngineeringUnit = EngineeringUnit(eu.eu + multiplier.eu)
  }

}
