/*
 * Defines fixed addresses into a unit's information model, so callers can read or write a
 * setpoint, value, command or state without building paths by hand. Each group starts from a root
 * made with toPath on one element, and the rest append elements with the / operator. The same
 * generic leaves (SP, PV, Inward, RecentlyUsed, Cmd, State) recur under many roots, so a leaf
 * element alone does not tell which function it belongs to. The vals are set up in declaration
 * order when the object is first used, and each derived path reads a base path declared above it.
 * unitPathsOf goes the other way: it cuts function paths back to the part before the functions
 * element and drops duplicates.
 */
package com.renvaro.controller.common.informationmodel.constants

import com.renvaro.controller.common.informationmodel.constants.unit.{UserManagementElements, ProgramElements, BookingElements, CentrifugeElements, ActuatorElements}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}

/**
 * Naming convention:
 * - use *Path for the path directly to this element (e.g. UnitBranch.CentrifugePath)
 */
object UnitBranch {
  /**
   * The three child paths append generic base elements (domain version, create and remove
   * commands) to the bookings root rather than booking-specific elements.
   */
  val BookingsPath = BookingElements.BookingsElement.toPath
  val BookingsDomainVersionPath = BookingsPath / BaseElements.DomainVersionElement
  val BookingsCmdCreatePath = BookingsPath / BaseElements.CmdCreateElement
  val BookingsCmdRemovePath = BookingsPath / BaseElements.CmdRemoveElement

  /**
   * Several later groups start from this val: the centrifuge sub-paths, every actuator path and
   * the rotor paths. In a Scala object a val read before its own line has run is still null, so it
   * must stay above them.
   */
  val CentrifugePath = FunctionElements.CentrifugeElement.toPath
  val CentrifugeSPPath = CentrifugePath / FunctionSubElements.SPElement
  /**
   * Inward paths put InwardElement between the root and the leaf: centrifuge / inward / SP, while
   * CentrifugeSPPath is centrifuge / SP. The temperature, agitation, CO2, O2, relative humidity
   * and actuator groups repeat this two-level pattern.
   */
  val CentrifugeInwardSPPath = CentrifugePath / FunctionSubElements.InwardElement / FunctionSubElements.SPElement
  val CentrifugePVPath = CentrifugePath / FunctionSubElements.PVElement
  val CentrifugeInwardPVPath = CentrifugePath / FunctionSubElements.InwardElement / FunctionSubElements.PVElement
  val CentrifugeSPsRecentlyUsedPath = CentrifugePath / FunctionSubElements.RecentlyUsedSPElement
  val CentrifugeCmdPath = CentrifugePath / FunctionSubElements.CmdElement
  val CentrifugeStatePath = CentrifugePath / FunctionSubElements.StateElement
  val CentrifugeSubStatePath = CentrifugePath / FunctionSubElements.SubStateElement
  /**
   * Unlike the generic leaves above, the operation mode comes from the centrifuge-specific element
   * set.
   */
  val CentrifugeOperationModePath = CentrifugePath / CentrifugeElements.OperationModeElement

  /**
   * The actuator hangs below the centrifuge rather than being its own root, so every actuator path
   * has CentrifugePath as its prefix and depends on it being set first.
   */
  val ActuatorPath = CentrifugePath / FunctionSubElements.ActuatorElement
  val ActuatorModePath = ActuatorPath / FunctionSubElements.ModeElement
  val ActuatorSPPath = ActuatorPath / FunctionSubElements.SPElement
  /**
   * Actuator counterpart of CentrifugeInwardSPPath, with the same actuator / inward / SP shape;
   * the name is used as it stands.
   */
  val ActuatorSPInWardPath = ActuatorPath / FunctionSubElements.InwardElement / FunctionSubElements.SPElement
  val ActuatorPVPath = ActuatorPath / FunctionSubElements.PVElement
  val ActuatorInwardPVPath = ActuatorPath / FunctionSubElements.InwardElement / FunctionSubElements.PVElement
  val ActuatorSPsRecentlyUsedPath = ActuatorPath / FunctionSubElements.RecentlyUsedSPElement
  /**
   * Ramp indices, increments and the ramp setpoint use actuator-specific elements, appended one
   * level below the actuator.
   */
  val ActuatorAccelerationRampIndexPath = ActuatorPath / ActuatorElements.AccelerationRampIndexElement
  val ActuatorBrakeRampIndexPath = ActuatorPath / ActuatorElements.BrakeRampIndexElement
  val ActuatorRampIncPath = ActuatorPath / ActuatorElements.RampIncElement
  val ActuatorRampDecPath = ActuatorPath / ActuatorElements.RampDecElement
  val ActuatorSPRampPath = ActuatorPath / ActuatorElements.SPRampElement

