/*
 * Defines measurement quality symbols and rules for classifying and merging them. An implicit
 * value class adds isBad, isUncertain and isGood to any Symbol by comparing its value with those
 * of Uncertain and Good. combine uses these checks to merge two qualities, ranking bad above
 * uncertain and uncertain above good.
 */
package com.renvaro.controller.common.informationmodel.symbollists

import com.renvaro.controller.common.informationmodel.variables.SymbolList

/**
  * QualityEnumeration
  *
  * The quality of a measured value.
  *
  * OPC DA             OPC UA
  * 0x00 bad           0x00 bad
  * 0x04 badConfigurationError
  * 0x08 badNotConnected
  * 0x0C badDeviceFailure
  * 0x10 badSensorFailure
  * 0x14 badLastKnownValue
  * 0x18 badCommFailure
  * 0x1C badOutOfService
  *                    0x20 badWaitingForInitialData
  *
  * 0x40 uncertain     0x40 uncertain
  * 0x44 uncertainLastUsableValue
  * 0x50 uncertainSensorNotAccurate
  * 0x54 uncertainEUExceeded
  * 0x58 uncertainSubNormal
  *
  * 0xC0 good          0xC0 good
  * 0xD8 goodLocalOverride
  */
object Quality extends SymbolList {
  override def uniqueName: String = "common.Quality"

  val Bad = Symbol("bad", "The value is bad but no specific reason is known")
  val BadConfiguration = Symbol("badConfigurationError", "There is some server specific problem with the configuration")
  val BadNotConnected = Symbol("badNotConnected", "The input is required to be logically connected to something but is not")
  val BadDeviceFailure = Symbol("badDeviceFailure", "A device failure has been detected")
  val BadSensorFailure = Symbol("badSensorFailure", "A sensor failure had been detected")
  val BadLastKnownValue = Symbol("badLastKnownValue", "Communications have failed")
  val BadCommFailure = Symbol("badCommFailure", "Communications have failed")
  val BadOutOfService = Symbol("badOutOfService", "The block is off scan or otherwise locked")
  val BadWaitingForInitialData = Symbol("badWaitingForInitialData", "Value has not been obtained yet.")

  val Uncertain = Symbol("uncertain", "There is no specific reason why the value is uncertain")
  val UncertainLastUsableValue = Symbol("uncertainLastUsableValue")
  val UncertainSensorNotAccurate = Symbol("uncertainSensorNotAccurate", "Sensor is out of configuration")
  val UncertainEUExceeded = Symbol("uncertainEUExceeded", "The returned value is outside the limits")
  val UncertainSubNormal = Symbol("uncertainSubNormal", "Not all sources are good.")

  val Good = Symbol("good", "The value is good")
  val GoodLocalOverride = Symbol("goodLocalOverride", "The value is good by local override")

  /**
   * Merges two qualities so the worse class wins: identical inputs come back unchanged, two
   * different bad ones collapse to the generic Bad, and a single bad one is returned as is, with
   * the same pattern for uncertain. For example, combine(BadCommFailure, Uncertain) gives
   * BadCommFailure, while combine(BadCommFailure, BadSensorFailure) gives Bad.
   */
  def combine(a: Symbol, b: Symbol): Symbol = {
    if (a == b) {
      a
    } else {
      (a, b) match {
        case _ if a.isBad && b.isBad =>
          Bad

        case _ if a.isBad => a
        case _ if b.isBad => b

        case _ if a.isUncertain && b.isUncertain =>
          Uncertain

        case _ if a.isUncertain => a
        case _ if b.isUncertain => b

        // Reached once neither input is bad or uncertain, so both are good; Good with
        // GoodLocalOverride yields plain Good.
        case _ if a.isGood && b.isGood =>
          Good
      }
    }
  }

  /**
   * Classification rests only on the value order: values below Uncertain.value are bad, values up
   * to but not including Good.value are uncertain, and values from Good.value up are good, so each
   * symbol falls in exactly one class.
   */
  final implicit class QualityClassification(val quality: Symbol) extends AnyVal {
    def isBad: Boolean = {
      quality.value < Uncertain.value
    }

    def isUncertain: Boolean = {
      quality.value >= Uncertain.value && quality.value < Good.value
    }

    def isGood: Boolean = {
      quality.value >= Good.value
    }
  }

}
