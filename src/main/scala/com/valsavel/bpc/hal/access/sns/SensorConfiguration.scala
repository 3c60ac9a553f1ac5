/*
 * Maps each sensor technology symbol to a fixed set of value configurations, each pairing an
 * engineering unit with an allowed range and one fractional digit, for a sensor's raw reading, its
 * processed value and its calibration slots. The case class only holds the fifteen ValueConfig
 * slots. The companion builds one instance per technology as a val, and byTech selects among them
 * with a pattern match. Slots a technology does not use hold the shared Unknown config, and
 * technologies with no specific setup reuse UnknownConfig itself. Nothing here is mutated after
 * construction.
 */
package com.valsavel.bpc.hal.access.sns

import com.renvaro.controller.common.informationmodel.{EngineeringUnit, ValueConfig}
import com.renvaro.controller.common.informationmodel.constants.EngineeringUnits
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.utils.constraint.{NaNAcceptingValueRange, ValueRange}
import com.valsavel.bpc.hardware.constants.RangeConstant
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.symbollists.SensorTechnology

/**
 * Adding, removing or reordering a slot requires updating every constant in the companion,
 * including the positional UnknownConfig call, which passes its fifteen arguments by position
 * rather than by name.
 */
case class SensorConfiguration(
  pvRawConfig:ValueConfig[Double],
  pvConfig:ValueConfig[Double],
  cal0:ValueConfig[Double],
  cal1:ValueConfig[Double],
  cal2:ValueConfig[Double],
  calRef0:ValueConfig[Double],
  calRes0:ValueConfig[Double],
  calRef1:ValueConfig[Double],
  calRes1:ValueConfig[Double],
  calRef2:ValueConfig[Double],
  calRes2:ValueConfig[Double],
  calRef3:ValueConfig[Double],
  calRes3:ValueConfig[Double],
  calTpv0:ValueConfig[Double],
  calTpv1:ValueConfig[Double])

/**
 * Every configuration is a val evaluated once, in declaration order, when the object is first
 * accessed. Unknown must stay above UnknownConfig and the technology constants, because a forward
 * reference to a not-yet-initialised val reads null.
 */
object SensorConfiguration {

  /**
   * A single ValueConfig from ValueConfig.unknown with 0.0d, reused in every slot a technology
   * leaves unconfigured. As a result, all such slots hold this same value.
   */
  val Unknown = ValueConfig.unknown[Double](0.0d)

  /**
   * All fifteen slots are set to Unknown. It is returned for SensorTechnology.Unknown and aliased
   * by every technology without a dedicated setup.
   */
  val UnknownConfig = SensorConfiguration(
    Unknown, Unknown, Unknown, Unknown, Unknown,
    Unknown, Unknown, Unknown, Unknown, Unknown,
    Unknown, Unknown, Unknown, Unknown, Unknown)

  /**
   * NTC temperature: the raw reading is in "kOhm" from -10.0 to 500.0, and the process value is in
   * the temperature unit from -50.0 to 150.0, both using the NaN-accepting range type. Only cal0
   * and cal1 are set, each a plain ValueRange of -1.0 to 1.0 kOhm; every other calibration slot is
   * Unknown.
   */
  val TemperatureNTCConfig = SensorConfiguration(
    pvRawConfig = ValueConfig(
      eu = EngineeringUnit("kOhm"),
      range = new NaNAcceptingValueRange[Double](-10.0d, 500.0d),
      fractionalDigits = 1),
    pvConfig = ValueConfig(
      eu = EngineeringUnits.TemperatureUnit,
      range = new NaNAcceptingValueRange[Double](-50.0, 150.0),
      fractionalDigits = 1),
    cal0 = ValueConfig(
      eu = EngineeringUnit("kOhm"),
      range = ValueRange[Double](-1.0, 1.0),
      fractionalDigits = 1),
    cal1 = ValueConfig(
      eu = EngineeringUnit("kOhm"),
      range = ValueRange[Double](-1.0d, 1.0d),
      fractionalDigits = 1),

    cal2 = Unknown,
    calRef0 = Unknown, calRes0 = Unknown, calRef1 = Unknown, calRes1 = Unknown,
    calRef2 = Unknown, calRes2 = Unknown, calRef3 = Unknown, calRes3 = Unknown,
    calTpv0 = Unknown, calTpv1 = Unknown
  )

