/*
 * Models a mainboard's temperature-measurement partition as immutable case classes whose fields
 * are VariableValue wrappers, plus factories that build its starting state. The partition holds
 * one readiness value and two sensors of identical shape, one for culture broth and one for the
 * actuator, and each sensor carries its own calibration record. TemperatureMeasurement.initial
 * builds both sensors through TemperatureSensorExtension.initial, so they begin with equal values.
 */
package com.valsavel.bpc.hal.components.mainboard.partition

import com.renvaro.controller.common.informationmodel.imaccess.InitialVariableValue
import com.renvaro.controller.common.informationmodel.imaccess.LeafComponent
import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.renvaro.controller.common.informationmodel.symbollists.Cal
import com.renvaro.controller.common.informationmodel.symbollists.OperationalReadiness
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.valsavel.bpc.hal.{Calibration, LastCalibration}
import com.valsavel.bpc.symbollists.SensorConnection
import org.joda.time.DateTime
import com.valsavel.bpc.hal.components.mainboard.partition.TemperatureMeasurement.TemperatureSensorExtension

object TemperatureMeasurement {
  /**
   * Beside the command and state it holds a parameter and a reference temperature and resistance
   * pair, each starting at 0.0 except calPar, which starts at 1.0.
   */
  case class TemperatureSensorCalibration(lastCalibration: LastTemperatureSensorCalibration,
                                          calCmd: VariableValue[Cal.Cmd.Symbol],
                                          calState: VariableValue[Cal.State.Symbol],
                                          calPar: VariableValue[Double],
                                          calRefT: VariableValue[Double],
                                          calRefR: VariableValue[Double]) extends Calibration

  case class LastTemperatureSensorCalibration(timestamp: VariableValue[DateTime]) extends LastCalibration

  object TemperatureSensorExtension {
    /**
     * A def rather than a val, so every call builds a fresh tree and the two sensors share no
     * instances.
     */
    def initial =
      TemperatureSensorExtension(
        VariableValue("Temperature sensor"),
        availability = InitialVariableValue(Availability.Unknown),
        state = InitialVariableValue(SensorConnection.Unknown),
        upv = InitialVariableValue(0.0),
        pvRaw = InitialVariableValue(100.0),
        pv = InitialVariableValue(0.0),
        calibration = TemperatureSensorCalibration(
          lastCalibration = LastTemperatureSensorCalibration(timestamp = InitialVariableValue(new DateTime(0L))),
          calCmd = InitialVariableValue(Cal.Cmd.Nothing),
          calState = InitialVariableValue(Cal.State.Idle),
          calPar = InitialVariableValue(1.0),
          calRefT = InitialVariableValue(0.0),
          calRefR = InitialVariableValue(0.0)
        )
      )
  }

  case class TemperatureSensorExtension(itemName: VariableValue[String],
                                        availability: VariableValue[Availability.Symbol],
                                        state: VariableValue[SensorConnection.Symbol],
                                        upv: VariableValue[Double],
                                        pvRaw: VariableValue[Double],
                                        pv: VariableValue[Double],
                                        calibration: TemperatureSensorCalibration)

  def initial: TemperatureMeasurement =
    TemperatureMeasurement(
      operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
      cultureBrothSensor = TemperatureSensorExtension.initial,
      actuatorSensor = TemperatureSensorExtension.initial
    )
}

/**
 * All fields are case-class vals, so an update builds a new instance via copy.
 */
case class TemperatureMeasurement(operationalReadiness: VariableValue[OperationalReadiness.Symbol],
                                  cultureBrothSensor: TemperatureSensorExtension,
                                  actuatorSensor:TemperatureSensorExtension
                                  ) extends LeafComponent