  /**
   * This root is built from an element in FunctionSubElements, not FunctionElements like the other
   * roots. The same timer element reappears nested under temperature and chamber light.
   */
  val TimerPath = FunctionSubElements.TimerFunctionElement.toPath
  val TimerSPPath = TimerPath / FunctionSubElements.SPElement
  val TimerPVPath = TimerPath / FunctionSubElements.PVElement
  val TimerSPsRecentlyUsedPath = TimerPath / FunctionSubElements.RecentlyUsedSPElement
  val TimerCmdPath = TimerPath / FunctionSubElements.CmdElement
  val TimerStatePath = TimerPath / FunctionSubElements.StateElement
  val TimerDisplayModePath = TimerPath / FunctionSubElements.DisplayModeElement
  val TimerTriggerPath = TimerPath / FunctionSubElements.TriggerElement

  /**
   * The rotor sits under the centrifuge, so the radius is two elements below CentrifugePath:
   * centrifuge / rotor / radius.
   */
  val RotorPath = CentrifugePath / CentrifugeElements.RotorElement
  val RotorRadiusPath = RotorPath / CentrifugeElements.RotorRadiusElement

  /**
   * The lid exposes only a command and a state, with no setpoint or value.
   */
  val LidPath = FunctionElements.LidElement.toPath
  val LidCmdPath = LidPath / FunctionSubElements.CmdElement
  val LidStatePath = LidPath / FunctionSubElements.StateElement

  val TemperaturePath = FunctionElements.TemperatureElement.toPath
  val TemperatureSPPath = TemperaturePath / FunctionSubElements.SPElement
  val TemperatureInwardSPPath = TemperaturePath / FunctionSubElements.InwardElement / FunctionSubElements.SPElement
  val TemperaturePVPath = TemperaturePath / FunctionSubElements.PVElement
  val TemperatureInwardPVPath = TemperaturePath / FunctionSubElements.InwardElement / FunctionSubElements.PVElement
  val TemperatureSPsRecentlyUsedPath = TemperaturePath / FunctionSubElements.RecentlyUsedSPElement
  val TemperatureCmdPath = TemperaturePath / FunctionSubElements.CmdElement
  val TemperatureStatePath = TemperaturePath / FunctionSubElements.StateElement
  /**
   * The four offset paths share the prefix temperature / offset. Enabled, SP and PV reuse generic
   * leaves, while Cal0 comes from the calibration element set.
   */
  val TemperatureOffsetEnabledPath = TemperaturePath / CalibrationElements.OffsetElement / FunctionSubElements.EnabledElement
  val TemperatureOffsetCal0Path = TemperaturePath / CalibrationElements.OffsetElement / CalibrationElements.Cal0Element
  val TemperatureOffsetSPPath = TemperaturePath / CalibrationElements.OffsetElement / FunctionSubElements.SPElement
  val TemperatureOffsetPVPath = TemperaturePath / CalibrationElements.OffsetElement / FunctionSubElements.PVElement
  /**
   * The eco timer is temperature / functions / timer. Because it contains the functions element,
   * unitPathsOf would cut TemperatureEcoTimerSPPath back to temperature, given that the elements
   * keep their order in canonical form.
   */
  val TemperatureEcoTimerPath = TemperaturePath / UnitElements.FunctionsElement / FunctionSubElements.TimerFunctionElement
  val TemperatureEcoTimerSPPath = TemperatureEcoTimerPath / FunctionSubElements.SPElement
  val TemperatureEcoTimerPVPath = TemperatureEcoTimerPath / FunctionSubElements.PVElement
  val TemperatureEcoTimerStatePath = TemperatureEcoTimerPath / FunctionSubElements.StateElement

