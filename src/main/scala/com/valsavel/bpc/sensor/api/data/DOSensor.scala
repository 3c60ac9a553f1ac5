/*
 * Models a DO sensor as an immutable information-model leaf whose sensor technology is kept within
 * a supported set. Instances can only be built through the companion apply. Apply maps any
 * unsupported technology to Unknown, and for Unknown it takes the control function out of service.
 * The overridden copy always routes its result back through apply. When copy changes the
 * technology, it also resets the engineering units of the current and last calibration offset and
 * slope and of the raw process value, and logs the switch. Monocle lenses give nested access to
 * the hardware, calibration and control parts.
 */
package com.valsavel.bpc.sensor.api.data

import com.renvaro.controller.common.informationmodel.constants.EngineeringUnits
import com.renvaro.controller.common.informationmodel.imaccess.{InitialVariableValue, LeafComponent}
import com.renvaro.controller.common.informationmodel.symbollists.{Availability, OperationalReadiness}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.informationmodel.BpcEngineeringUnits
import com.valsavel.bpc.sensor.api.data.UniversalSensor.{CalibrationFactors, ControlFunction, HardwareInformation}
import com.valsavel.bpc.symbollists.DOCalibration.Cmd
import com.valsavel.bpc.symbollists.{CommunicationInterface, CommunicationProtocol, DOCalibration, SensorTechnology, DOSensorManufacturer => Manufacturer}
import monocle.Lens
import monocle.macros.GenLens

/**
 * Being abstract and sealed, it is instantiated only through the private Impl in the companion, so
 * every instance has passed through the apply normalisation.
 */
sealed abstract case class DOSensor(operationalReadiness : VariableValue[OperationalReadiness.Symbol] // keep state of the sensor
                             , hardwareInformation: HardwareInformation
                             , controlFunction: ControlFunction
                             , analogManufacturer: VariableValue[Manufacturer.Symbol]
                             , temperatureCompensationCoefficient: VariableValue[Double]
                             , calibration: DOSensor.Calibration
                             , sensorTechnology: VariableValue[SensorTechnology.Symbol]
                            )(implicit logger:Logger) extends LeafComponent{

  /**
   * Replaces the case-class copy so every change goes through apply; lens setters made with
   * GenLens call copy, so they end up here as well.
   */
  def copy(operationalReadiness: VariableValue[OperationalReadiness.Symbol] = this.operationalReadiness
           , hardwareInformation: HardwareInformation = this.hardwareInformation
           , controlFunction: ControlFunction = this.controlFunction
           , analogManufacturer: VariableValue[Manufacturer.Symbol] = this.analogManufacturer
           , temperatureCompensationCoefficient: VariableValue[Double] = this.temperatureCompensationCoefficient
           , calibration: DOSensor.Calibration = this.calibration
           , sensorTechnology: VariableValue[SensorTechnology.Symbol] = this.sensorTechnology):DOSensor = {

    // The comparison is with the stored, already normalised value. So an unsupported input while
    // the sensor is already Unknown takes the else branch, where apply still maps it to Unknown
    // and marks the control function out of service.
    val newSensorTech = DOSensor.toDOonlySensorTechnology( sensorTechnology.value )
    if (newSensorTech != this.sensorTechnology.value)
      {
        // Example: switching to DOAmperometric gives slope NanoAmperePerPercentDO and offset
        // NanoAmpere, while DOOptical gives an empty slope unit and AngleUnit as offset. Only the
        // three supported values reach this call, so the throwing case is not hit from here.
        val (slopeEU, offsetEU) = DOSensor.slopeAndOffsetEU( newSensorTech )
        // Tuple order is offset then slope to match the OffsetSlopeEU lens, the reverse of the
        // order slopeAndOffsetEU returns.
        val offsetAndSlope = ( VariableValue(offsetEU.eu ) ,  VariableValue(slopeEU.eu ) )
        // Writes the same pair into the current factors and then into the last factors, so neither
        // keeps units from the previous technology.
        val newCalibration = DOSensor.Calibration.Lenses.universalSensorCalibration
          .composeLens( UniversalSensor.Calibration.Lenses.currentCalibrationFactor).composeLens( CalibrationFactors.Lenses.OffsetSlopeEU)
            .set(offsetAndSlope) andThen
            DOSensor.Calibration.Lenses.universalSensorCalibration
          .composeLens( UniversalSensor.Calibration.Lenses.lastCalibrationFactor).composeLens( CalibrationFactors.Lenses.OffsetSlopeEU)
            .set(offsetAndSlope) apply calibration

        logger.info( s"Changing DO sensor technology for calibration and control from ${this.sensorTechnology.value} to $newSensorTech")
        // The raw process value takes the offset unit, e.g. NanoAmpere for amperometric; if the
        // new technology is Unknown, apply then puts this control function out of service.
        DOSensor( operationalReadiness, hardwareInformation,
          controlFunction.copy(pvRawEU = VariableValue(offsetEU.eu)),
          analogManufacturer, temperatureCompensationCoefficient, newCalibration, VariableValue(newSensorTech))
      }
    else
      // Technology unchanged after normalising: the arguments pass to apply as given, including
      // the caller's own sensorTechnology instance.
      DOSensor( operationalReadiness, hardwareInformation,
        controlFunction, analogManufacturer, temperatureCompensationCoefficient, calibration, sensorTechnology)

  }

  /**
   * Asks the universal calibration to capture its last values and writes the result back through
   * the calibration lens. The lens sets via copy, which sees the same stored technology and so
   * leaves the calibration units alone.
   */
  def withCapturedLastCalibrationValues: DOSensor = DOSensor.Lenses.calibration.composeLens( DOSensor.Calibration.Lenses.universalSensorCalibration )
    .set(calibration.universalSensorCalibration.withCaptureLastCalibrationValues)(this)
}



