/*
 * Runs a timer function as an Off/On state machine over variables under a base path. On start it
 * reads the persisted PV and State and subscribes to Cmd, SP and Enabled. It turns incoming
 * runtime durations into a present value. While On, each reading becomes a PV that is written
 * back, and SetPointReached goes to a child action handler once the PV reaches the setpoint. Start
 * and Stop commands are acknowledged by writing Cmd.Nothing, and the subclass also starts and
 * stops the child stopwatch as the state changes.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{ActorRef, FSM, Props}
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableValue}
import com.renvaro.controller.utils.akka._
import org.joda.time.Duration

/**
 * This actor implements the generic timer function logic.
 */
class TimerFunctionActor(informationModelRoot: ActorRef, basePath: Path, stopwatchProps: ActorRef => Props, actionHandlerProps: Props,
                         useRuntimeOffset: Boolean,
                         resetPVWhenOff: Boolean) extends FSM[State.Symbol, TimerFunctionActor.StateData] with AkkaLogging {

  import TimerFunctionActor._

  /**
   * Serves both as an extractor that matches Duration messages and as the source of the Numeric
   * used for every comparison and sum below.
   */
  private[this] val runtimeVT = ValueType.DurationValueType

  /**
   * These capitalized vals act as stable identifiers in patterns, so Changed, ReadResponse and
   * PathNotFound messages match only when their path equals the canonicalized path.
   */
  private[this] val TimerFunctionCmdPath = (basePath / FunctionSubElements.CmdElement).canonicalized
  private[this] val TimerFunctionStatePath = (basePath / FunctionSubElements.StateElement).canonicalized
  private[this] val TimerFunctionSPPath = (basePath / FunctionSubElements.SPElement).canonicalized
  private[this] val TimerFunctionPVPath = (basePath / FunctionSubElements.PVElement).canonicalized
  private[this] val TimerFunctionEnabledPath = (basePath / FunctionSubElements.EnabledElement).canonicalized

  /**
   * Both children are null until preStart creates them.
   */
  private[this] var actionHandler: ActorRef = _
  protected[this] var stopwatch: ActorRef = _

  /**
   * The two reads come back as ReadResponse messages handled in whenUnhandled. Subscriptions
   * exclude own changes, so the Cmd.Nothing writes below never return as Changed events.
   */
  override def preStart(): Unit = {
    super.preStart()
    informationModelRoot ! AddressedV2(TimerFunctionPVPath, SessionData.defaultSystem, Read)
    informationModelRoot ! AddressedV2(TimerFunctionStatePath, SessionData.defaultSystem, Read)
    informationModelRoot ! AddressedV2(TimerFunctionCmdPath, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue(includeOwnChanges = false)))
    informationModelRoot ! AddressedV2(TimerFunctionSPPath, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue(includeOwnChanges = false)))
    informationModelRoot ! AddressedV2(TimerFunctionEnabledPath, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue(includeOwnChanges = false)))

    stopwatch = context.actorOf(stopwatchProps(self), s"Stopwatch")
    actionHandler = context.actorOf(actionHandlerProps, s"ActionHandler")
  }

  /**
   * Writes State On on behalf of the given subject; used both for a Start command and when the
   * persisted state read at startup is On.
   */
  private[this] def onTransitionToOn(subjectId: SubjectId): Unit = {
    implicit val subjectIdImplicit: SubjectId = subjectId
    informationModelRoot !<- AddressedV2(TimerFunctionStatePath, DefaultSessionData(subjectId), Write(VariableValue(State.On)))
  }

  // Starts disabled with all durations zero until Enabled or PathNotFound for Enabled arrives.
  startWith(State.Off, Empty)

  when(State.Off) {
    case Event(runtimeVT(duration), data) =>
      // actual timer pv must never change while off
      stay() using data.copy(lastRuntime = duration)
    // The command is reset to Nothing even when disabled, so a Start while disabled is simply
    // dropped. With useRuntimeOffset the current runtime becomes the offset: lastRuntime 120s and
    // a later reading of 150s give startPV plus 30s.
    case Event(Changed(TimerFunctionCmdPath, _, vv @ ValueOnly(Cmd.Start)), data) =>
      informationModelRoot !<- AddressedV2(TimerFunctionCmdPath, SessionData.defaultSystem, Write(VariableValue(Cmd.Nothing)))
      if (data.enabled) {
        onTransitionToOn(vv.subjectId)
        goto(State.On) using (if (useRuntimeOffset) data.copy(offset = data.lastRuntime) else data)
      } else stay()
  }

  when(State.On) {
    case Event(runtimeVT(duration), data) =>

      // True when the runtime fell below the offset; the raw duration is then used as PV and the
      // offset is cleared.
      val plcOrPlantRuntimeDeltaSinceTimerStart = runtimeVT.numeric.lt(duration, data.offset)

      val correctedData =
        if (runtimeVT.numeric.lt(duration, data.lastRuntime)) {
          // a runtime decrease is an external total reset of timer and stopwatch, should be reflected in the PV persistently
          data.copy(startPV = Duration.ZERO)
        } else data

      // Example: startPV 10s, offset 5s, sp 30s; a reading of 20s gives min(25s, 30s) = 25s, and a
      // reading of 40s gives 30s.
      val pv = if (plcOrPlantRuntimeDeltaSinceTimerStart) duration else correctedData.adjustedPV(duration)(runtimeVT.numeric)

      // update present value
      informationModelRoot !<-  AddressedV2(TimerFunctionPVPath, SessionData.defaultSystem, Write(VariableValue(pv)))

      // check whether the setpoint is reached
      if (runtimeVT.numeric.gteq(pv, correctedData.sp)) actionHandler ! SetPointReached

      // update last runtime
      if (plcOrPlantRuntimeDeltaSinceTimerStart) stay() using correctedData.copy(offset = Duration.ZERO, lastRuntime = duration)
      else stay() using correctedData.copy(lastRuntime = duration)

    // Start while On keeps the state and moves the offset to the last runtime.
    case Event(Changed(TimerFunctionCmdPath, _, ValueOnly(Cmd.Start)), data) =>
      informationModelRoot !<- AddressedV2(TimerFunctionCmdPath, SessionData.defaultSystem, Write(VariableValue(Cmd.Nothing)))
      // make PV continue where it left when calculation is enabled again
      stay() using data.copy(offset = data.lastRuntime)
    // Clears offset and startPV and stores the commanding subject, which onTransition uses for the
    // State Off write.
    case Event(Changed(TimerFunctionCmdPath, _, vv @ ValueOnly(Cmd.Stop)), data) =>
      informationModelRoot !<- AddressedV2(TimerFunctionCmdPath, SessionData.defaultSystem, Write(VariableValue(Cmd.Nothing)))
      goto(State.Off) using data.copy(offset = Duration.ZERO, startPV = Duration.ZERO, sessionData = DefaultSessionData(vv.subjectId)) // reset PV on every stop
    // Only disabling leaves On here. Storing enabled = false keeps onTransition from zeroing the
    // PV.
    case Event(Changed(TimerFunctionEnabledPath, _, vv @ ValueOnly(false)), data) =>
      goto(State.Off) using data.copy(offset = Duration.ZERO, enabled = false, startPV = Duration.ZERO, sessionData = DefaultSessionData(vv.subjectId))
  }

  onTransition {
    // The guard skips Off to Off, so only a real switch off writes State Off, under the session
    // from the next state data.
    case prev -> State.Off if prev != State.Off =>
      val sessionData = nextStateData.sessionData
      import sessionData.subjectId
      informationModelRoot !<- AddressedV2(TimerFunctionStatePath, sessionData, Write(VariableValue(State.Off)))

      // PV is zeroed only if the function is still enabled, which excludes the switch off caused
      // by disabling.
      if (nextStateData.enabled && resetPVWhenOff) {
        informationModelRoot !<- AddressedV2(TimerFunctionPVPath, SessionData.defaultSystem, Write(VariableValue(Duration.ZERO)))
      }
  }

  whenUnhandled {
    // get persisted pv that is up-to-date
    case Event(ReadResponse(TimerFunctionPVPath, ValueOnly(runtimeVT(pv))), data) =>
      val persistedPV = runtimeVT.numeric.plus(data.lastRuntime, pv)
      informationModelRoot !<-  AddressedV2(TimerFunctionPVPath, SessionData.defaultSystem, Write(VariableValue(persistedPV)))
      stay() using data.copy(startPV = persistedPV)
    // get persisted state only once on startup
    case Event(ReadResponse(TimerFunctionStatePath, vv @ ValueOnly(State(initialState))), _) =>
      if (initialState == State.On) onTransitionToOn(vv.subjectId)
      goto(initialState)

    case Event(Changed(TimerFunctionSPPath, _, ValueOnly(runtimeVT(sp))), data) => stay() using data.copy(sp = sp)

    // A missing Enabled variable is treated as enabled.
    case Event(PathNotFound(TimerFunctionEnabledPath, _, _), data) =>
      // optional enabled variable is missing, enable timer function
      stay() using data.copy(enabled = true)
    // Enabled changes land here while Off, and enabling while On also lands here.
    case Event(Changed(TimerFunctionEnabledPath, _, ValueOnly(ValueType.BooleanValueType(enabled))), data) => stay() using data.copy(enabled = enabled)

    // Any other message is logged at debug level and ignored.
    case Event(unhandled, _) =>
      logger.debug(s"Unhandled event in state $stateName: $unhandled with state data: $stateData")
      stay()
  }
}

