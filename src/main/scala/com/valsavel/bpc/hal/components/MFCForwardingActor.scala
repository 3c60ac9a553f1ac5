/*
 * An Akka actor that answers information-model access messages for an MFC substate and adjusts the
 * mixer's command after each answer, before the new state is applied. When all three mixer
 * setpoints are zero while the mixer is On, the command becomes Stop. When any setpoint is nonzero
 * while the mixer is Off, the command becomes Start. Otherwise the command is kept. The adjusted
 * state goes through the shared apply-and-subscribe step, its side effects are consumed, and the
 * actor switches to the behaviour for the resulting state. The companion builds Props from a
 * parameters case class.
 */
package com.valsavel.bpc.hal.components

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor.imAnswer
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.akka.{AkkaLogging, NameWithSequenceNumberSupport}
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.hal.components.mfc.MFC

final class MFCForwardingActor(parameters : MFCForwardingActor.Parameters) extends IMAccessActor(parameters.imAccessActorParameters) with AkkaLogging {
  override def receive: Receive = behaviour(IMAccessActor.State.initial(parameters.initialSubState))

  private[this] def behaviour(currentState: IMAccessActor.State[MFC]): Receive =
    // imAnswer handles the incoming message and yields transition data, and andThen runs the mixer
    // adjustment on that result.
    imAnswer(imAccessActorParameters, () => sender(), currentState) andThen { transitionData =>

      // switch the mixer on or off depending on whether any setpoint is requested
      val adaptedCMD = {
        val mixer = transitionData.state.subState.mixer

        // The cmd checks keep an already pending Stop or Start from being set and logged again.
        // For example, flow, xO2 and xCO2 all 0 with state On and cmd Start gives Stop.
        if (mixer.flow.sp.value == 0 &&
        mixer.xO2.sp.value == 0 &&
        mixer.xCO2.sp.value == 0 &&
        mixer.state.value == State.On &&
        mixer.cmd.value != Cmd.Stop) {
          logger.info("Sending command Stop to IIM")
          VariableValue(Cmd.Stop)(Cmd.ValueType)
        }
        else if ((mixer.flow.sp.value != 0 ||
        mixer.xO2.sp.value != 0 ||
        mixer.xCO2.sp.value != 0) &&
        mixer.state.value == State.Off &&
        mixer.cmd.value != Cmd.Start) {
          logger.info("Sending command Start to IIM")
          VariableValue(Cmd.Start)(Cmd.ValueType)
        }
        else
          mixer.cmd
      }

      // Only mixer.cmd is replaced, and every other part of the transition data is copied
      // unchanged.
      val changedTransitionData = transitionData.copy(state = transitionData.state.copy(
        subState = transitionData.state.subState.copy(
          mixer = transitionData.state.subState.mixer.copy(
            cmd = adaptedCMD))))

      val appliedTransitionData = IMAccessActor.applyAdaptionsAndUpdateSubscriptionsForSubStateChange(
        imAccessActorParameters, sender(), None, None, false, currentState, changedTransitionData)

      appliedTransitionData.consumeSideEffects(context.watch, logInterpreter, imAccessActorParameters.eventSink)
      // The next message is handled from the applied state, not from currentState.
      context.become(behaviour(appliedTransitionData.state))
    }

}

object MFCForwardingActor extends NameWithSequenceNumberSupport {
  /** mandatory parameters to be isolated in an case class for the mfc */
  final case class Parameters(imAccessActorParameters: IMAccessActor.Parameters[MFC],
                              informationModel: ActorRef,
                              initialSubState: MFC,
                              pathToIIM: Path,
                              eventSink: EventSink) extends ADT {
    def props: Props = MFCForwardingActor.props(this)
  }
  /** Factory method for Props derivation with type safe parameters */
  def props(parameters : Parameters) =
    Props(new MFCForwardingActor(parameters))

}
