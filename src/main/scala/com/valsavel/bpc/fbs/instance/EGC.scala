/*
 * Models a condenser piece that can run either electrically or on liquid. It keeps one control
 * function per condenser type plus a main control function derived from them. The function block's
 * advance hands the state back unchanged, so every change comes through State methods that each
 * return an updated copy. Commands are routed to the selected or named condenser, state updates
 * recompute the main state, and switching type moves the HAL path and stops the condenser no
 * longer selected. State.initial builds an electric, disconnected starting state.
 */
package com.valsavel.bpc.fbs.instance

import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.fbs.api._
import com.valsavel.bpc.hal.api.paths.{EGCPaths, TemperatureControlPaths}
import com.valsavel.bpc.realm.BpcDeviceRealm.EGC._
import com.valsavel.bpc.realm.Position
import com.renvaro.controller.common.informationmodel.symbollists.{State => StateList}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.valsavel.bpc.fbs.api.PuzzlePieceFunction._
import com.renvaro.controller.common.informationmodel.variables.ValueType._
import com.valsavel.bpc.symbollists._
import com.valsavel.bpc.symbollists.CondenserType.{Electric, Liquid}

final class EGC[V : ValueType] extends FunctionBlock[EGC.State] {

  /**
   * Ignores tNanos and returns the same state, so nothing changes over time here.
   */
  override def advance(tNanos: Nanos)(state: EGC.State): EGC.State = {
    state
  }
}

object EGC extends PuzzlePieceFunction {

  type PPState = State

  case class Params(sp: VariableValue[Double])
  case class Settings(sp: Double) extends PuzzlePieceSettings {
    def params = Params(VariableValue(sp))
  }
  object Settings {
    /**
     * Copies only the setpoint value back out of the state; the type parameter V plays no part.
     */
    def fromState[V](state: State): Settings = Settings(state.params.sp.value)
  }