object TimerFunctionActor {
  /**
   * Sent to the action handler on each On reading whose PV is at or above the setpoint.
   */
  case object SetPointReached

  /**
   * By default the runtime offset is used and the PV is not reset when switching off.
   */
  def props(informationModelRoot: ActorRef, basePath: Path, stopwatchProps: ActorRef => Props, actionHandlerProps: Props, useRuntimeOffset: Boolean = true, resetPVWhenOff: Boolean = false) = Props(new TimerFunctionActor(informationModelRoot, basePath, stopwatchProps, actionHandlerProps, useRuntimeOffset, resetPVWhenOff))

  case class StateData(sp: Duration, offset: Duration, enabled: Boolean, lastRuntime: Duration, startPV: Duration, sessionData: SessionData = SessionData.defaultSystem) {
    /**
     * startPV plus runtime minus offset, capped at the setpoint.
     */
    def adjustedPV(runtime: Duration)(implicit numeric: Numeric[Duration]): Duration = {
      import Numeric.Implicits._
      val actualRuntime = startPV + runtime
      numeric.min(actualRuntime - offset, sp)
    }
  }

  private val Empty = StateData(Duration.ZERO, Duration.ZERO, enabled = false, Duration.ZERO, Duration.ZERO)

}

/**
 * Adds a second onTransition handler; Akka FSM runs every registered handler, so the base class
 * still writes State on these transitions.
 */
class StopwatchControllingTimerFunctionActor(informationModelRoot: ActorRef, basePath: Path, stopwatchProps: ActorRef => Props, actionHandlerProps: Props, useRuntimeOffset: Boolean, resetPVWhenOff: Boolean)
  extends TimerFunctionActor(informationModelRoot, basePath, stopwatchProps, actionHandlerProps, useRuntimeOffset, resetPVWhenOff) {

  import com.renvaro.controller.common.informationmodel.logic.StopwatchActor._

  onTransition {
    // Only a direct On to Off or Off to On switch drives the stopwatch.
    case State.On -> State.Off =>
      stopwatch ! StopStopwatch
    case State.Off -> State.On =>
      stopwatch ! StartStopwatch
  }
}

object StopwatchControllingTimerFunctionActor {
  def props(informationModelRoot: ActorRef, basePath: Path, stopwatchProps: ActorRef => Props, actionHandlerProps: Props, useRuntimeOffset: Boolean = true, resetPVWhenOff: Boolean = false) =
    Props(new StopwatchControllingTimerFunctionActor(informationModelRoot, basePath, stopwatchProps, actionHandlerProps, useRuntimeOffset, resetPVWhenOff))
}
