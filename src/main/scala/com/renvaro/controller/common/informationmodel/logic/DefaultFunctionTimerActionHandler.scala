package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.logic.TimerFunctionActor.SetPointReached
import com.renvaro.controller.common.informationmodel.messages.{SessionData, Write, AddressedV2}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.variables.VariableValue

/**
  * A default action handler to be used with a [[com.renvaro.controller.common.informationmodel.logic.TimerFunctionActor]].
  * When the set point is reached, it writes a Stop command to the function's Cmd element.
  *
  * @param informationModelRoot A reference to the information model root
  * @param functionPath The path of the function element that corresponds to this handler.
  */
class DefaultFunctionTimerActionHandler(informationModelRoot:ActorRef,functionPath:Path) extends Actor {
  /**
   * Built once at construction, so each reached set point reuses the same Cmd path.
   */
  private[this] val FunctionCmdPath = functionPath / FunctionSubElements.CmdElement

  override def receive: Receive = {
    case SetPointReached =>
      // Every SetPointReached sends another Stop write under the default system session; repeats
      // are not filtered here.
      informationModelRoot ! AddressedV2(FunctionCmdPath,SessionData.defaultSystem,Write(VariableValue(Cmd.Stop)(Cmd.ValueType)))
  }
}

object DefaultFunctionTimerActionHandler {
  /**
   * Creating the handler in the companion keeps the Props creator from capturing an enclosing
   * actor.
   */
  def props(informationModelRoot:ActorRef,functionPath:Path):Props = Props(
    new DefaultFunctionTimerActionHandler(informationModelRoot,functionPath))
}
