/*
 * Declares thirteen case objects, each a BpcExtensionPatternType built from its own distinct
 * string and mixing in AllChildrenAreValid, so each pattern kind exists as one shared singleton.
 */
package com.valsavel.bpc.hal.api.patterntypes

import com.valsavel.bpc.patterns.{ AllChildrenAreValid, BpcExtensionPatternType }

/**
 * Case objects are compared by identity and can be used directly as match patterns, so code can
 * switch on these values without building new instances.
 */
object HalExtensionPatterns {
  case object CoolingExtensionPatternType extends BpcExtensionPatternType("Cooling") with AllChildrenAreValid

  case object PumpExtensionPatternType extends BpcExtensionPatternType("Pump") with AllChildrenAreValid

  case object AgitationPatternType extends BpcExtensionPatternType("Agitation") with AllChildrenAreValid

  case object CondenserExtensionPatternType extends BpcExtensionPatternType("Condenser") with AllChildrenAreValid

  case object HeaterExtensionPatternType extends BpcExtensionPatternType("Heater") with AllChildrenAreValid

  case object TemperatureControlExtensionPatternType
      extends BpcExtensionPatternType("TemperatureControl")
      with AllChildrenAreValid

  case object TemperatureActuatorControlExtensionPatternType
      extends BpcExtensionPatternType("TemperatureActuatorControl")
      with AllChildrenAreValid

  case object TemperatureSensorExtensionPattern extends BpcExtensionPatternType("TemperatureSensor") with AllChildrenAreValid

  case object MfcChannelExtensionPattern extends BpcExtensionPatternType("MfcChannel") with AllChildrenAreValid

  /**
   * The string passed here is "MfcMixer", not "Mixer", so anything keyed on this string must use
   * "MfcMixer".
   */
  case object MixerExtensionPattern extends BpcExtensionPatternType("MfcMixer") with AllChildrenAreValid

  /**
   * The string is upper-case "EGC", while the object name uses mixed case.
   */
  case object EgcExtensionPattern extends BpcExtensionPatternType("EGC") with AllChildrenAreValid

  case object LevelSensorExtensionPattern extends BpcExtensionPatternType("LevelSensor") with AllChildrenAreValid

  case object SensorExtensionPattern extends BpcExtensionPatternType("Sensor") with AllChildrenAreValid
}
