/*
 * Offers two symbols for the reference from which the actual minimum temperature is derived, and
 * the choice depends on whether the constellation can cool.
 */
package com.valsavel.bpc.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * Determines which reference may be used to calculate the
  * minimum temperature.
  */
object MinimumTemperatureReference extends SymbolList ("The reference used to calculate the actual minimum temperature, depending on the cooling capacity of a tempering constellation") {
  /**
   * Used when a cooling actuator exists, so the minimum follows the coolant rather than the
   * surroundings.
   */
  val Coolant = Symbol("Coolant", "The actual coolant temperature. " +
                                  "This is the reference if the tempering constellation supports a cooling actuator. This means the actual minimum temperature is 'x' K above the coolant temperature. The 'x' being determined by the actual cooler class.")
  /**
   * Fallback when there is no cooler actuator, and its offset is an estimate rather than a value
   * taken from the cooler class.
   */
  val Ambient = Symbol("Ambient", "The actual ambient temperature. " +
                                  "Usually, if no cooler actuator is supported, the minimum controllable temperature is assumed to be 'x' K above ambient temperature." +
                                  "The 'x' being estimated by an experienced application specialist.")
}
