/*
 * Defines the fixed path vocabulary for one device realm: child-element names grouped by
 * subsystem, Modbus bus paths under the internal Modbus RTU element, and the serial port names for
 * those buses. Two maps translate in each direction between a serial port name and its canonical
 * bus path. The port names start with a directory read from configuration, so loading the object
 * needs that key to be present. Every symbol list the realm knows is gathered into one set. When
 * the object is initialized, that set is checked so that each list's last name segment is unique,
 * and the set is then indexed by that segment.
 */
package com.valsavel.bpc.realm

import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.events.Priority
import com.renvaro.controller.common.informationmodel.internalmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.realm.DeviceRealm
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists._
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.utils.collection.immutable._
import com.valsavel.bpc.constants.UpdateElements
import com.valsavel.bpc.symbollists
import com.valsavel.bpc.symbollists._

/**
 * All vals are evaluated when the object is first used, in declaration order, so the configuration
 * read and the symbol-list assertion further down run at that moment.
 */
object BpcDeviceRealm extends DeviceRealm {

  /**
   * Element name for the process type entry, kept apart from the device subsystems below.
   */
  object Process {
    val ProcessTypeElement = ChildReference("ProcessType")
  }

  /**
   * The realm is rooted at device number 1 under the devices element.
   */
  override val basePath = BaseElements.DevicesElement / BaseElements.numberedElement(1)

  /**
   * Root of every bus path in BusPath; it goes through resolvePath like the pending-updates path
   * further down.
   */
  val ModbusPath: Path = resolvePath(BaseElements.InternalElement / BaseElements.ModbusRtuElement)

  // Child names of ModbusPath, one for each bus; BusPath joins each one to ModbusPath.
  private [bpc] object BusName {
    val DM = ChildReference("DM")
    val LeftSNS = ChildReference("LeftSNS")
    val RightSNS = ChildReference("RightSNS")
    val LeftBAY = ChildReference("LeftBay")
    val RightBAY = ChildReference("RightBay")
    val LeftTMFC = ChildReference("LeftTMFC")
    val RightTMFC = ChildReference("RightTMFC")
    val LeftTSC = ChildReference("LeftTSC")
    val RightTSC = ChildReference("RightTSC")
  }

  // Canonicalized forms of ModbusPath / BusName, used as keys of SerialPortIdByBusPath and as
  // values of BusPathBySerialPortId.
  private [bpc] object BusPath {
    val DM: CanonicalPath = (ModbusPath / BusName.DM).canonicalized
    val LeftSNS: CanonicalPath = (ModbusPath / BusName.LeftSNS).canonicalized
    val RightSNS: CanonicalPath = (ModbusPath / BusName.RightSNS).canonicalized
    val LeftBAY: CanonicalPath = (ModbusPath / BusName.LeftBAY).canonicalized
    val RightBAY: CanonicalPath = (ModbusPath / BusName.RightBAY).canonicalized
    val LeftTMFC: CanonicalPath = (ModbusPath / BusName.LeftTMFC).canonicalized
    val RightTMFC: CanonicalPath = (ModbusPath / BusName.RightTMFC).canonicalized
    val LeftTSC: CanonicalPath = (ModbusPath / BusName.LeftTSC).canonicalized
    val RightTSC: CanonicalPath = (ModbusPath / BusName.RightTSC).canonicalized
  }

  // Serial device names: the configured directory, then "tty", the bus kind and, except for DM, a
  // side index. With a directory of "/dev/", LeftSNS becomes "/dev/ttySNS2" and RightSNS becomes
  // "/dev/ttySNS1".
  private [bpc] object SerialPort {
    // Left buses take suffix 2 and right buses suffix 1; swapping these would swap every left and
    // right port.
    private [this] val LeftBusIndex = 2
    private [this] val RightBusIndex = 1
    // Read once, when SerialPort is first touched, which happens while BusPathBySerialPortId is
    // built. A missing key makes ConfigFactory throw, and the whole object then fails to
    // initialize. No separator is inserted after this value, so the configured directory must end
    // with one.
    private [this] val dev = com.typesafe.config.ConfigFactory.load().getString("com.valsavel.bpc.modbus.serialPortDirectory")

    val DM = s"${dev}ttyDM"
    val LeftSNS = s"${dev}ttySNS$LeftBusIndex"
    val RightSNS = s"${dev}ttySNS$RightBusIndex"
    val LeftBAY = s"${dev}ttyBAY$LeftBusIndex"
    val RightBAY = s"${dev}ttyBAY$RightBusIndex"
    val LeftTMFC = s"${dev}ttyTMFC$LeftBusIndex"
    val RightTMFC = s"${dev}ttyTMFC$RightBusIndex"
    val LeftTSC = s"${dev}ttyTSC$LeftBusIndex"
    val RightTSC = s"${dev}ttyTSC$RightBusIndex"
  }