  case class State(position: Position,
                   params: Params,
                   subState: VariableValue[EGCState.Symbol],
                   halPath: VariableValue[Path],
                   actuatorItemName: VariableValue[String],
                   controlFunction: ControlFunctionWithoutSP[Boolean],
                   functionNode: FunctionNode,
                   condenserType: VariableValue[CondenserType.Symbol],
                   electricControlFunction: ControlFunctionWithoutSP[Double],
                   electricConnected: VariableValue[Boolean],
                   cmdDeice: VariableValue[Cmd.Symbol],
                   liquidControlFunction: ControlFunctionWithoutSP[Boolean]) extends PuzzlePieceState {

    // The main control function is On as soon as either condenser is On
    def adjustGlobalState() = {
      // Either condenser being On makes the main state On; for example (Off, On) gives On, and
      // every other pair, including both Off, gives Off.
      val adjustedState = (this.liquidControlFunction.state.value, this.electricControlFunction.state.value) match {
        case (StateList.On,_) => VariableValue(StateList.On)
        case (_,StateList.On) => VariableValue(StateList.On)
        case (_,_) => VariableValue(StateList.Off)
      }
      // The main pv mirrors the derived state as a Boolean, so On becomes true and Off becomes
      // false.
      copy(controlFunction = controlFunction.copy(state = adjustedState,
        pv = VariableValue(adjustedState.value == StateList.On)))
    }

    // A condenser that is not the selected type gets stopped when it turns On
    def withState(forType: CondenserType.Symbol, newState: VariableValue[StateList.Symbol]) = {
      // Example: with Liquid selected, withState(Electric, On) records On and overwrites the
      // electric cmd with Stop, while withState(Electric, Off) keeps the existing cmd. The
      // trailing adjustGlobalState then recomputes the main state for either branch.
      forType match {
        case Electric => copy(electricControlFunction = electricControlFunction.copy(cmd = electricControlFunction.cmd.copy(
          value =if( forType != condenserType.value && newState.value == StateList.On ){
            Cmd.Stop
          }else{
            electricControlFunction.cmd.value
          }
        ), state = newState))
        case Liquid => copy(liquidControlFunction = liquidControlFunction.copy(cmd = liquidControlFunction.cmd.copy(
          value = if( forType != condenserType.value && newState.value == StateList.On ){
            Cmd.Stop
          }else{
            liquidControlFunction.cmd.value
          }
        ), state = newState))
      }
    }.adjustGlobalState()

    /**
     * A named type always gets newCmd on its own control function, but the main cmd follows only
     * if that type is the selected one; with Liquid selected, withCmd(Some(Electric), Start)
     * changes only the electric cmd.
     */
    def withCmd(specifiedType: Option[CondenserType.Symbol], newCmd: VariableValue[Cmd.Symbol]) =
      specifiedType match {
        case Some(Electric) => val adjustedMainCmd =  if (this.condenserType.value == Electric) newCmd else controlFunction.cmd
          copy(controlFunction = controlFunction.copy(cmd=adjustedMainCmd),
            electricControlFunction = electricControlFunction.copy(cmd = newCmd))
        case Some(Liquid) =>  val adjustedMainCmd = if (this.condenserType.value == Liquid) newCmd else controlFunction.cmd
            copy(controlFunction = controlFunction.copy(cmd=adjustedMainCmd),
            liquidControlFunction = liquidControlFunction.copy(cmd = newCmd))
        // With no type named, the command goes to the selected condenser and the main function
        // together.
        case None => this.condenserType.value match{
          case Electric => {
            // A start is ignored while the electric condenser is disconnected
            val adjustedCmd = ( electricConnected.value , newCmd.value ) match {
              case (false, Cmd.Start) => VariableValue(Cmd.Nothing)
              case (_,_)          =>  newCmd
            }
            copy(controlFunction = controlFunction.copy(cmd = adjustedCmd),
              electricControlFunction = electricControlFunction.copy(cmd = adjustedCmd))
          }
          case Liquid => copy(controlFunction = controlFunction.copy(cmd = newCmd),
            liquidControlFunction = liquidControlFunction.copy(cmd = newCmd))
        }
    }

    /**
     * Recomputes halPath for the new type and sets Stop on the now-unselected condenser, keeping
     * the selected condenser's control function and the main control function as they were.
     */
    def withCondenserType(newCondenserType: VariableValue[CondenserType.Symbol]) =
      copy(
        condenserType  = newCondenserType,
        halPath        = State.halPath(newCondenserType.value, this.position),
        electricControlFunction = newCondenserType.value match {
          case Electric => electricControlFunction
          case Liquid => electricControlFunction.copy(cmd = VariableValue(Cmd.Stop))
        },
        liquidControlFunction = newCondenserType.value match {
          case Electric => liquidControlFunction.copy(cmd = VariableValue(Cmd.Stop))
          case Liquid => liquidControlFunction
        }
      )

    def withElectricConnected(newElectricConnected: VariableValue[Boolean]) = {
      // Only a change from connected to disconnected produces Stop; every other transition,
      // including reconnecting, sends Nothing. Because this goes through withCmd with
      // Some(Electric), the electric cmd is overwritten each time, and the main cmd changes only
      // while Electric is selected.
      val adjustedCmd = ( electricConnected.value , newElectricConnected.value ) match {
        case (true, false) => VariableValue(Cmd.Stop)
        case (_,_) => VariableValue(Cmd.Nothing)
      }
      copy(electricConnected = newElectricConnected ).withCmd(Some(Electric),adjustedCmd)
    }

    /**
     * A deice command is stored only for an electric condenser that is cooling or deicing; in
     * every other case the stored command is reset to Nothing.
     */
    def withCmdDeice(newCmdDeice: VariableValue[Cmd.Symbol]) = (condenserType.value, subState.value) match {
      case (Electric, EGCState.Cooling) => copy(cmdDeice = newCmdDeice)
      case (Electric, EGCState.Deicing) => copy(cmdDeice = newCmdDeice)
      case (_,_)                        => copy(cmdDeice= VariableValue(Cmd.Nothing))
    }
  }

  object State {

    /**
     * Electric resolves to the EGC base path and Liquid to the temperature-control base path, both
     * at the piece's position.
     */
    private def halPath(condenserType: CondenserType.Symbol, position: Position) = condenserType match {
      case Electric => VariableValue[Path](EGCPaths(position).basePath)
      case Liquid => VariableValue[Path](TemperatureControlPaths(position).basePath)
    }

    /**
     * Starts electric, disconnected, in substate Off with no deice command. The electric control
     * function starts with a Double value of 0.0, and the main and liquid ones start with false.
     */
    def initial(position: Position, params: EGC.Params) = {
      val condenserType = CondenserType.Electric
      new State(
        position                = position,
        params                  = params,
        subState                = VariableValue(EGCState.Off),
        halPath                 = halPath(condenserType, position),
        actuatorItemName        = VariableValue("Condenser"),
        controlFunction         = PuzzlePieceFunction.ControlFunctionWithoutSP.initial(false),
        functionNode            = PuzzlePieceFunction.FunctionNode(EGCElement.nameAsString),
        condenserType           = VariableValue(condenserType),
        electricControlFunction = PuzzlePieceFunction.ControlFunctionWithoutSP.initial(0.0),
        electricConnected       = VariableValue(false),
        cmdDeice                = VariableValue(Cmd.Nothing),
        liquidControlFunction   = PuzzlePieceFunction.ControlFunctionWithoutSP.initial(false)
      )
    }
  }
}