object DOSensor {

  /**
   * The only concrete subclass; keeping it private leaves apply as the single way to construct a
   * sensor.
   */
  private[this] class Impl(operationalReadiness : VariableValue[OperationalReadiness.Symbol] // keep state of the sensor
                     , hardwareInformation: HardwareInformation
                     , controlFunction: ControlFunction
                     , analogManufacturer: VariableValue[Manufacturer.Symbol]
                     , temperatureCompensationCoefficient: VariableValue[Double]
                     , calibration: Calibration
                     , sensorTechnology: VariableValue[SensorTechnology.Symbol]
                    )(implicit logger:Logger) extends DOSensor(operationalReadiness, hardwareInformation, controlFunction, analogManufacturer, temperatureCompensationCoefficient, calibration, sensorTechnology)

  /**
   * Holds the generic calibration data next to the DO calibration state, the pending calibration
   * command and three further Double values.
   */
  case class Calibration(universalSensorCalibration: UniversalSensor.Calibration,
                         calState: VariableValue[DOCalibration.State.Symbol],
                         calCmd:       VariableValue[DOCalibration.Cmd.Symbol],
                         agitationPV:  VariableValue[Double],
                         xO2PV:        VariableValue[Double],
                         mixerFlowRate : VariableValue[Double]
                       )

  object Calibration {
    object Lenses {
      /**
       * Used by copy and withCapturedLastCalibrationValues to reach the nested universal
       * calibration.
       */
      val universalSensorCalibration: Lens[DOSensor.Calibration, UniversalSensor.Calibration] = GenLens[Calibration](_.universalSensorCalibration)
    }
  }

  /**
   * Default sensor with technology Unknown, so apply returns it with the control function out of
   * service; calibration starts Idle, with no command and zero readings.
   */
  def initial(implicit logger:Logger): DOSensor =  apply(operationalReadiness = InitialVariableValue(OperationalReadiness.Good),
    hardwareInformation = HardwareInformation( available = InitialVariableValue(Availability.Unknown),
      itemName = VariableValue("UniversalSensor2"),
      communicationInterface = InitialVariableValue(CommunicationInterface.Unknown),
      digitalManufacturerName = InitialVariableValue(""),
      communicationProtocol = InitialVariableValue(CommunicationProtocol.Unknown)),
    controlFunction = ControlFunction.initial,
    analogManufacturer = InitialVariableValue(Manufacturer.None),
    temperatureCompensationCoefficient = InitialVariableValue(0.0) ,
    calibration = Calibration( universalSensorCalibration = UniversalSensor.Calibration.initial,
      calState = VariableValue(DOCalibration.State.Idle),
      calCmd = VariableValue(Cmd.Nothing),
      agitationPV = InitialVariableValue(0.0),
      xO2PV = InitialVariableValue(0.0),
      mixerFlowRate = InitialVariableValue(0.0)
    ),
    sensorTechnology = InitialVariableValue(SensorTechnology.Unknown))

  // unsupported technologies fall back to Unknown
  private def toDOonlySensorTechnology(sensorTechnology: SensorTechnology.Symbol): SensorTechnology.Symbol =
    // Unknown is itself in the supported set, so it maps to itself.
    if (supportedDOSensorTechnologies.contains( sensorTechnology ) )
      sensorTechnology
    else
      SensorTechnology.Unknown

  /**
   * Returns the slope unit first and the offset unit second.
   */
  private def slopeAndOffsetEU(sensorTechnology: SensorTechnology.Symbol): (EngineeringUnit, EngineeringUnit) = sensorTechnology match {
    case SensorTechnology.DOAmperometric => (BpcEngineeringUnits.NanoAmperePerPercentDO, BpcEngineeringUnits.NanoAmpere)
    case SensorTechnology.DOOptical      => (EngineeringUnit.empty, EngineeringUnits.AngleUnit)
    case SensorTechnology.Unknown        => (EngineeringUnit.empty, EngineeringUnit.empty)
    case _ => throw new IllegalArgumentException( s"Unexpected DO sensor technology $sensorTechnology" )
  }

  def apply(operationalReadiness : VariableValue[OperationalReadiness.Symbol] // keep state of the sensor
            , hardwareInformation: HardwareInformation
            , controlFunction: ControlFunction
            , analogManufacturer: VariableValue[Manufacturer.Symbol]
            , temperatureCompensationCoefficient: VariableValue[Double]
            , calibration: Calibration
            , sensorTechnology : VariableValue[SensorTechnology.Symbol]
           )(implicit logger:Logger):DOSensor = {

    // Normalising first means both the out-of-service decision and the stored value use a
    // supported technology.
    val newSensorTech = toDOonlySensorTechnology( sensorTechnology.value )
    val newControlFunction = newSensorTech match {
      case SensorTechnology.Unknown => controlFunction.withOutOfService
      case _ => controlFunction
    }
    // Keeps the caller's VariableValue when its symbol is already supported; only a replaced
    // symbol is wrapped anew.
    val storedSensorTech = if (newSensorTech != sensorTechnology.value) VariableValue(newSensorTech) else sensorTechnology
    new Impl( operationalReadiness, hardwareInformation, newControlFunction, analogManufacturer,
      temperatureCompensationCoefficient, calibration, storedSensorTech)
  }

  object Lenses {
    val hardwareInformation = GenLens[DOSensor](_.hardwareInformation)
    val calibration: Lens[DOSensor, Calibration] = GenLens[DOSensor](_.calibration)
    val controlFunction = GenLens[DOSensor](_.controlFunction)
  }

  val supportedDOSensorTechnologies = Set(SensorTechnology.Unknown, SensorTechnology.DOAmperometric, SensorTechnology.DOOptical)
}
