/*
 * Builds an event creator that reports when the deadband-enabled or autoreset-enabled switch under
 * the PID params element is flipped. Each of four mappers pairs one switch path with two boolean
 * values (false then true for the turned-on events, true then false for the turned-off ones) and a
 * BpcEvents message. pidOnOff hands all four to SwitchingEvents.eventCreator, typed for boolean
 * values.
 */
package com.valsavel.bpc.fbs.puzzlepieces.events

import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.AbsolutePath
import com.renvaro.controller.common.informationmodel.imaccess.events.SwitchingEvents.EventMapper
import com.renvaro.controller.common.informationmodel.imaccess.events.{EventCreator, SwitchingEvents}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.valsavel.bpc.BpcEvents
import com.valsavel.bpc.fbs.puzzlepieces.events.PidChanged.paramsElementPath
import com.valsavel.bpc.realm.BpcDeviceRealm.FBS._

object BpcSwitchingEvents {
  /**
   * Built on PidChanged.paramsElementPath, so moving that path also moves both switches watched
   * here.
   */
  private val deadbandPath = (paramsElementPath / DeadbandEnabledElement).canonicalized
  private val autoresetPath = (paramsElementPath / AutoresetEnabledElement).canonicalized

  private val pidDeadbandTurnedOn = new EventMapper(deadbandPath, false, true , BpcEvents.pidDeadbandTurnedOn)
  private val pidDeadbandTurnedOff = new EventMapper(deadbandPath, true, false, BpcEvents.pidDeadbandTurnedOff)
  private val pidAutoresetTurnedOn = new EventMapper(autoresetPath,false, true, BpcEvents.pidAutoResetTurnedOn)
  private val pidAutoresetTurnedOff = new EventMapper(autoresetPath, true, false, BpcEvents.pidAutoResetTurnedOff)

  /**
   * ownPath and processPath pass through unchanged; the mapper list is fixed, so every creator
   * watches the same two switches.
   */
  def pidOnOff[StateData](ownPath: AbsolutePath, processPath: CanonicalPath): EventCreator[StateData] = {
    SwitchingEvents.eventCreator(
      Seq(pidDeadbandTurnedOn, pidDeadbandTurnedOff, pidAutoresetTurnedOn, pidAutoresetTurnedOff),
      ownPath, processPath)(ValueType.BooleanValueType)
  }
}