  /**
   * Finds the bus for a serial port name. It has nine entries, one per bus. If two port strings
   * were ever equal, the later pair would silently replace the earlier one.
   */
  val BusPathBySerialPortId: Map[String, CanonicalPath] = Map(
    SerialPort.DM -> BusPath.DM,
    SerialPort.LeftSNS -> BusPath.LeftSNS,
    SerialPort.RightSNS -> BusPath.RightSNS,
    SerialPort.LeftBAY -> BusPath.LeftBAY,
    SerialPort.RightBAY -> BusPath.RightBAY,
    SerialPort.LeftTMFC -> BusPath.LeftTMFC,
    SerialPort.RightTMFC -> BusPath.RightTMFC,
    SerialPort.LeftTSC -> BusPath.LeftTSC,
    SerialPort.RightTSC -> BusPath.RightTSC
  )

  /**
   * Exact inverse of BusPathBySerialPortId; when a bus is added or renamed, both maps have to be
   * changed together or a lookup in one direction will miss.
   */
  val SerialPortIdByBusPath: Map[CanonicalPath, String] = Map(
    BusPath.DM -> SerialPort.DM,
    BusPath.LeftSNS -> SerialPort.LeftSNS,
    BusPath.RightSNS -> SerialPort.RightSNS,
    BusPath.LeftBAY -> SerialPort.LeftBAY,
    BusPath.RightBAY -> SerialPort.RightBAY,
    BusPath.LeftTMFC -> SerialPort.LeftTMFC,
    BusPath.RightTMFC -> SerialPort.RightTMFC,
    BusPath.LeftTSC -> SerialPort.LeftTSC,
    BusPath.RightTSC -> SerialPort.RightTSC
  )

  // Element names for stirrer and motor paths; the four motor model names also make up the motors
  // set.
  private [bpc] object Stirrer {
    val TeknicM2341YElement = ChildReference("TeknicM2341Y")
    val MaxonRE30Element = ChildReference("MaxonRE30")
    val MaxonRE40Element = ChildReference("MaxonRE40")
    val FHB3268Element = ChildReference("FHB3268")
    val StirrerElement = ChildReference("Stirrer")
    val MotorElement = ChildReference("Motor")
    val MotorTypeElement = ChildReference("MotorType")
    val TypeElement = ChildReference("Type")
    val DirectionSPElement = ChildReference("DirectionSP")
    val DirectionPVElement = ChildReference("DirectionPV")
    val DirSPElement = ChildReference("DirSP")
    val DirPVElement = ChildReference("DirPV")
    val NPVElement = ChildReference("NPV")
    val NSPElement = ChildReference("NSP")

    // A def, so each call builds a new set; isStirrerMotor calls it once per loop step.
    def motors = Set[PathElement](TeknicM2341YElement, MaxonRE30Element, MaxonRE40Element, FHB3268Element)
    // true if any element of the path names a stirrer motor
    def isStirrerMotor(path: Path): Boolean = {
      // The loop drops elements from the end until the last one is a motor name or nothing is
      // left. For Stirrer/MaxonRE30/NPV, NPV is dropped and MaxonRE30 stops the loop, so the
      // result is true. An empty path, or one without a motor name, ends empty and gives false.
      var rest = path
      while (!rest.isEmpty && !motors.contains(rest.last)) {
        rest = rest.init
      }
      !rest.isEmpty
    }

  }