  /**
   * Ambient temperature has only a value and a state, with no setpoint or command paths.
   */
  val AmbientTemperaturePath = FunctionElements.AmbientTemperatureElement.toPath
  val AmbientTemperaturePVPath = AmbientTemperaturePath / FunctionSubElements.PVElement
  val AmbientTemperatureStatePath = AmbientTemperaturePath / FunctionSubElements.StateElement

  val AgitationPath = FunctionElements.AgitationElement.toPath
  val AgitationSPPath = AgitationPath / FunctionSubElements.SPElement
  val AgitationInwardSPPath = AgitationPath / FunctionSubElements.InwardElement / FunctionSubElements.SPElement
  val AgitationPVPath = AgitationPath / FunctionSubElements.PVElement
  val AgitationInwardPVPath = AgitationPath / FunctionSubElements.InwardElement / FunctionSubElements.PVElement
  val AgitationSPsRecentlyUsedPath = AgitationPath / FunctionSubElements.RecentlyUsedSPElement
  val AgitationCmdPath = AgitationPath / FunctionSubElements.CmdElement
  /**
   * Agitation is the only group here that also has an inward command path next to its inward SP
   * and PV.
   */
  val AgitationInwardCmdPath = AgitationPath / FunctionSubElements.InwardElement / FunctionSubElements.CmdElement
  val AgitationStatePath = AgitationPath / FunctionSubElements.StateElement
  val AgitationSubStatePath = AgitationPath / FunctionSubElements.SubStateElement

  val DoorPath = FunctionElements.DoorElement.toPath
  val LockPath = FunctionElements.LockElement.toPath
  val DoorCmdPath = DoorPath / FunctionSubElements.CmdElement
  val DoorStatePath = DoorPath / FunctionSubElements.StateElement
  val LockCmdPath = LockPath / FunctionSubElements.CmdElement
  /**
   * The door alarm appends the alarm monitor element, which on its own is also the root of
   * AlarmPath further down.
   */
  val DoorAlarmPath = DoorPath / AlarmMonitorElements.AlarmMonitorElement

  val CO2ConcentrationPath = FunctionElements.CO2ConcentrationElement.toPath
  val CO2SPPath = CO2ConcentrationPath / FunctionSubElements.SPElement
  val CO2InwardSPPath = CO2ConcentrationPath / FunctionSubElements.InwardElement / FunctionSubElements.SPElement
  val CO2PVPath = CO2ConcentrationPath / FunctionSubElements.PVElement
  val CO2InwardPVPath = CO2ConcentrationPath / FunctionSubElements.InwardElement / FunctionSubElements.PVElement
  val CO2SPsRecentlyUsedPath = CO2ConcentrationPath / FunctionSubElements.RecentlyUsedSPElement
  val CO2CmdPath = CO2ConcentrationPath / FunctionSubElements.CmdElement
  val CO2StatePath = CO2ConcentrationPath / FunctionSubElements.StateElement

  val O2ConcentrationPath = FunctionElements.O2ConcentrationElement.toPath
  val O2SPPath = O2ConcentrationPath / FunctionSubElements.SPElement
  val O2InwardSPPath = O2ConcentrationPath / FunctionSubElements.InwardElement / FunctionSubElements.SPElement
  val O2PVPath = O2ConcentrationPath / FunctionSubElements.PVElement
  val O2InwardPVPath = O2ConcentrationPath / FunctionSubElements.InwardElement / FunctionSubElements.PVElement
  val O2SPsRecentlyUsedPath = O2ConcentrationPath / FunctionSubElements.RecentlyUsedSPElement
  val O2CmdPath = O2ConcentrationPath / FunctionSubElements.CmdElement
  val O2StatePath = O2ConcentrationPath / FunctionSubElements.StateElement

