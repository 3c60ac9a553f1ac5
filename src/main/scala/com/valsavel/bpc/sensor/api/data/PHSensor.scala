/*
 * Models a pH sensor as an immutable leaf component of the information model, grouping readiness,
 * hardware data, control function, calibration data and sensor technology. Every change returns a
 * new copy. withSensorTechnology rewrites the engineering units of both the current and last
 * universal calibration factors, and captureLastCalibrationValues snapshots current factors as
 * last ones at both the universal and the pH level. The companion builds the starting state and
 * Monocle lenses, and its samplePH lens sends writes through withSamplePH.
 */
package com.valsavel.bpc.sensor.api.data

import com.renvaro.controller.common.informationmodel._
import com.renvaro.controller.common.informationmodel.imaccess.{ InitialVariableValue, LeafComponent }
import com.renvaro.controller.common.informationmodel.symbollists.{ Availability, OperationalReadiness }
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.lenses.UtilityLenses
import com.renvaro.controller.utils.time.nowUTC
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.sensor.api.data.UniversalSensor.HardwareInformation
import com.valsavel.bpc.symbollists.PHCalibration.{ Cmd, State }
import com.valsavel.bpc.symbollists.{ PHCalibration, CommunicationInterface, CommunicationProtocol, SensorTechnology }
import monocle.macros.GenLens
import org.joda.time.DateTime

case class PHSensor(
    // 2: operational readiness
    operationalReadiness: VariableValue[OperationalReadiness.Symbol],
    // 3: hardware information
    hardwareInformation: HardwareInformation,
    // 4: control function
    controlFunction: UniversalSensor.ControlFunction,
    // 5: data for calibration and monitoring
    phSensorCalibration: PHSensor.Calibration,
    // 6: pH Sensor equipment module
    sensorTechnology: VariableValue[SensorTechnology.Symbol]
) extends LeafComponent {

  /**
   * Delegates to Calibration.captureLastCalibrationValues and keeps all other fields.
   */
  def withCaptureLastCalibrationValues: PHSensor =
    copy(phSensorCalibration = phSensorCalibration.captureLastCalibrationValues())

  /*
   * Sets the sensor technology and adapts the engineering units of the current and last
   * calibration factors to it. Technologies other than PHPotentiometric are stored as Unknown.
   */
  def withSensorTechnology(sensorTechnology: VariableValue[SensorTechnology.Symbol]): PHSensor = {
    // Units follow the requested technology: PHPotentiometric gives a Percent slope and a
    // MilliVolt offset, Unknown gives empty units, and any other symbol puts the "Not supported"
    // label on both.
    val (newSlopeEU, newOffsetEU) = sensorTechnology.value match {
      case SensorTechnology.PHPotentiometric => (BpcEngineeringUnits.Percent, BpcEngineeringUnits.MilliVolt)
      case SensorTechnology.Unknown          => (EngineeringUnit(""), EngineeringUnit(""))
      case _                                 => (EngineeringUnit("Not supported"), EngineeringUnit("Not supported"))
    }
    // Only PHPotentiometric is stored as given. A different technology is stored as Unknown, while
    // its factors still carry the "Not supported" units chosen above.
    val newSensorTechnology = sensorTechnology.value match {
      case potentiometric @ SensorTechnology.PHPotentiometric => potentiometric
      case _                                                  => SensorTechnology.Unknown
    }
    import PHSensor.Lens.{ universalSensorCalibration => usc }
    import UniversalSensor.CalibrationFactors.{ Lenses => cf }

    // The new universal calibration is set onto a copy that already holds the new technology. Both
    // factor sets get the same (offset, slope) unit pair, offset first, through the OffsetSlopeEU
    // lens.
    usc.set(
      phSensorCalibration.universalSensorCalibration.copy(
        currentCalibrationFactors = cf.OffsetSlopeEU.set((
          VariableValue(newOffsetEU.eu),
          VariableValue(newSlopeEU.eu)
        ))(phSensorCalibration.universalSensorCalibration.currentCalibrationFactors),
        lastCalibrationFactors    = cf.OffsetSlopeEU.set((
          VariableValue(newOffsetEU.eu),
          VariableValue(newSlopeEU.eu)
        ))(phSensorCalibration.universalSensorCalibration.lastCalibrationFactors)
      )
    )(copy(sensorTechnology = VariableValue(newSensorTechnology)))
  }
}

object PHSensor {
  private val supportedPHSensorTechnologies = Set(SensorTechnology.Unknown, SensorTechnology.PHPotentiometric)

