/*
 * Tracks an actuator's over-temperature situation as an immutable value and derives a state
 * heuristic and a reset command from it. Callers feed in three inputs through the with* methods,
 * each returning a new ActuatorControl: whether over-temperature shutdown is active, the
 * temperature flag and the sensor connection. When every input has good quality and the incoming
 * value differs from the stored one, calculateActuatorStateHeuristic looks up the current
 * heuristic's table in NextState. It applies that table to the input triple to get the next
 * command and heuristic. Otherwise only the new input is stored, and the command and heuristic
 * stay as they were.
 */
package com.valsavel.bpc.hal.components.mainboard.partition.tctm

import com.renvaro.controller.common.informationmodel.auth.SystemSubjectId
import com.renvaro.controller.common.informationmodel.symbollists._
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.common.informationmodel.symbollists.Quality._
import com.valsavel.bpc.symbollists.{ActuatorTempFlag, TemperatureActuatorStateHeuristic, SensorConnection}

object ActuatorControl {
  /**
   * Starting point before any input arrives: the command is Nothing, and the four other variables
   * are created with no value, each tagged with the default system subject.
   */
  def initial =
    new ActuatorControl(
      VariableValue(Cmd.Nothing)(Cmd.ValueType, SystemSubjectId.defaultImplicit),
      VariableValue[Boolean]()(ValueType.BooleanValueType, SystemSubjectId.defaultImplicit),
      VariableValue[ActuatorTempFlag.Symbol]()(ActuatorTempFlag.ValueType, SystemSubjectId.defaultImplicit),
      VariableValue[SensorConnection.Symbol]()(SensorConnection.ValueType, SystemSubjectId.defaultImplicit),
      VariableValue[TemperatureActuatorStateHeuristic.Symbol]()(TemperatureActuatorStateHeuristic.ValueType, SystemSubjectId.defaultImplicit)
    )

  /**
   * Maps the input triple (shutdown active, temperature flag, sensor connection) to the pair
   * (reset command, next heuristic). Because it is partial, each state lists only the triples it
   * handles and leaves the rest to a fallback.
   */
  private[this] type StateHeuristicTransition = PartialFunction[(Boolean, ActuatorTempFlag.Symbol, SensorConnection.Symbol), (Cmd.Symbol, TemperatureActuatorStateHeuristic.Symbol)]

  /**
   * True when every given variable reports good quality, and true for an empty set. The with*
   * methods use it as the gate that decides whether a change triggers a recalculation.
   */
  private def allGood(varValues: Set[VariableValue[_]]): Boolean = varValues.forall(_.quality.isGood)

  /**
   * Builds the result from the three inputs passed in, not the ones stored in control; only the
   * current heuristic is read from control. The command and heuristic are always replaced, so an
   * earlier Start becomes Nothing on the next recalculation unless the table issues Start again.
   */
  private def calculateActuatorStateHeuristic(control: ActuatorControl, isOverTempShutDownActive: VariableValue[Boolean], overTempFlag: VariableValue[ActuatorTempFlag.Symbol], actuatorSensorConnected: VariableValue[SensorConnection.Symbol]): ActuatorControl = {
    import TemperatureActuatorStateHeuristic._

    val state = control.actuatorStateHeuristic.value

    // compose the pipeline to determine the next state from the possible state transition functions
    val stateTransition: StateHeuristicTransition = state match  {
      // Each heuristic has its own table; a heuristic symbol not listed in these cases would make
      // the match throw a MatchError.
      case Unknown                                 => NextState.fromUnknown
      case Connected                               => NextState.fromConnected
      case SensorDisconnected                      => NextState.fromSensorDisconnected
      case SensorDisconnectedAndOvertempShutDown   => NextState.fromSensorDisconnectedAndOvertempShutDown
      case SensorConnectedAfterOvertempShutDown    => NextState.fromSensorConnectedAfterOvertempShutDown
      case NoOverTempAfterSensorConnected          => NextState.fromNoOverTempAfterSensorConnected
      case OverTemperature                         => NextState.fromOverTemperature
      case OvertempShutdown                        => NextState.fromOverTempShutdown
      case OvertempShutdownResolvable              => NextState.fromOverTempShutdownResolvable
    }

    // The current state's table is tried first, and NextState.unknown catches every triple it does
    // not cover, resetting to Unknown with command Nothing. Example: from Connected, the triple
    // (true, NoOverTemp, Disconnected) matches no case, so the result is (Nothing, Unknown).
    val (cmd, heuristic) = stateTransition orElse NextState.unknown(state) apply (isOverTempShutDownActive.value, overTempFlag.value, actuatorSensorConnected.value)

    new ActuatorControl(
      VariableValue(cmd)(Cmd.ValueType, SystemSubjectId.defaultImplicit),
      isOverTempShutDownActive,
      overTempFlag,
      actuatorSensorConnected,
      VariableValue(heuristic)(TemperatureActuatorStateHeuristic.ValueType, SystemSubjectId.defaultImplicit)
    )
  }