  val RelativeHumidityPath = FunctionElements.RelativeHumidityElement.toPath
  /**
   * The names in this group use the RH prefix, but the values derive from RelativeHumidityPath
   * like any other root.
   */
  val RHSPPath = RelativeHumidityPath / FunctionSubElements.SPElement
  val RHInwardSPPath = RelativeHumidityPath / FunctionSubElements.InwardElement / FunctionSubElements.SPElement
  val RHPVPath = RelativeHumidityPath / FunctionSubElements.PVElement
  val RHInwardPVPath = RelativeHumidityPath / FunctionSubElements.InwardElement / FunctionSubElements.PVElement
  val RHSPsRecentlyUsedPath = RelativeHumidityPath / FunctionSubElements.RecentlyUsedSPElement
  val RHCmdPath = RelativeHumidityPath / FunctionSubElements.CmdElement
  val RHStatePath = RelativeHumidityPath / FunctionSubElements.StateElement

  val ChamberLightPath = FunctionElements.ChamberLightElement.toPath
  val ChamberLightCmdPath = ChamberLightPath / FunctionSubElements.CmdElement
  val ChamberLightStatePath = ChamberLightPath / FunctionSubElements.StateElement
  val ChamberLightPVPath = ChamberLightPath / FunctionSubElements.PVElement
  val ChamberLightSPPath = ChamberLightPath / FunctionSubElements.SPElement
  /**
   * The delay is the setpoint of a timer nested in the light's own functions element: chamber
   * light / functions / timer / SP, four elements below the root.
   */
  val ChamberLightDelayPath = ChamberLightPath / UnitElements.FunctionsElement / FunctionSubElements.TimerFunctionElement / FunctionSubElements.SPElement

  val UVLightPath = FunctionElements.UVLightElement.toPath
  val UVLightCmdPath = UVLightPath / FunctionSubElements.CmdElement
  val UVLightStatePath = UVLightPath / FunctionSubElements.StateElement
  val UVLightSPPath = UVLightPath / FunctionSubElements.SPElement
  val UVLightPVPath = UVLightPath / FunctionSubElements.PVElement

  val PhotosyntheticLightPath = FunctionElements.PhotosyntheticLightElement.toPath
  val PhotosyntheticLightCmdPath = PhotosyntheticLightPath / FunctionSubElements.CmdElement
  /**
   * These names write Pv and Sp in lower case, unlike the other groups, so a search for PVPath
   * will miss them.
   */
  val PhotosyntheticLightPvPath = PhotosyntheticLightPath / FunctionSubElements.PVElement
  val PhotosyntheticLightSpPath = PhotosyntheticLightPath / FunctionSubElements.SPElement
  val PhotosyntheticLightStatePath = PhotosyntheticLightPath / FunctionSubElements.StateElement
  val PhotosyntheticLightEnabledPath = PhotosyntheticLightPath / FunctionSubElements.EnabledElement
  val PhotosyntheticLightRecentlyUsedPath = PhotosyntheticLightPath / FunctionSubElements.RecentlyUsedSPElement