  /**
   * RTD temperature gets no units or ranges, so byTech returns the all-Unknown instance for it.
   */
  val TemperatureRTDConfig = UnknownConfig

  /**
   * pH potentiometric: the raw reading is in millivolts from -2000.0 to 2000.0, and the process
   * value uses RangeConstant.PHRange with withNaN. The calRef slots reuse PHRange without withNaN.
   * cal0 to cal2 are angle-unit slots, with cal1 (-80.0 to 120.0) wider than cal0 and cal2 (-20.0
   * to 20.0). Both calTpv slots are temperatures from -50.0 to 150.0.
   */
  val PHPotentiometricConfig = SensorConfiguration(
    pvRawConfig = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = new NaNAcceptingValueRange[Double](-2000.0, 2000.0),
      fractionalDigits = 1),
    pvConfig = ValueConfig(
      eu = BpcEngineeringUnits.PHUnit,
      range = RangeConstant.PHRange.withNaN,
      fractionalDigits = 1),
    cal0 = ValueConfig(
      eu = EngineeringUnits.AngleUnit,
      range = ValueRange[Double](-20.0d, 20.0d),
      fractionalDigits = 1),
    cal1 = ValueConfig(
      eu = EngineeringUnits.AngleUnit,
      range = ValueRange[Double](-80.0, 120.0),
      fractionalDigits = 1),
    cal2 = ValueConfig(
      eu = EngineeringUnits.AngleUnit,
      range = ValueRange[Double](-20.0, 20.0),
      fractionalDigits = 1),
    calRef0 = ValueConfig(
      eu = BpcEngineeringUnits.PHUnit,
      range = RangeConstant.PHRange,
      fractionalDigits = 1),
    calRes0 = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = ValueRange[Double](-2000.0,2000.0),
      fractionalDigits = 1),
    calRef1 = ValueConfig(
      eu = BpcEngineeringUnits.PHUnit,
      range = RangeConstant.PHRange,
      fractionalDigits = 1),
    calRes1 = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = ValueRange[Double](-2000.0, 2000.0),
      fractionalDigits = 1),
    calRef2 = Unknown,
    calRes2 = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = ValueRange[Double](-2000.0d, 2000.0d),
      fractionalDigits = 1),
    calRef3 = ValueConfig(
      eu = BpcEngineeringUnits.PHUnit,
      range = RangeConstant.PHRange,
      fractionalDigits = 1),
    calRes3 = Unknown,
    calTpv0 = ValueConfig(
      eu = EngineeringUnits.TemperatureUnit,
      range = ValueRange[Double](-50.0, 150.0),
      fractionalDigits = 1),
    calTpv1 = ValueConfig(
      eu = EngineeringUnits.TemperatureUnit,
      range = ValueRange[Double](-50.0, 150.0),
      fractionalDigits = 1)
  )

  /**
   * Alias of UnknownConfig, so optical pH sensors get only Unknown slots.
   */
  val PHOpticalConfig = UnknownConfig

  /**
   * DO amperometric: the raw current is in nanoamperes from -10.0 to 500.0, and the DO
   * concentration runs from -1.0 to 500.0. cal0 is a current and cal1 a current per percent DO,
   * both limited to 20.0 to 200.0. calRef0 (10.0 to 500.0) and calRef1 (0.0 to 100.0) differ in
   * range, as do calRes0 (-10.0 to 100.0) and calRes1 (-10.0 to 2000.0).
   */
  val DOAmperometricConfig = SensorConfiguration(
    pvRawConfig = ValueConfig(
      eu = BpcEngineeringUnits.NanoAmpere,
      range = new NaNAcceptingValueRange[Double](-10.0, 500.0),
      fractionalDigits = 1),
    pvConfig = ValueConfig(
      eu = BpcEngineeringUnits.DOConcentration,
      range = new NaNAcceptingValueRange[Double](-1.0, 500.0),
      fractionalDigits = 1),
    cal0 = ValueConfig(
      eu = BpcEngineeringUnits.NanoAmpere,
      range = ValueRange[Double](20.0, 200.0),
      fractionalDigits = 1),
    cal1 = ValueConfig(
      eu = BpcEngineeringUnits.NanoAmperePerPercentDO,
      range = ValueRange[Double](20.0d, 200.0d),
      fractionalDigits = 1),
    cal2 = Unknown,
    calRef0 = ValueConfig(
      eu = BpcEngineeringUnits.DOConcentration,
      range = ValueRange[Double](10.0d, 500.0d),
      fractionalDigits = 1),
    calRes0 = ValueConfig(
      eu = BpcEngineeringUnits.NanoAmpere,
      range = ValueRange[Double](-10.0, 100.0),
      fractionalDigits = 1),
    calRef1 = ValueConfig(
      eu = BpcEngineeringUnits.DOConcentration,
      range = ValueRange[Double](0.0, 100.0),
      fractionalDigits = 1),
    calRes1 = ValueConfig(
      eu = BpcEngineeringUnits.NanoAmpere,
      range = ValueRange[Double](-10.0d, 2000.0d),
      fractionalDigits = 1),
    calRef2 = Unknown,
    calRes2 = Unknown,
    calRef3 = Unknown,
    calRes3 = Unknown,
    calTpv0 = ValueConfig(
      eu = EngineeringUnits.TemperatureUnit,
      range = ValueRange[Double](-50.0, 150.0),
      fractionalDigits = 1)
    ,
    calTpv1 = ValueConfig(
      eu = EngineeringUnits.TemperatureUnit,
      range = ValueRange[Double](-50.0, 150.0),
      fractionalDigits = 1)
  )

  /**
   * DO optical uses the same process value range, reference ranges and calTpv ranges as the
   * amperometric set. Its raw and calibration readings are in the angle unit instead: raw 0.0 to
   * 100.0, cal0 and cal1 40.0 to 100.0, and calRes0 and calRes1 20.0 to 100.0.
   */
  val DOOpticalConfig = SensorConfiguration(
    pvRawConfig = ValueConfig(
      eu = EngineeringUnits.AngleUnit,
      range = new NaNAcceptingValueRange[Double](0.0, 100.0),
      fractionalDigits = 1),
    pvConfig = ValueConfig(
      eu = BpcEngineeringUnits.DOConcentration,
      range = new NaNAcceptingValueRange[Double](-1.0, 500.0),
      fractionalDigits = 1),
    cal0 = ValueConfig(
      eu = EngineeringUnits.AngleUnit,
      range = ValueRange[Double](40.0, 100.0),
      fractionalDigits = 1),
    cal1 = ValueConfig(
      eu = EngineeringUnits.AngleUnit,
      range = ValueRange[Double](40.0d, 100.0d),
      fractionalDigits = 1),
    cal2 = Unknown,
    calRef0 = ValueConfig(
      eu = BpcEngineeringUnits.DOConcentration,
      range = ValueRange[Double](10.0d, 500.0d),
      fractionalDigits = 1),
    calRes0 = ValueConfig(
      eu = EngineeringUnits.AngleUnit,
      range = ValueRange[Double](20.0, 100.0),
      fractionalDigits = 1),
    calRef1 = ValueConfig(
      eu = BpcEngineeringUnits.DOConcentration,
      range = ValueRange[Double](0.0, 100.0),
      fractionalDigits = 1),
    calRes1 = ValueConfig(
      eu = EngineeringUnits.AngleUnit,
      range = ValueRange[Double](20.0d, 100.0d),
      fractionalDigits = 1),
    calRef2 = Unknown,
    calRes2 = Unknown,
    calRef3 = Unknown,
    calRes3 = Unknown,
    calTpv0 = ValueConfig(
      eu = EngineeringUnits.TemperatureUnit,
      range = ValueRange[Double](-50.0, 150.0),
      fractionalDigits = 1)
    ,
    calTpv1 = ValueConfig(
      eu = EngineeringUnits.TemperatureUnit,
      range = ValueRange[Double](-50.0, 150.0),
      fractionalDigits = 1)
  )

  /**
   * pCO2 potentiometric: the raw reading is in pH units on PHRange with NaN, and the process value
   * is a CO2 concentration from 0.0 to 100.0. Only cal0 (pH, -1.0 to 1.0), cal1 (Percent, -1.0 to
   * 1.0), calRef0 in "mbar" from 100.0 to 1050.0 and calRes0 in millivolts from -500.0 to 100.0
   * are set. Unlike the pH and DO sets, both calTpv slots are Unknown.
   */
  val PCO2PotentiometricConfig = SensorConfiguration(
    pvRawConfig = ValueConfig(
      eu = BpcEngineeringUnits.PHUnit,
      range = RangeConstant.PHRange.withNaN,
      fractionalDigits = 1),
    pvConfig = ValueConfig(
      eu = BpcEngineeringUnits.CO2Concentration,
      range = new NaNAcceptingValueRange[Double](0.0, 100.0),
      fractionalDigits = 1),
    cal0 = ValueConfig(
      eu = BpcEngineeringUnits.PHUnit,
      range = ValueRange[Double](-1.0, 1.0),
      fractionalDigits = 1),
    cal1 = ValueConfig(
      eu = BpcEngineeringUnits.Percent,
      range = ValueRange[Double](-1.0, 1.0),
      fractionalDigits = 1),
    cal2 = Unknown,
    calRef0 = ValueConfig(
      eu = EngineeringUnit("mbar"),
      range = ValueRange[Double](100.0, 1050.0),
      fractionalDigits = 1),
    calRes0 = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = ValueRange[Double](-500.0, 100.0),
      fractionalDigits = 1),
    calRef1 = Unknown,
    calRes1 = Unknown,
    calRef2 = Unknown,
    calRes2 = Unknown,
    calRef3 = Unknown,
    calRes3 = Unknown,
    calTpv0 = Unknown,
    calTpv1 = Unknown
  )

  /**
   * Alias of UnknownConfig; optical pCO2 sensors have no configured slots.
   */
  val PCO2OpticalConfig = UnknownConfig

  /**
   * Alias of UnknownConfig; IR pCO2 sensors have no configured slots.
   */
  val PCO2IRConfig = UnknownConfig

  /**
   * Redox: the raw reading and the process value share one unit and range, millivolts from -2000.0
   * to 2000.0. cal0 and cal1 are each -100.0 to 100.0 mV. calRef0 spans -200.0 to 200.0 and
   * calRef1 0.0 to 2000.0, while their calRes partners and all remaining slots are Unknown.
   */
  val RedoxPotentiometricConfig = SensorConfiguration(
    pvRawConfig = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = new NaNAcceptingValueRange[Double](-2000.0, 2000.0),
      fractionalDigits = 1),
    pvConfig = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = new NaNAcceptingValueRange[Double](-2000.0, 2000.0),
      fractionalDigits = 1),
    cal0 = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = ValueRange[Double](-100.0, 100.0),
      fractionalDigits = 1),
    cal1 = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = ValueRange[Double](-100.0, 100.0),
      fractionalDigits = 1),
    cal2 = Unknown,
    calRef0 = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = ValueRange[Double](-200.0, 200.0),
      fractionalDigits = 1),
    calRes0 = Unknown,
    calRef1 = ValueConfig(
      eu = BpcEngineeringUnits.MilliVolt,
      range = ValueRange[Double](0.0, 2000.0),
      fractionalDigits = 1),
    calRes1 = Unknown,
    calRef2 = Unknown,
    calRes2 = Unknown,
    calRef3 = Unknown,
    calRes3 = Unknown,
    calTpv0 = Unknown,
    calTpv1 = Unknown
  )

  /**
   * Returns the shared constant for a technology symbol rather than a new instance. For example,
   * byTech(SensorTechnology.PCO2IR) and byTech(SensorTechnology.Unknown) both yield the same
   * UnknownConfig object. A symbol matching none of the eleven cases raises scala.MatchError
   * rather than falling back to UnknownConfig.
   */
  def byTech(technology: Symbol) : SensorConfiguration = {

    // Each case uses a qualified stable identifier, so it matches by equality with that
    // SensorTechnology value. A bare lowercase name in a case would instead bind any value and act
    // as a catch-all.
    technology match {

      case SensorTechnology.Unknown => UnknownConfig
      case SensorTechnology.TemperatureNTC => TemperatureNTCConfig
      case SensorTechnology.TemperatureRTD => TemperatureRTDConfig
      case SensorTechnology.PHPotentiometric => PHPotentiometricConfig
      case SensorTechnology.PHOptical => PHOpticalConfig
      case SensorTechnology.DOAmperometric => DOAmperometricConfig
      case SensorTechnology.DOOptical => DOOpticalConfig
      case SensorTechnology.PCO2Potentiometric => PCO2PotentiometricConfig
      case SensorTechnology.PCO2Optical => PCO2OpticalConfig
      case SensorTechnology.PCO2IR => PCO2IRConfig
      case SensorTechnology.RedoxPotentiometric =>  RedoxPotentiometricConfig
    }

  }
}