  // Element names for the exhaust gas cooler: its condenser, the deice command and duration, and
  // the strength setpoint and process value.
  private [bpc] object EGC { //Exhaust Gas Cooler
    val EGCElement = ChildReference("EGC")
    val CondenserElement = ChildReference("Condenser")
    val DeiceCommandElement = ChildReference("CmdDeice")
    val DurationElement = ChildReference("Duration")
    val DeiceDurationElement = ChildReference("DeiceDuration")

    val PVStrengthElement = ChildReference("PVStrength")
    val SPStrengthElement = ChildReference("SPStrength")
    val ElectricElement = ChildReference("Electric") //stored values
    val LiquidElement = ChildReference("Liquid")

  }

  // Names used to build function-block paths: PID and cascade blocks, their inputs, outputs and
  // tuning parameters, runtime memory such as the integral part and last error, and hardware
  // ranges.
  private [bpc] object FBS {
    val FunctionBlockElement = ChildReference("FunctionBlock")
    val FunctionBlocksElement = ChildReference("FunctionBlocks")
    val PIDElement = ChildReference("PID")
    val CalibrationStateElement = ChildReference("CalibrationState")
    val IsCalibratingElement = ChildReference("IsCalibrating")
    val CascadeElement = ChildReference("Cascade")
    val Cascade2Element = ChildReference("Cascade2")
    val Cascade3Element = ChildReference("Cascade3")

    val InputsElement = ChildReference("Inputs")
    val OutputsElement = ChildReference("Outputs")
    val ParamsElement = ChildReference("Parameters")
    val KpElement = ChildReference("Kp")
    val KiElement = ChildReference("Ki")
    val KdElement = ChildReference("Kd")
    val DeadbandEnabledElement = ChildReference("DeadbandEnabled")
    val PositiveDeadbandElement = ChildReference("PositiveDeadband")
    val NegativeDeadbandElement = ChildReference("NegativeDeadband")
    val AutoresetEnabledElement = ChildReference(("AutoresetEnabled"))

    val MemoryElement = ChildReference("Memory")
    val RuntimeNanos = ChildReference("RuntimeNanos")
    val LastErrorElement = ChildReference("LastError")
    val IntegralPartElement = ChildReference("IntegralPart")
    val ControlValueElement = ChildReference("ControlValue")
    val SensorElement = ChildReference("Sensor")
    val SensorsElement = ChildReference("Sensors")
    val Sensor1Element = ChildReference("Sensor1")
    val Sensor2Element = ChildReference("Sensor2")
    val ActuatorValue1Element = ChildReference("ActuatorValue1")
    val ActuatorValue2Element = ChildReference("ActuatorValue2")
    val ActuatorValue3Element = ChildReference("ActuatorValue3")
    val X1Element = ChildReference("X1")
    val X2Element = ChildReference("X2")
    val Y1Element = ChildReference("Y1")
    val Y2Element = ChildReference("Y2")
    val MinX = ChildReference("MinX")
    val MaxX = ChildReference("MaxX")
    val PausedElement = ChildReference("Paused")

    val HardwareElement = ChildReference("Hardware")
    val CondenserTypeElement = ChildReference("CondenserType")
    val SPRangeElement = ChildReference("SPRange")
    val SPMinElement = ChildReference("SPMin")
    val SPMaxElement = ChildReference("SPMax")
    val MinElement =  ChildReference("Min")
    val MaxElement = ChildReference("Max")
    val VesselVariantElement = ChildReference("VesselVariant")
    val ActuatorClassElement = ChildReference("ActuatorClass")

    val PumpCalibrationAndPrimingStateElement = ChildReference("PumpCalibrationAndPrimingState")
  }

  // Channel, threshold and hysteresis names for the SNS buses.
  private [bpc] object SNS {
    val Channel1Element = ChildReference("Channel1")
    val Channel2Element = ChildReference("Channel2")
    val Channel3Element = ChildReference("Channel3")
    val ThresholdElement = ChildReference("Thresh")
    val HysteresisElement = ChildReference("Hyst")
  }

  // Element names for dissolved-oxygen sensor entries.
  private [bpc] object DO {
    val DOElement = ChildReference("DO")
    val DOSensorElement = ChildReference("DOSensor")
    val DOAmperometricElement = ChildReference("DO_Amperometric")
    val DOAmperometricExtensionElement = ChildReference("DO_AmperometricExtension")
  }