  /**
   * Active program paths give the running program's id, name, step position and timings, plus its
   * repeat mode, each one level below this root.
   */
  val ActiveProgramPath = ProgramElements.ActiveProgramElement.toPath
  val ActiveProgramIdPath = ActiveProgramPath / ProgramElements.ProgramIdElement
  /**
   * The name leaf is the same base element that also forms the single-element NamePath below.
   */
  val ActiveProgramNamePath = ActiveProgramPath / BaseElements.NameElement
  val ActiveProgramStepIndexPath = ActiveProgramPath / ProgramElements.StepIndexElement
  val ActiveProgramTotalStepsPath = ActiveProgramPath / ProgramElements.TotalStepsElement
  val ActiveProgramStepRuntimePath = ActiveProgramPath / ProgramElements.StepRuntimeElement
  val ActiveProgramStepDurationPath = ActiveProgramPath / ProgramElements.StepDurationElement
  val ActiveProgramRuntimePath = ActiveProgramPath / ProgramElements.ProgramRuntimeElement
  val ActiveProgramDurationPath = ActiveProgramPath / ProgramElements.ProgramDurationElement
  val ActiveProgramRepeatModePath = ActiveProgramPath / ProgramElements.ProgramRepeatModeElement

  /**
   * Enabled reuses the generic sub-element, while quick login comes from the user management
   * element set.
   */
  val UserManagementPath = UserManagementElements.UserManagementElement.toPath
  val UserManagementEnabledPath = UserManagementPath / FunctionSubElements.EnabledElement
  val UserManagementQuickLoginEnabledPath = UserManagementPath / UserManagementElements.QuickLoginEnabledElement

  /**
   * These two paths are single-element roots, not nested under any function.
   */
  val ItemNamePath = BaseElements.ItemNameElement.toPath
  val NamePath = BaseElements.NameElement.toPath

  /**
   * The root is built from GeneralElementName. The key functions, key commands and the two
   * installed-function lists sit one level below it.
   */
  val UnitGeneralPath = BaseElements.GeneralElementName.toPath
  val InternalKeyFunctionsPath = UnitGeneralPath / UnitElements.InternalKeyFunctionsElement
  val KeyFunctionsPath = UnitGeneralPath / UnitElements.KeyFunctionsElement
  val InstalledFunctionsPath = UnitGeneralPath / UnitElements.InstalledFunctionsElement
  val UnsortedInstalledFunctionsPath = UnitGeneralPath / UnitElements.UnsortedInstalledFunctionsElement
  val KeyCmdsPath = UnitGeneralPath / UnitElements.KeyCmdsElement

  /**
   * The four limits are listed from lowest to highest (alarm low, warn low, warn high, alarm
   * high); delay and the two rate paths sit beside them under the same root.
   */
  val AlarmPath = AlarmMonitorElements.AlarmMonitorElement.toPath
  val AlarmEnabledPath = AlarmPath / FunctionSubElements.EnabledElement
  val AlarmStatePath = AlarmPath / FunctionSubElements.StateElement
  val AlarmModePath = AlarmPath / FunctionSubElements.ModeElement
  val AlarmDelayPath = AlarmPath / AlarmMonitorElements.DelayElement
  val AlarmRatePath = AlarmPath / AlarmMonitorElements.RateElement
  val AlarmDecreaseRatePath = AlarmPath / AlarmMonitorElements.DecreaseRateElement
  val AlarmLowPath = AlarmPath / AlarmMonitorElements.AlarmLowElement
  val WarnLowPath = AlarmPath / AlarmMonitorElements.WarnLowElement
  val WarnHighPath = AlarmPath / AlarmMonitorElements.WarnHighElement
  val AlarmHighPath = AlarmPath / AlarmMonitorElements.AlarmHighElement

  /** Cuts each function path before its functions element, giving the distinct unit paths. */
  def unitPathsOf(functions: Seq[CanonicalPath]): Seq[CanonicalPath] =
    // For each path, takeWhile keeps the elements before the first functions element. A path
    // without one is kept whole, and anything after a second one is dropped with the rest. The
    // kept elements are passed as varargs to a new Path and canonicalized, then distinct removes
    // repeats and keeps the first of each. Example: temperature / functions / timer / SP and
    // temperature / functions / timer / PV both reduce to temperature, giving one entry. An empty
    // input gives an empty result.
    functions.map(function => new Path(function.elements.takeWhile(_ != UnitElements.FunctionsElement): _*).canonicalized).distinct
}