  /**
   * Holds one transition table per heuristic. Here Nothing is the Cmd.Nothing value, not the Scala
   * type. The heuristic's Connected and Unknown are renamed ConnectedState and UnknownState so
   * they do not clash with the sensor's Connected.
   */
  private[this] object NextState {
    import ActuatorTempFlag._
    import SensorConnection._
    import TemperatureActuatorStateHeuristic.{Connected => ConnectedState, Unknown => UnknownState, _}
    import Cmd.{Nothing, Start}

    // fallback for any input not covered by the current state's transitions
    def unknown(currentState: TemperatureActuatorStateHeuristic.Symbol): StateHeuristicTransition = {
      // Matches any triple, so composing it with orElse makes the whole transition total.
      case (_, _, _)                            => (Nothing, UnknownState)
    }

    /**
     * Start is issued only for (true, NoOverTemp, Connected), which enters
     * NoOverTempAfterSensorConnected. An OutOfRange sensor with shutdown inactive leads to
     * OverTemperature whatever the flag. Unlisted triples such as (true, NoOverTemp, Disconnected)
     * stay Unknown through the fallback.
     */
    def fromUnknown: StateHeuristicTransition = {
      case (false, NoOverTemp, Disconnected)    => (Nothing, SensorDisconnected)
      case (false, OverTemp, Connected)         => (Nothing, OverTemperature)
      case (false, OverTemp, Disconnected)      => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (false, NoOverTemp, Connected)       => (Nothing, ConnectedState)
      case (true, OverTemp, Connected)          => (Nothing, OvertempShutdown)
      case (true, OverTemp, Disconnected)       => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (true, NoOverTemp, Connected)        => (Start, NoOverTempAfterSensorConnected)
      case (false, _, OutOfRange)               => (Nothing, OverTemperature)
      case (true, OverTemp, OutOfRange)         => (Nothing, OvertempShutdown)
    }

    /**
     * No triple issues Start from Connected: shutdown active with NoOverTemp and a connected
     * sensor goes to OvertempShutdown. OutOfRange with shutdown inactive goes to OverTemperature
     * for either flag.
     */
    def fromConnected: StateHeuristicTransition = {
      case (false, NoOverTemp, Disconnected)    => (Nothing, SensorDisconnected)
      case (false, NoOverTemp, OutOfRange)      => (Nothing, OverTemperature)
      case (false, OverTemp, OutOfRange)        => (Nothing, OverTemperature)
      case (false, OverTemp, Connected)         => (Nothing, OverTemperature)
      case (false, OverTemp, Disconnected)      => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (true, OverTemp, Disconnected)       => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (true, OverTemp, Connected)          => (Nothing, OvertempShutdown)
      case (true, OverTemp, OutOfRange)         => (Nothing, OvertempShutdown)
      case (false, NoOverTemp, Connected)       => (Nothing, ConnectedState)
      case (true, NoOverTemp, Connected)        => (Nothing, OvertempShutdown)
    }

    /**
     * Reconnection picks the target: (true, NoOverTemp, Connected) issues Start and enters
     * NoOverTempAfterSensorConnected. A still-disconnected sensor with OverTemp goes to
     * SensorDisconnectedAndOvertempShutDown whether or not shutdown is active.
     */
    def fromSensorDisconnected: StateHeuristicTransition = {
      case (true, OverTemp, Disconnected)       => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (false, OverTemp, Disconnected)      => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (false, NoOverTemp, Connected)       => (Nothing, ConnectedState)
      case (false, OverTemp, Connected)         => (Nothing, OverTemperature)
      case (true, OverTemp, OutOfRange)         => (Nothing, OvertempShutdown)
      case (true, OverTemp, Connected)          => (Nothing, OvertempShutdown)
      case (true, NoOverTemp, Connected)        => (Start, NoOverTempAfterSensorConnected)
      case (false, NoOverTemp, Disconnected)    => (Nothing, SensorDisconnected)
    }

    /**
     * While shutdown is active with OverTemp, a reconnected sensor moves to
     * SensorConnectedAfterOvertempShutDown and a disconnected one stays here. Once the flag clears
     * with the sensor connected, Start is issued.
     */
    def fromSensorDisconnectedAndOvertempShutDown: StateHeuristicTransition = {
      case (true, OverTemp, Connected)          => (Nothing, SensorConnectedAfterOvertempShutDown)
      case (true, OverTemp, Disconnected)       => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (true, OverTemp, OutOfRange)         => (Nothing, OvertempShutdown)
      case (true, NoOverTemp, Connected)        => (Start, NoOverTempAfterSensorConnected)
      case (true, NoOverTemp, Disconnected)     => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (false, OverTemp, Connected)         => (Nothing, OverTemperature)
      case (false, NoOverTemp, Connected)       => (Nothing, ConnectedState)
      case (false, NoOverTemp, Disconnected)    => (Nothing, SensorDisconnected)
    }

    /**
     * Stays here while shutdown and OverTemp persist on a connected sensor. Clearing the flag
     * while shutdown is still active and the sensor is connected issues Start.
     */
    def fromSensorConnectedAfterOvertempShutDown: StateHeuristicTransition = {
      case (true, NoOverTemp, Connected)        => (Start, NoOverTempAfterSensorConnected)
      case (true, NoOverTemp, Disconnected)     => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (true, OverTemp, Disconnected)       => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (true, OverTemp, OutOfRange)         => (Nothing, OvertempShutdown)
      case (false, NoOverTemp, Disconnected)    => (Nothing, SensorDisconnected)
      case (false, NoOverTemp, Connected)       => (Nothing, ConnectedState)
      case (false, OverTemp, Connected)         => (Nothing, OverTemperature)
      case (true, OverTemp, Connected)          => (Nothing, SensorConnectedAfterOvertempShutDown)
    }

    /**
     * Other states enter this one only together with Start, while staying on (true, NoOverTemp,
     * Connected) yields Nothing. Clearing shutdown with a connected sensor settles on
     * ConnectedState.
     */
    def fromNoOverTempAfterSensorConnected: StateHeuristicTransition = {
      case (false, NoOverTemp, Connected)       => (Nothing, ConnectedState)
      case (false, NoOverTemp, Disconnected)    => (Nothing, SensorDisconnected)
      case (true, OverTemp, Disconnected)       => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (true, OverTemp, OutOfRange)         => (Nothing, OvertempShutdown)
      case (false, OverTemp, Connected)         => (Nothing, OverTemperature)
      case (true, OverTemp, Connected)          => (Nothing, OvertempShutdown)
      case (true, NoOverTemp, Connected)        => (Nothing, NoOverTempAfterSensorConnected)
    }

    /**
     * Case order matters: (true, OverTemp, Disconnected) comes before the (true, _, _) catch-all,
     * so it leads to SensorDisconnectedAndOvertempShutDown. Every other triple with shutdown
     * active leads to OvertempShutdown, and (false, OverTemp, Disconnected) goes to
     * SensorDisconnected.
     */
    def fromOverTemperature: StateHeuristicTransition = {
      case (false, NoOverTemp, Disconnected)    => (Nothing, SensorDisconnected)
      case (false, NoOverTemp, Connected)       => (Nothing, ConnectedState)
      case (true, OverTemp, Disconnected)       => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (false, OverTemp, Disconnected)      => (Nothing, SensorDisconnected)
      case (true, _, _)                         => (Nothing, OvertempShutdown)
      case (false, OverTemp, OutOfRange)        => (Nothing, OverTemperature)
      case (false, NoOverTemp, OutOfRange)      => (Nothing, OverTemperature)
      case (false, OverTemp, Connected)         => (Nothing, OverTemperature)
    }

    /**
     * Two specific cases come before the catch-all: OverTemp with a disconnected sensor moves to
     * SensorDisconnectedAndOvertempShutDown, and NoOverTemp with a connected sensor moves to
     * OvertempShutdownResolvable. Any other triple with shutdown active stays here, and no Start
     * is issued from this state.
     */
    def fromOverTempShutdown: StateHeuristicTransition = {
      case (true, OverTemp, Disconnected)       => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (false, NoOverTemp, Disconnected)    => (Nothing, SensorDisconnected)
      case (false, OverTemp, Connected)         => (Nothing, OverTemperature)
      case (true, NoOverTemp, Connected)        => (Nothing, OvertempShutdownResolvable)
      case (true, _, _)                         => (Nothing, OvertempShutdown)
    }

    /**
     * (false, _, Disconnected) covers both flags. (true, OverTemp, Connected) is not listed, so it
     * falls through to Unknown.
     */
    def fromOverTempShutdownResolvable: StateHeuristicTransition = {
      case (false, NoOverTemp, Connected)       => (Nothing, ConnectedState)
      case (true, OverTemp, Disconnected)       => (Nothing, SensorDisconnectedAndOvertempShutDown)
      case (false, _, Disconnected)             => (Nothing, SensorDisconnected)
      case (false, OverTemp, Connected)         => (Nothing, OverTemperature)
      case (true, NoOverTemp, Connected)        => (Nothing, OvertempShutdownResolvable)
    }

  }
}

