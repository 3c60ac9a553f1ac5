/*
 * Supplies starting sensor values for dissolved-oxygen measurement. DoSensor.initial passes the
 * chosen technology to the generic UniversalSensor factory. The optical and amperometric objects
 * each build a complete Sensor directly, with readiness Good, availability Absent, pv 0.0, a
 * two-second tf and their own two-point calibration.
 */
package com.valsavel.bpc.hal.components.sns.universal.dissolvedoxygen

import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, OperationalReadiness}
import com.renvaro.controller.utils.time._
import com.valsavel.bpc.hal.components.sns.UniversalSensor
import com.valsavel.bpc.hal.components.sns.UniversalSensor.Sensor.SensorCalibration
import com.valsavel.bpc.symbollists.SensorTechnology

import scala.concurrent.duration._

/**
  * The Sensor for Dissolved oxygen
  */
object DoSensor {
  val Name = "DoSensor"
  /**
   * Delegates entirely to UniversalSensor.Sensor.initial, so the technology symbol alone picks the
   * starting values; the preset objects below are not called from here.
   */
  def initial(sensorTechnology: SensorTechnology.Symbol): UniversalSensor.Sensor = UniversalSensor.Sensor.initial(sensorTechnology)

  /**
   * Filler for the calibration slots that the oxygen presets leave empty; both presets import it.
   */
  val Unused: Double = 0.0
}

object OpticalDoSensor {
  def initial: UniversalSensor.Sensor = {
    import DoSensor.Unused
    // Calibration pairs are calRef0 0 -> calRes0 70 and calRef1 100 -> calRes1 30, both at calTpv
    // 25. cal1 is written as 50.0 / 100.0, so it evaluates to 0.5. Points 2 and 3 and calTpv2 are
    // set to Unused.
    UniversalSensor.Sensor(
      operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
      available = InitialVariableValue(Availability.Absent),
      pvRaw = InitialVariableValue(0.0d),
      pv = InitialVariableValue(0.0d),
      tf = InitialVariableValue(2.seconds.asJoda),
      tCompPV = InitialVariableValue(25.0d),
      calibration = SensorCalibration.initial(
        cal0 = 70.0d,
        cal1 = 50.0d / 100.0d,
        cal2 = Unused,
        calRef0 = 0.0d,
        calRes0 = 70,
        calRef1 = 100,
        calRes1 = 30,
        calRef2 = Unused,
        calRes2 = Unused,
        calRef3 = Unused,
        calRes3 = Unused,
        calTpv0 = 25,
        calTpv1 = 25,
        calTpv2 = Unused))
  }
}

object AmperometricDoSensor {
  def initial: UniversalSensor.Sensor = {
    import DoSensor.Unused

    // Calibration pairs are calRef0 0 -> calRes0 0 and calRef1 100 -> calRes1 68, so cal1 = 68
    // equals calRes1. calTpv0 and calTpv1 are 23, unlike the optical preset's 25.
    UniversalSensor.Sensor.apply(
      operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
      available = InitialVariableValue(Availability.Absent),
      pvRaw = InitialVariableValue(0.0d),
      pv = InitialVariableValue(0.0d),
      tf = InitialVariableValue(2.seconds.asJoda),
      tCompPV = InitialVariableValue(25.0d),
      calibration = SensorCalibration.initial(
        cal0 = 0.0d,
        cal1 = 68.0d,
        cal2 = Unused,
        calRef0 = 0.0d,
        calRes0 = 0.0d,
        calRef1 = 100,
        calRes1 = 68,
        calRef2 = Unused,
        calRes2 = Unused,
        calRef3 = Unused,
        calRes3 = Unused,
        calTpv0 = 23,
        calTpv1 = 23,
        calTpv2 = Unused))
  }
}