  // Each gas is tied to a numbered controller: N2 is MFC1, Air is MFC2, O2 is MFC3 and CO2 is
  // MFC4. Changing a number here moves that gas to another controller.
  private [bpc] object MFC {
    val OverlayElement = ChildReference("Overlay")
    val SubmerseElement = ChildReference("Submerse")
    val O2Element = ChildReference("MFC3")
    val CO2Element = ChildReference("MFC4")
    val N2Element = ChildReference("MFC1")
    val AirElement = ChildReference("MFC2")
    val MixerElement = ChildReference("Mixer")
    val O2ConcentrationElement = ChildReference("XO2")
    val FlowElement = ChildReference("Flow")
  }

  // Names for pH sensor variants and for the acid, base and CO2 actuators that act on pH.
  private [bpc] object PH {
    val PHElement = ChildReference("PH")
    val PotentiometricElement = ChildReference("pH_Potentiometric")
    val PotentiometricExtensionElement = ChildReference("pH_PotentiometricExtension")
    val AmperometricElement = ChildReference("pH_Amperometric")
    val PHSensorElement = ChildReference("PHSensor")

    val AcidPumpElement = ChildReference("AcidPump")
    val BasePumpElement = ChildReference("BasePump")
    val CO2Element = ChildReference("CO2")
  }

  // SC, TC and TM are numbered elements 1, 2 and 3, not named children, so they appear in paths as
  // numbers.
  private [bpc] object TSC {
    val SCElement = BaseElements.numberedElement(1)
    val TCElement = BaseElements.numberedElement(2)
    val TMElement = BaseElements.numberedElement(3)

    val TemperatureControlElement = ChildReference("TemperatureControl")

    val HeaterElement = ChildReference("Heater")
    val CoolerElement = ChildReference("Cooler")

    val ActuatorControlElement = ChildReference("ActuatorControl")
    val CmdOverTempShutDownResetElement = ChildReference("CmdOverTempShutDownReset")

  }

  // Pump names on the bay buses, with short setpoint and process-value names: flow (FSP, FPV),
  // rotation (NSP) and volume (VSP, VPVTot).
  private [bpc] object Bay {
    val Pump1Element = ChildReference("Pump1")
    val Pump2Element = ChildReference("Pump2")

    val FlowSPElement = ChildReference("FSP")
    val FlowSPMinElement = ChildReference("FSPMin")
    val FlowSPMaxElement = ChildReference("FSPMax")

    val FlowPVElement = ChildReference("FPV")

    val RotationalSPMinElement = ChildReference("NMin")
    val RotationalSPMaxElement = ChildReference("NMax")
    val RotationalSPElement = ChildReference("NSP")

    val VolumeSPElement = ChildReference("VSP")
    val VolumePVTotalElement = ChildReference("VPVTot")
  }

  // Names for tempering wells, their lower and upper range and band limit, and the actuator-class
  // entries for heating and cooling.
  private [bpc] object Temperature {
    val TemperingWellElement = ChildReference("TemperingWell")
    val TemperingWellsElement = ChildReference("TemperingWells")
    val LowerRangeElement =  ChildReference("LowerRange")
    val UpperRangeElement =  ChildReference("UpperRange")
    val OutletElement = ChildReference("Outlet")
    val BandLimitElement = ChildReference("BandLimit")

    val HeatingTemperingActuatorClassElement = ChildReference("HeatingTemperingActuatorClass")
    val CoolerTemperingActuatorClassElement = ChildReference("CoolerTemperingActuatorClass")
  }

  private [bpc] object LVL {
    val Sensor1Element = ChildReference("Sensor1")
    val Sensor2Element = ChildReference("Sensor2")
  }

  private [bpc] object Pump {
    val PumpElement = ChildReference("Pump")
  }

  private [bpc] object Antifoam {
    val AntifoamElement = ChildReference("Antifoam")
    val AntifoamStateElement = ChildReference("AntifoamState")
    val RefractoryPeriodElement = ChildReference("RefractoryPeriod")
    val DelayElement = ChildReference("Delay")
    val ThresholdElement = ChildReference("Threshold")
    val LastActedElement = ChildReference("LastActed")
  }

  private [bpc] object Feed {
    val FeedElement = ChildReference("Feed")
    val Feed1Element = ChildReference("Feed1")
    val Feed2Element = ChildReference("Feed2")
  }

  private [bpc] object Agitation {
    val AgitationElement = ChildReference("Agitation")
  }