import ActuatorControl._

/**
 * Immutable snapshot of inputs and derived outputs. Within this file, overTempResetCmd and
 * actuatorStateHeuristic are set only by initial and calculateActuatorStateHeuristic, while each
 * with* method changes exactly one input.
 */
case class ActuatorControl(
                                 overTempResetCmd: VariableValue[Cmd.Symbol],
                                 isOverTempShutDownActive: VariableValue[Boolean],
                                 overTempFlag: VariableValue[ActuatorTempFlag.Symbol],
                                 actuatorSensorConnected: VariableValue[SensorConnection.Symbol],
                                 actuatorStateHeuristic: VariableValue[TemperatureActuatorStateHeuristic.Symbol])
{
  /**
   * The parameter shadows the field, so the quality set holds the incoming value and
   * this.isOverTempShutDownActive is the stored one. Re-sending an equal value leaves command and
   * heuristic untouched. A bad-quality value is still stored, and the heuristic catches up at the
   * next qualifying change.
   */
  def withIsOverTempActive(isOverTempShutDownActive: VariableValue[Boolean]) = {
    val allIsGood = allGood(Set(isOverTempShutDownActive, overTempFlag, actuatorSensorConnected))

    if (allIsGood && isOverTempShutDownActive != this.isOverTempShutDownActive) {
      calculateActuatorStateHeuristic(this, isOverTempShutDownActive, this.overTempFlag, this.actuatorSensorConnected)
    }
    else {
      this.copy(isOverTempShutDownActive = isOverTempShutDownActive)
    }
  }

  /**
   * Same gate for the temperature flag: the set checks the incoming flag with the two stored
   * inputs, and recalculation needs a good, changed value.
   */
  def withOverTempFlag(overTempFlag: VariableValue[ActuatorTempFlag.Symbol]) = {
    val allIsGood = allGood(Set(isOverTempShutDownActive, overTempFlag, actuatorSensorConnected))

    if (allIsGood && overTempFlag != this.overTempFlag)
      calculateActuatorStateHeuristic(this, this.isOverTempShutDownActive, overTempFlag, this.actuatorSensorConnected)
    else
      this.copy(overTempFlag = overTempFlag)
  }

  /**
   * Same rule for the sensor connection. Example: with heuristic Connected and good inputs (false,
   * NoOverTemp, Connected), a good Disconnected arrives and differs from the stored value, so
   * fromConnected yields (Nothing, SensorDisconnected).
   */
  def withActuatorSensorConnected(actuatorSensorConnected: VariableValue[SensorConnection.Symbol]) = {
    val allIsGood = allGood(Set(isOverTempShutDownActive, overTempFlag, actuatorSensorConnected))

    if (allIsGood && actuatorSensorConnected != this.actuatorSensorConnected)
      calculateActuatorStateHeuristic(this, this.isOverTempShutDownActive, this.overTempFlag, actuatorSensorConnected)
    else
      this.copy(actuatorSensorConnected = actuatorSensorConnected)
  }
}
