/*
 * Watches a controlled function's Double process value for alarms, as the parent monitor does, but
 * treats the monitor as off while a stop command is pending or the lid is opened. It subscribes to
 * the door state and to the function's command element on top of the parent's subscriptions.
 * Initial values (a Changed with no previous value) and later changes (with a previous value) set
 * two fields, isStopping and currentDoorState, which isOn reads. A function state change that the
 * parent handles clears isStopping.
 */
package com.renvaro.controller.common.informationmodel.logic.alarm

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.{AlarmMonitorElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.events.LocalizerFromMetadata._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Lid}
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableMetadata}

object AgitationAlarmMonitor{
  def props(informationModelRoot:ActorRef,
            functionPath: Path,
            functionName: String,
            pvMetadata: VariableMetadata[Double],
            doorStatePath:Path):Props = {
    Props(new AgitationAlarmMonitor(informationModelRoot,
                                    functionPath,
                                    functionName,
                                    pvMetadata,
                                    doorStatePath))
  }
}

class AgitationAlarmMonitor protected (informationModelRoot:ActorRef,
                                       functionPath: Path,
                                       functionName: String,
                                       pvMetadata: VariableMetadata[Double],
                                       doorStatePath:Path)
  extends ControlledFunctionAlarmMonitor[Double](informationModelRoot,
                                                 functionPath,
                                                 functionPath / AlarmMonitorElements.AlarmMonitorElement,
                                                 functionName,
                                                 pvMetadata)(ValueType.DoubleValueType,
                                                             DoubleLocalizerFromMetadata) {
  /**
   * Canonicalized, so the backquoted patterns below match only messages that carry the canonical
   * form of the command path.
   */
  private[this] lazy val CmdPath = (functionPath / FunctionSubElements.CmdElement).canonicalized

  private[this] var isStopping = false
  /**
   * Left unset until the first door state arrives. Until then it differs from Opened, so the door
   * does not hold the monitor off.
   */
  private[this] var currentDoorState:Lid.State.Symbol = _

  override protected[this] def isOn: Boolean = super.isOn && !isStopping && currentDoorState != Lid.State.Opened

  override protected[this] def subscribes: Seq[AddressedV2[Subscribe]] = {
    super.subscribes :+ subscribe(doorStatePath) :+ subscribe (CmdPath)
  }

  /**
   * Chained with orElse, so the parent's handlers take precedence for any message they also match.
   */
  override protected[this] def initValue: UpdateFunction = super.initValue orElse initCmd orElse initDoorState
  private[this] def initCmd:UpdateFunction = {
    case Changed(`CmdPath`, None, ValueOnly(Cmd.Stop)) =>
      isStopping = true
    // Catches the remaining initial commands so this partial function is defined for them. It must
    // stay after the Stop case.
    case Changed(`CmdPath`, None, _) =>
      // any other initial command is ignored
  }
  private[this] def initDoorState:UpdateFunction = {
    case Changed(`doorStatePath`, None, ValueOnly(Lid.State(initialDoorState))) =>
      currentDoorState = initialDoorState
  }

  override protected[this] def valueChanged :UpdateFunction= super.valueChanged orElse cmdChanged orElse doorStateChanged
  private[this] def cmdChanged: UpdateFunction = {
    case Changed(`CmdPath`, Some(_), ValueOnly(Cmd.Stop)) =>
      isStopping = true
    case Changed(`CmdPath`, Some(_), _) =>
      // any other command is ignored
  }

  private[this] def doorStateChanged: UpdateFunction = {
    case Changed(`doorStatePath`, Some(_), ValueOnly(Lid.State(newDoorState))) =>
      currentDoorState = newDoorState
  }

  override protected[this] def functionStateChanged: UpdateFunction = {
    // Has the same domain as the parent's handler. The parent runs first, then the stop flag is
    // cleared so the monitor can turn on again.
    case msg if super.functionStateChanged.isDefinedAt(msg) => super.functionStateChanged(msg); isStopping = false
  }
}