  /**
   * Only the root is resolved; the two aggregate paths are built by appending to the already
   * resolved path.
   */
  val PendingUpdatesPath: Path = resolvePath(UpdateElements.PendingUpdatesElement)
  val AggregateStatePath: Path = PendingUpdatesPath / UpdateElements.AggregateStateElement
  val AggregateProgressPath: Path = PendingUpdatesPath / UpdateElements.AggregateProgressElement

  // Every symbol list the realm can look up by its short name. As this is a Set, an entry listed
  // twice counts once; the assertion below still needs each last name segment to be unique.
  private [bpc] val listOfSymbolLists = Set[SymbolList](
    symbollists.ActuatorTempFlag,
    symbollists.ActuatorType,
    symbollists.TemperingActuatorType,
    com.renvaro.controller.common.informationmodel.symbollists.Alarm.Mode,
    com.renvaro.controller.common.informationmodel.symbollists.Alarm.State,
    symbollists.AnalogInputMode,
    symbollists.AnalogOutputMode,
    symbollists.AntifoamState,
    Availability,
    symbollists.Beep,
    symbollists.BigTubeID,
    symbollists.PHBufferSolutionStandards,
    Cal.Cmd,
    Cal.State,
    symbollists.CalError,
    symbollists.CalSubState,
    Cmd,
    symbollists.CommunicationInterface,
    symbollists.CommunicationProtocol,
    ComState,
    symbollists.CondenserType,
    symbollists.Constellation,
    symbollists.CtrlState,
    symbollists.Direction,
    symbollists.DispenseMode,
    symbollists.DOCalibration.Cmd,
    symbollists.DOCalibration.State,
    symbollists.DOSensorManufacturer,
    symbollists.EGCState,
    symbollists.LevelSimulatorCmd,
    symbollists.LevelSimulatorWaveForm,
    Lid.State,
    MaintenanceState,
    symbollists.Material,
    symbollists.MfcFlowRange,
    symbollists.MfcGasType,
    symbollists.MfcMixer,
    symbollists.MfcSimulatorCmd,
    symbollists.MfcSwVlv,
    MinimumTemperatureReference,
    Mode,
    symbollists.MotorType,
    symbollists.PHCalibration.Cmd,
    symbollists.PHCalibration.State,
    symbollists.ProcessState,
    symbollists.ProcessType,
    symbollists.PSoCCmd,
    symbollists.PSUCmd,
    symbollists.PumpSymbollists.State,
    symbollists.PumpSymbollists.Cmd,
    symbollists.PumpState,
    symbollists.PumpType,
    Quality,
    symbollists.SensorSimulatorCmd,
    symbollists.SensorSimulatorWaveForm,
    symbollists.SensorConnection,
    symbollists.SensorTechnology,
    symbollists.SensorType,
    symbollists.SmallTubeID,
    State,
    SupplyState,
    symbollists.TemperatureActuatorType,
    symbollists.TemperingActuatorClass,
    symbollists.TemperatureActuatorStateHeuristic,
    symbollists.TemplateType
  )

  // Splits on a regex-escaped dot and keeps the last piece, so "a.b.State" gives "State"; a name
  // with no dot is returned whole.
  private [bpc] def getKeyName(symbolList: SymbolList): String = symbolList.uniqueName.split("\\.").last

  // Runs when the object is initialized. If two lists share a key name, it throws an
  // AssertionError naming each clashing key with the sorted unique names that share it, for
  // example "State : x.State, y.State". The message is a by-name argument and is built only when
  // the check fails.
  assert(listOfSymbolLists.toSeq.isDistinctBy(getKeyName),
    "All symbol lists must have distinct suffixes of their unique name. Offender(s): " +
      ( listOfSymbolLists groupBy getKeyName collect { case (name, sls) if sls.size > 1 => s"$name : ${sls.toSeq.sortBy(_.uniqueName) mkString ", "}" } mkString "; " )
  )

  // Keyed by getKeyName; the assertion above means no entry is lost in toMap. "EventPriority" is
  // added afterwards for the Priority list, so it would replace any list whose key name were also
  // "EventPriority".
  private [bpc] val symbolListByInternalName: Map[String, SymbolList] = {
    val withSimpleNames = listOfSymbolLists.map(symbolList => getKeyName(symbolList) -> symbolList).toMap
    withSimpleNames + ("EventPriority" -> Priority)
  }

}
