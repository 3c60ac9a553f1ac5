/*
 * Provides starting pH sensor values. PhSensor.initial delegates to the generic UniversalSensor
 * factory by technology. PotentiometricPhSensor builds an explicit Sensor whose pv starts at 7.0
 * rather than 0.0.
 */
package com.valsavel.bpc.hal.components.sns.universal.ph

import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, OperationalReadiness}
import com.renvaro.controller.utils.time._
import com.valsavel.bpc.hal.components.sns.UniversalSensor
import com.valsavel.bpc.hal.components.sns.UniversalSensor.Sensor.SensorCalibration
import com.valsavel.bpc.symbollists.SensorTechnology

import scala.concurrent.duration._

/**
  * The Sensor for pH
  */
object PhSensor {
  def initial(sensorTechnology: SensorTechnology.Symbol): UniversalSensor.Sensor = UniversalSensor.Sensor.initial(sensorTechnology)
}

object PotentiometricPhSensor {
  /**
   * Local 0.0 filler for calibration slots, the same value as DoSensor.Unused.
   */
  val Unused: Double = 0.0

  def initial: UniversalSensor.Sensor = {
    import com.renvaro.controller.common.informationmodel.variables.ValueType._
    // Calibration pairs are calRef0 7.0 -> calRes0 0.0 and calRef1 4.0 -> calRes1 180. All three
    // calTpv values are 25.0, matching tCompPV. 2L.seconds gives the same two-second tf as the
    // oxygen presets.
    UniversalSensor.Sensor.apply(
      operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
      available = InitialVariableValue(Availability.Absent),
      pvRaw = InitialVariableValue(0.0d),
      pv = InitialVariableValue(7.0d),
      tf = InitialVariableValue(2L.seconds.asJoda),
      tCompPV = InitialVariableValue(25.0d),
      calibration = SensorCalibration.initial(
        cal0 = 0.0d,
        cal1 = 100.0d,
        cal2 = 0.0d,

        calRef0 = 7.0d,
        calRes0 = 0.0d,
        calRef1 = 4.0d,
        calRes1 = 180,

        calRef2 = Unused,
        calRes2 = 0.0d,
        calRef3 = 7.0d,
        calRes3 = Unused,

        calTpv0 = 25.0d,
        calTpv1 = 25.0d,
        calTpv2 = 25.0d
        ))
  }
}