  case class Calibration(
      // 5.1: calibration from universal sensor
      universalSensorCalibration: UniversalSensor.Calibration,
      /*
       * 5.2  pHCalState:
       * The pH calibration state is an internally used state machine for the pH calibration process.
       */
      calState: VariableValue[State.Symbol],
      /*
       * 5.3  pHCalCmd:
       * The pH calibration command is an internally used command that is used to start pH calibration procedures.
       */
      calCmd: VariableValue[Cmd.Symbol],

      currentCalibrationFactors: PHSensor.CalibrationFactors,

      /*
       * Caches the previous calibration factors before the current calibration was run.
       */
      lastCalibrationFactors: PHSensor.CalibrationFactors,

      sampleTakenTimestamp:  VariableValue[DateTime],
      samplePH:              VariableValue[Double] // unit pH
  ) {

    /**
     * Both fields are computed from this instance before the copy, so they reflect the same
     * pre-call state. Afterwards the last pH factors equal the current ones.
     */
    def captureLastCalibrationValues(): Calibration = copy(
      universalSensorCalibration = universalSensorCalibration.withCaptureLastCalibrationValues,
      lastCalibrationFactors     = currentCalibrationFactors
    )

    /**
     * Stamps sampleTakenTimestamp with the current UTC time whenever a sample value is stored.
     */
    def withSamplePH(newSamplePH: VariableValue[Double]) = copy(sampleTakenTimestamp = VariableValue(nowUTC), samplePH = newSamplePH)

  }

  /**
   * pH-specific factors. Only inProcessReferenceValue has a stated unit, pH.
   */
  case class CalibrationFactors(
    inProcessReferenceValue: VariableValue[Double], // unit pH
    calTPV2:                 VariableValue[Double]
  )

  /**
   * One zeroed instance backs both current and last factors in initial, so a fresh sensor starts
   * with the two sets equal.
   */
  private[this] val initialCalibrationFactors = PHSensor.CalibrationFactors(
    inProcessReferenceValue = InitialVariableValue(0d),
    calTPV2                 = InitialVariableValue(0d))

  /**
   * Builds a new default sensor on each call: readiness Good, calibration Idle with no command,
   * zeroed factors and sample, and technology Unknown. sampleTakenTimestamp is the time of the
   * call, from new DateTime().
   */
  def initial: PHSensor = {

    PHSensor(
      operationalReadiness = InitialVariableValue(OperationalReadiness.Good),

      HardwareInformation(
        available               = InitialVariableValue(Availability.Unknown),
        itemName                = VariableValue("UniversalSensor1"),
        communicationInterface  = InitialVariableValue(CommunicationInterface.Unknown),
        digitalManufacturerName = InitialVariableValue(""),
        communicationProtocol   = InitialVariableValue(CommunicationProtocol.Unknown)
      ),

      controlFunction = UniversalSensor.ControlFunction.initial,

      phSensorCalibration = PHSensor.Calibration(
        universalSensorCalibration = UniversalSensor.Calibration.initial,
        calState                   = VariableValue(PHCalibration.State.Idle),
        calCmd                     = VariableValue(PHCalibration.Cmd.Nothing),
        currentCalibrationFactors  = initialCalibrationFactors,
        lastCalibrationFactors     = initialCalibrationFactors,
        sampleTakenTimestamp       = InitialVariableValue(new DateTime()),
        samplePH                   = InitialVariableValue(0d)),

      sensorTechnology = InitialVariableValue(SensorTechnology.Unknown)
    )

  }

  object Lens {
    val calibration: monocle.Lens[PHSensor, Calibration] = GenLens[PHSensor](_.phSensorCalibration)

    /**
     * Composes the calibration lens with the universal-calibration field, so a set rebuilds both
     * PHSensor and its Calibration. withSensorTechnology uses it.
     */
    val universalSensorCalibration: monocle.Lens[PHSensor, UniversalSensor.Calibration] =
      calibration composeLens GenLens[PHSensor.Calibration](_.universalSensorCalibration)

    val hardwareInformation = GenLens[PHSensor](_.hardwareInformation)

    /**
     * The getter reads samplePH directly, but the setter calls withSamplePH, so any set through
     * this lens also replaces sampleTakenTimestamp with the current UTC time.
     */
    val samplePH = calibration composeLens UtilityLenses.Simple[PHSensor.Calibration](_.samplePH)(_.withSamplePH(_))
  }
}
