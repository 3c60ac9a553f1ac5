/*
 * Runs a notification channel as an Akka FSM whose data is the channel's enabled flag. It is
 * driven by changes of the channel's Cmd and Enabled variables and, when an internal path is
 * given, by that internal function's State. On start it subscribes to those paths, waits in
 * Initializing until each has answered once, picks a first state from the collected values and
 * resets Cmd to Nothing. After that, each handled command is acknowledged by writing Nothing back
 * to Cmd, and the internal function is driven by Start or Stop writes to its Cmd. Every transition
 * publishes the state name, and entering or leaving Suspended starts or stops the channel's timer
 * function.
 */
package com.renvaro.controller.common.informationmodel.logic.notifications

import akka.actor.{ Actor, ActorRef, FSM, Props }
import akka.pattern.{ Backoff, BackoffSupervisor }
import akka.pattern.ask
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.{ BaseElements, FunctionSubElements, NotificationElements }
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.logic.{ SuspensionStopwatchActor, TimerFunctionActor }
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.realm.SystemRealm
import com.renvaro.controller.common.informationmodel.structure.{ CanonicalPath, ChildReference, Path }
import com.renvaro.controller.common.informationmodel.symbollists.{ Cmd, NotificationChannel, State => InternalState }
import com.renvaro.controller.common.informationmodel.variables.ValueType.StringValueType
import com.renvaro.controller.common.informationmodel.variables.{ UnhandledSymbolException, ValueOnly, ValueType, VariableValue }
import com.renvaro.controller.utils.akka.{ ActorNamespacedConfigComponent, AkkaLogging }

import scala.concurrent.duration._
import scala.util.Success

object InternalChannelSuspensionLogic {

  // FSM states
  sealed abstract class ChannelState(val name: String)
  /**
   * The name of each state is what the transition handler writes to the FSM variable and looks up
   * as a NotificationChannel.State symbol.
   */
  private[notifications] case object Initializing extends ChannelState("Initializing") // no state ready yet, waiting for init data
  private[notifications] case object On extends ChannelState("On") // everything up and running fine, not in suspended period
  private[notifications] case object Off extends ChannelState("Off") // - " -, but off
  private[notifications] case object Stopping extends ChannelState("Stopping") // was on, but stop command issued, waiting for off
  private[notifications] case object Starting extends ChannelState("Starting") // was not running, but start command issued, waiting for on
  private[notifications] case object Suspending extends ChannelState("Suspending") // in suspension period, stop cmd issued, waiting for off/suspended
  private[notifications] case object Suspended extends ChannelState("Suspended") // in suspension period and event checker is off
  private[notifications] case object Error extends ChannelState("Error") // internal function reported an error
  private[notifications] object ChannelState {
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.State.{ On => StateOn, Off => StateOff, Error => StateError, Suspended => StateSuspended }
    /**
     * Maps an internal State symbol to the channel state of the same meaning, e.g. Suspended to
     * Suspended. Any other symbol throws UnhandledSymbolException, which fails the actor when it
     * happens inside a state handler.
     */
    def apply(state: NotificationChannel.State.Symbol): ChannelState = state match {
      case StateOn => On
      case StateOff => Off
      case StateError => Error
      case StateSuspended => Suspended
      case o => throw new UnhandledSymbolException(o)
    }
  }

  // FSM data
  sealed trait ChannelData
  /**
   * Tracks initialization progress. paths lists the subscribed paths that have not answered yet,
   * and each option is filled from the first readable value of its path. A field still None when
   * paths runs empty means that path's answer carried no usable value.
   */
  final private[notifications] case class PendingInitData(paths: Seq[Path], cmd: Option[NotificationChannel.Cmd.Symbol] = None, internalState: Option[InternalState.Symbol] = None, enabled: Option[Boolean] = None) extends ChannelData
  /**
   * Data once initialized: whether the channel is enabled.
   */
  private[notifications] case class EnabledState(underlying: Boolean) extends ChannelData
  private[notifications] val Enabled = EnabledState(true)
  private[notifications] val Disabled = EnabledState(false)
  /**
   * Marks test mode. Because it is an object extending a case class, Testing equals Enabled under
   * ==, so patterns naming Enabled or Testing match either one. Code that must tell test mode
   * apart compares references with eq or ne.
   */
  private[notifications] object Testing extends EnabledState(true)

  /**
   * Sent to self from a future callback when the write that starts a test on the internal function
   * does not succeed.
   */
  private[notifications] object TestFailed

  /**
   * Thrown on missing paths or unexpected values during initialization. The resulting failure lets
   * the backoff supervisor start the logic again.
   */
  private[notifications] case class NotificationChannelException(message: String) extends Exception(message)

  /**
   * Delays for the backoff supervisor: restarts wait between MinBackoff and MaxBackoff, and
   * RandomFactor adds up to 20 percent random extra delay.
   */
  val MinBackoff = 500.millis
  val MaxBackoff = 5.seconds
  val RandomFactor = 0.2

   // Builds the bare FSM actor; only the public props below use it.
   private def props(informationModelRoot: ActorRef, channelReference: String, internalPath: Option[Path], systemRealm: SystemRealm): Props =
    Props(new InternalChannelSuspensionLogic(informationModelRoot, ChildReference(channelReference), internalPath, systemRealm))

  /**
   * Assembles the actor tree for one channel: a TimerFunctionActor on the channel's timer function
   * path, given the stopwatch props (still awaiting an ActorRef) and the supervised suspension
   * logic. ChannelPath is resolved the same way as the actor's own channelPath, so the timer
   * function the actor starts and stops through TimerFunctionCmdPath is the one handed to this
   * TimerFunctionActor.
   */
  def props(channelName: String, informationModelRoot: ActorRef, internalPathOpt: Option[Path], systemRealm: SystemRealm, upTimePath: CanonicalPath): Props = {
    val ChannelPath = systemRealm.resolvePath(BaseElements.EventLogElement / NotificationElements.NotificationsElement / NotificationElements.ChannelsElement / ChildReference(channelName))
    val stopWatchProps = SuspensionStopwatchActor.props(informationModelRoot, upTimePath, ChannelPath, _: ActorRef)
    val suspenderProps = props(informationModelRoot, channelName, internalPathOpt, systemRealm)

    // Restarts the suspension logic with a randomized exponential backoff when it fails
    val supervisedProps = BackoffSupervisor.props(Backoff.onFailure(
      suspenderProps,
      childName = "internal-channel-suspension-logic",
      minBackoff = MinBackoff,
      maxBackoff = MaxBackoff,
      randomFactor = RandomFactor
    ))

    TimerFunctionActor.props(informationModelRoot, ChannelPath / FunctionSubElements.TimerFunctionElement, stopWatchProps, supervisedProps, useRuntimeOffset = false)
  }
}

import com.renvaro.controller.common.informationmodel.logic.notifications.InternalChannelSuspensionLogic._

/**
 * Drives the state of a notification channel from its command and enabled variables
 * and, if an internal function is configured, from the state of that internal function.
 */
class InternalChannelSuspensionLogic private[notifications] (val informationModelRoot: ActorRef, val channelReference: ChildReference, val internalPath: Option[Path], val systemRealm: SystemRealm)
    extends Actor
    with FSM[ChannelState, ChannelData]
    with InformationModelComponent
    with ForwarderEventSinkComponent
    with InformationmodelConfigComponent
    with ActorNamespacedConfigComponent
    with AkkaLogging {

  import com.renvaro.controller.common.informationmodel.constants.BaseElements.EventLogElement
  import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{ CmdElement, EnabledElement, StateElement, TimerFunctionElement }
  import com.renvaro.controller.common.informationmodel.constants.NotificationElements.{ ChannelsElement, NotificationsElement }

  override implicit val eventSink: EventSink = ForwarderEventSink()

  /**
   * Supplies the ask timeout that startTestInternal imports.
   */
  object informationmodelConfig extends InformationmodelConfig with ActorNamespacedConfig

  import context.dispatcher

  /**
   * Base path of all of the channel's variables used below.
   */
  private[this] val channelPath = systemRealm.resolvePath(EventLogElement / NotificationsElement / ChannelsElement / channelReference)
  /**
   * The capitalized names matter: in patterns such as Changed(CmdPath, ...) they are compared by
   * equality, whereas a lower-case name there would bind any path instead.
   */
  private[this] val TimerFunctionCmdPath = (channelPath / TimerFunctionElement / CmdElement).canonicalized
  private[this] val CmdPath = (channelPath / CmdElement).canonicalized
  private[this] val EnabledPath = (channelPath / EnabledElement).canonicalized
  private[this] val StatePath = (channelPath / StateElement).canonicalized
  /**
   * Without an internal path these fall back to Path.empty. They are then not subscribed, and
   * sendInternalCommand and startTestInternal return before using them.
   */
  private[this] val InternalCmdPath = internalPath map { intern => (intern / CmdElement).canonicalized } getOrElse Path.empty
  private[this] val InternalStatePath = internalPath map { intern => (intern / StateElement).canonicalized } getOrElse Path.empty
  /**
   * Serves both as the subscription list for preStart and as the waiting list for Initializing.
   * Any path added here must answer once before the channel leaves Initializing.
   */
  private[this] val subscribedPaths: Seq[CanonicalPath] = if (internalPath.isDefined) Seq(CmdPath, EnabledPath, InternalStatePath) else Seq(CmdPath, EnabledPath)
  /**
   * Receives the name of every state the FSM enters, including states that have no State symbol.
   */
  private[this] val FSMStatePath = (channelPath / ChildReference("FSM")).canonicalized

  /**
   * Picks the first state when an internal function exists, then in a second match sends the
   * internal function the command that state needs. Example: Start with internal Off and enabled
   * gives Starting and a Start write. Start with internal Off but disabled falls through to On,
   * and the second match sends Stop because the channel is disabled.
   */
  private def initialStateWithInternalModel(nextPendingInitData: PendingInitData, isEnabled: Boolean): ChannelState = {

    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, Start, Stop, Suspend, StartTest, StopTest }

    val channelState = (nextPendingInitData.cmd, nextPendingInitData.internalState) match {
      // StartTest while the internal function is off keeps the channel Off; when enabled,
      // Initializing also makes the data Testing in this case.
      case (Some(StartTest), Some(InternalState.Off)) => Off //special test mode
      case (Some(Start), Some(InternalState.Off | InternalState.Error)) if isEnabled => Starting
      case (Some(Start), Some(other)) => On
      // A guarded case that fails for a disabled channel falls through to the unguarded case after
      // it, so disabled commands go straight to their end state.
      case (Some(Stop), Some(InternalState.On)) if isEnabled => Stopping
      case (Some(Stop), Some(other)) => Off
      case (Some(Suspend), Some(InternalState.On)) if isEnabled => Suspending
      case (Some(Suspend), Some(other)) => Suspended
      // With no command or a test command, the internal state name is taken over. ChannelState
      // throws for any symbol other than On, Off, Error or Suspended.
      case (None | Some(CmdNothing | StartTest | StopTest), Some(s)) => ChannelState(NotificationChannel.State(s.name))
      // Reached when the internal State path did answer, but not with a Changed value that
      // processInit could read.
      case (_, None) => throw NotificationChannelException("Did not receive internal state during initialization!")
      case other => throw NotificationChannelException(s"unexpected cmd/state combination during init: $other!")
    }
    (nextPendingInitData.cmd, nextPendingInitData.internalState) match {
      // Stop and Suspend always stop the internal function, enabled or not, and any other command
      // while disabled stops it too. With no command, nothing is sent.
      case (Some(Stop | Suspend), Some(other)) => stopInternal()
      case (Some(other), Some(state)) if !isEnabled => stopInternal()
      case (Some(Start), Some(InternalState.Off | InternalState.Error)) if isEnabled => startInternal()
      // Mirrors the test case of the first match, but the test is only started when the channel is
      // enabled.
      case (Some(StartTest), Some(InternalState.Off)) if isEnabled => startTestInternal()
      case _ => //nothing to do
    }
    channelState
  }

  /**
   * Without an internal function only the command decides: Start gives On, Suspend gives Suspended
   * and everything else gives Off. Test commands count as no command.
   */
  private[this] def initialStateWithoutInternalModel(nextPendingInitData: PendingInitData, isEnabled: Boolean): ChannelState = {
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, Start, Stop, Suspend, StartTest, StopTest }

    nextPendingInitData.cmd match {
      case None => Off
      case Some(CmdNothing | StartTest | StopTest) => Off
      case Some(Start) => On
      case Some(Stop) => Off
      case Some(Suspend) => Suspended
      case Some(other) => throw NotificationChannelException(s"Unknown command $other")
    }
  }

  /**
   * Folds one init answer into the pending data. A PathNotFound for a subscribed path throws. Only
   * a Changed with no previous value sets a field; any other answer, e.g. an Enabled value that is
   * not a Boolean, leaves the data unchanged while the caller still strikes the path off the
   * waiting list.
   */
  private[this] def processInit(change: Response, pending: PendingInitData): PendingInitData = {
    change match {
      case PathNotFound(missing, _, _) if subscribedPaths.contains(missing) => throw NotificationChannelException(s"$channelPath requires '${missing.last}' path, but is missing: $change")
      case _ => //fine
    }
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }

    change match {
      case InformationModelChanged(EnabledPath, None, ValueOnly(enabled: Boolean)) => pending.copy(enabled = Some(enabled))
      case InformationModelChanged(InternalStatePath, None, ValueOnly(InternalState(state))) => pending.copy(internalState = Some(state))
      case InformationModelChanged(CmdPath, None, ValueOnly(NotificationChannel.Cmd(cmd))) => pending.copy(cmd = Some(cmd))
      case unhandled => pending
    }
  }

  /**
   * Writes a start command to the internal function; if that write does not succeed,
   * [[TestFailed]] is sent to this actor.
   */
  private[this] def startTestInternal() {
    import informationmodelConfig.timeout.informationModelAsk
    // Without an internal function there is nothing to test, so neither a write nor a TestFailed
    // follows.
    if (!internalPath.isDefined)
      return //ignore test
    val res = informationModelRoot ? { AddressedV2(InternalCmdPath, SessionData.defaultSystem, Write(VariableValue(Cmd.Start)(Cmd.ValueType, SessionData.defaultSystem.subjectId))) }
    // The callback runs outside the actor, so it only sends a message to self and touches no FSM
    // state.
    res.onComplete {
      // Only a WriteResponse for the internal Cmd path counts as success. An ask timeout, a failed
      // future or any other reply ends test mode through TestFailed.
      case Success(WriteResponse(InternalCmdPath, _, _, _)) => //fine
      case _ => self ! TestFailed //internal error occurred
    }
  }

  /**
   * Fire-and-forget write of a Cmd symbol to the internal function under the given subject; the
   * WriteResponse that comes back is dropped by whenUnhandled.
   */
  private[this] def sendInternalCommand(cmd: Cmd.Symbol, subjectId: SubjectId) {
    if (!internalPath.isDefined)
      return
    informationModelRoot ! AddressedV2(InternalCmdPath, DefaultSessionData(subjectId), Write(VariableValue(cmd)(Cmd.ValueType, subjectId)))
  }

  /**
   * Stateless (except for dispatching the write) helper method to write a value into the information model
   * @param address address to write to
   * @param value value to write
   * @tparam A type of value
   */
  private[this] def sendExternalWrite[A](address: Path, value: A)(implicit valueType: ValueType[A]) {
    // Always written under the default system session and subject, whoever caused the change.
    informationModelRoot ! AddressedV2(address, SessionData.defaultSystem, Write(VariableValue(value)(valueType, SessionData.defaultSystem.subjectId)))
  }

  /**
   * Callers reacting to an internal State change pass that value's subjectId, so the command is
   * attributed to the same subject; otherwise the system subject is used.
   */
  private[this] def startInternal(subjectId: SubjectId = SessionData.defaultSystem.subjectId) {
    sendInternalCommand(Cmd.Start, subjectId)
  }

  private[this] def stopInternal(subjectId: SubjectId = SessionData.defaultSystem.subjectId) {
    sendInternalCommand(Cmd.Stop, subjectId)
  }

  private[this] def updateState(state: NotificationChannel.State.Symbol) {
    sendExternalWrite(StatePath, state)(NotificationChannel.State.ValueType)
  }

  /**
   * Shared first handler of Starting, On, Stopping, Off, Suspending and Suspended. Disabling stops
   * the internal function in any of them without a transition, and while disabled, an internal
   * function that reports On is stopped again. Disabling also replaces Testing, which ends test
   * mode.
   */
  private[this] def stopIfDisabled: StateFunction = {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }

    // stuff that works always:
    {
      // Disable
      case Event(InformationModelChanged(EnabledPath, _, ValueOnly(false)), _) =>
        stopInternal()
        stay() using Disabled

      // Internal on -> stopInt
      case Event(InformationModelChanged(InternalStatePath, _, s @ ValueOnly(InternalState.On)), Disabled) =>
        stopInternal(s.subjectId)
        stay()

    }
  }

  /**
   * Used only in Starting and On: enabling a disabled channel starts the internal function and
   * keeps the current state.
   */
  private[this] def startOnEnable: StateFunction = {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }

    {
      //enabled -> start internal
      case Event(InformationModelChanged(EnabledPath, _, ValueOnly(true)), Disabled) =>
        startInternal()
        stay() using Enabled
    }
  }

  /**
   * Used in Stopping, Off, Suspending and Suspended: while enabled, an internal function that
   * turns On is stopped again. The ne check exempts the Testing object, since a test run starts
   * the internal function; plain Enabled still matches EnabledState(true).
   */
  private[this] def stopWhenTurnsOn: StateFunction = {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }

    {

      // Internal -> On while enabled but not testing: stopInt
      case Event(InformationModelChanged(InternalStatePath, _, s @ ValueOnly(InternalState.On)), state @ EnabledState(true)) if state ne Testing =>
        stopInternal(s.subjectId)
        stay()
    }
  }

  /** Helper to toggle control variables */
  private[this] def justToggle: StateFunction = {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }

    {
      // just toggle control variable:
      case Event(InformationModelChanged(EnabledPath, _, ValueOnly(enable: Boolean)), _) =>
        stay() using EnabledState(enable)
    }
  }

  /**
   * Handles test commands in Off and Suspended. StartTest resets Cmd and starts a test run unless
   * the data already is the Testing object. With an internal function the data then becomes
   * Testing; without one, only the reset happens. With an internal function, StopTest resets Cmd,
   * stops it and returns the data to Enabled.
   */
  private[this] def handleTestCmd: StateFunction = {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType, StartTest, StopTest }

    { // Start Test handling:
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(StartTest)), state @ (Enabled | Testing)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (state ne Testing)
          startTestInternal()
        if (internalPath.isDefined) {
          stay() using Testing
        } else {
          //ignore rest of test logic, return ack
          stay()
        }
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(StopTest)), Testing) if internalPath.isDefined =>
        // send stop to internal and go back to enabled
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        stopInternal()
        stay() using Enabled
    }
  }

  // Waits for the first answer of each subscribed path. Example with an internal function: Cmd and
  // Enabled answer first and leave one path pending, then the internal State answer empties the
  // list and the first state is picked. A second answer for a path already struck off leaves the
  // list unchanged.
  when(Initializing) {
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType }

    {
      // collect the initial values of all subscribed paths:
      case Event(answer: Response, pending: PendingInitData) =>
        val remaining = pending.paths.filterNot(_ == answer.path)
        val next = processInit(answer, pending.copy(paths = remaining))

        if (remaining.isEmpty) {
          // A missing Enabled value counts as enabled.
          val isEnabled = next.enabled.getOrElse(true)
          val nextState = if (internalPath.isDefined) initialStateWithInternalModel(next, isEnabled) else initialStateWithoutInternalModel(next, isEnabled)
          // A test started during init puts the data in test mode.
          val testStarted = internalPath.isDefined && isEnabled && next.cmd == Some(NotificationChannel.Cmd.StartTest) && next.internalState == Some(InternalState.Off)
          // Cmd is reset whatever it held, so the collected command is acted on only once.
          sendExternalWrite(CmdPath, CmdNothing)(CmdType)
          goto(nextState) using (if (testStarted) Testing else EnabledState(isEnabled))
        } else {
          stay() using next
        }
    }
  }

  // Waits for the internal function to report On after a Start. Stop while enabled stops it and
  // goes to Stopping, Stop while disabled goes straight to Off, and Suspend stops it and goes to
  // Suspended without waiting.
  when(Starting)(stopIfDisabled orElse startOnEnable orElse {
    //no stopWhenTurnsOn
    //In this state, state is not yet known, so we cannot disable now
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType, Stop, Suspend }

    {
      // Suspend (+termination) handling:
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Stop)), EnabledState(true)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        stopInternal()
        goto(Stopping)
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Stop)), EnabledState(false)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        goto(Off)
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Suspend)), _: EnabledState) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        stopInternal()
        goto(Suspended)
      // Start channel if enabled and turns off:
      case Event(InformationModelChanged(InternalStatePath, _, s @ ValueOnly(InternalState.Off)), Enabled) =>
        startInternal(s.subjectId)
        stay()
      // internal leaves off or error
      case Event(InformationModelChanged(InternalStatePath, Some(ValueOnly(InternalState.Off | InternalState.Error)), ValueOnly(InternalState(s))), _) =>
        goto(ChannelState(NotificationChannel.State(s.name)))
    }
  })

  // Running. When enabled with an internal function, Stop and Suspend pass through Stopping or
  // Suspending to wait for the internal function to turn off; otherwise they go straight to Off or
  // Suspended.
  when(On)(stopIfDisabled orElse startOnEnable orElse {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType, Stop, Suspend }
    {
      // Suspend (+termination) handling:
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Stop)), EnabledState(enabled)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled && internalPath.isDefined) {
          stopInternal()
          goto(Stopping)
        } else {
          goto(Off)
        }
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Suspend)), EnabledState(enabled)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled && internalPath.isDefined) {
          stopInternal()
          goto(Suspending)
        } else {
          goto(Suspended)
        }
      // internal turned off while enabled: restart it
      case Event(InformationModelChanged(InternalStatePath, Some(_), s @ ValueOnly(InternalState.Off)), Enabled) =>
        startInternal(s.subjectId)
        stay()
      // -> error
      case Event(InformationModelChanged(InternalStatePath, Some(_), ValueOnly(InternalState.Error)), _) =>
        goto(Error)
    }
  })

  // Waits for the internal function to leave On after a Stop. A Start while disabled goes to On
  // without starting the internal function. A Suspend only changes which state the wait ends in,
  // since Stop was already sent.
  when(Stopping)(stopIfDisabled orElse stopWhenTurnsOn orElse {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType, Start, Stop, Suspend }
    {
      // Suspend handling:
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Start)), EnabledState(enabled)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled) {
          startInternal()
          goto(Starting)
        } else {
          goto(On)
        }
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Suspend)), EnabledState(enabled)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled) {
          goto(Suspending)
        } else {
          goto(Suspended)
        }
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Stop)), Disabled) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        goto(Off)
      // Enabling while disabled ends the wait in Off rather than restarting anything.
      case Event(InformationModelChanged(EnabledPath, _, ValueOnly(true)), Disabled) =>
        goto(Off) using Enabled
      // internal leaves on or error
      case Event(InformationModelChanged(InternalStatePath, Some(ValueOnly(InternalState.On | InternalState.Error)), ValueOnly(InternalState(s))), _) =>
        goto(ChannelState(NotificationChannel.State(s.name)))
    }
  })

  // Stopped. Handler order matters: disabling is taken first, then enabling toggles the flag, then
  // test commands and re-stopping an internal function that turns On are tried before Start and
  // Suspend. Suspend sends Stop even though the channel is already off.
  when(Off)(stopIfDisabled orElse justToggle orElse handleTestCmd orElse stopWhenTurnsOn orElse {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType, Start, Suspend }

    {
      // Start handling:
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Start)), EnabledState(enabled)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled && internalPath.isDefined) {
          startInternal()
          goto(Starting)
        } else {
          goto(On)
        }
      // Suspend handling:
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Suspend)), _: EnabledState) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        stopInternal()
        goto(Suspended)

      // -> error
      case Event(InformationModelChanged(InternalStatePath, Some(_), ValueOnly(InternalState.Error)), _) =>
        goto(Error)
    }
  })

  // Waits for the internal function to turn off after a Suspend, and internal Off then ends in
  // Suspended. If the channel was disabled during the wait, a repeated Suspend or enabling goes to
  // Suspended without waiting.
  when(Suspending)(stopIfDisabled orElse stopWhenTurnsOn orElse {
    // this state is only entered when internal state == on.
    // when turning off -> go to suspended
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType, Start, Stop, Suspend }
    {
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Start)), EnabledState(enabled)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled) {
          startInternal()
          goto(Starting)
        } else
          goto(On)
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Stop)), EnabledState(enabled)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled) {
          goto(Stopping)
        } else
          goto(Off)
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Suspend)), Disabled) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        goto(Suspended)
      case Event(InformationModelChanged(EnabledPath, _, ValueOnly(true)), Disabled) =>
        goto(Suspended) using Enabled

      // internal -> off
      case Event(InformationModelChanged(InternalStatePath, _, ValueOnly(InternalState.Off)), _) =>
        goto(Suspended)

      // -> error
      case Event(InformationModelChanged(InternalStatePath, _, ValueOnly(InternalState.Error)), _) =>
        goto(Error)
    }
  })

  // Suspended while the timer function runs. Enabling only sets the flag, because the channel
  // stays suspended. Start or the timer's SetPointReached end the suspension through Starting when
  // enabled with an internal function, and through On otherwise. A repeated Suspend only resets
  // Cmd and stays.
  when(Suspended)(stopIfDisabled orElse handleTestCmd orElse stopWhenTurnsOn orElse {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType, Start, Stop, Suspend }

    {
      case Event(InformationModelChanged(EnabledPath, _, ValueOnly(true)), Disabled) =>
        stay() using Enabled
      // Suspend (+termination) handling:
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Start)), EnabledState(enabled)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled && internalPath.isDefined) {
          startInternal()
          goto(Starting)
        } else
          goto(On)
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Stop)), _: EnabledState) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        goto(Off)
      // -> error
      case Event(InformationModelChanged(InternalStatePath, Some(_), ValueOnly(InternalState.Error)), _) =>
        goto(Error)
      // suspension timer ran out
      case Event(TimerFunctionActor.SetPointReached, EnabledState(enabled)) =>
        if (enabled && internalPath.isDefined) {
          startInternal()
          goto(Starting)
        } else
          goto(On)
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Suspend)), _) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        logger.debug("Resetting timer...")
        stay()
    }
  })

  // No shared handlers here: Error reacts to commands and internal state directly and toggles the
  // flag itself. Stop and Suspend stop the internal function before choosing between the waiting
  // state and the final one.
  when(Error) {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType, Start, Stop, Suspend }

    {
      // In error state we do pretty much nothing, as the fault has to clear itself, or a value write needs to be given to the internal object
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Stop)), EnabledState(enabled)) =>
        stopInternal()
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled && internalPath.isDefined) {
          goto(Stopping)
        } else
          goto(Off)
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Suspend)), EnabledState(enabled)) =>
        stopInternal()
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled && internalPath.isDefined) {
          goto(Suspending)
        } else
          goto(Suspended)
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Start)), EnabledState(enabled)) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        if (enabled && internalPath.isDefined) {
          startInternal()
          goto(Starting)
        } else
          goto(On)
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(Suspend)), _: EnabledState) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        stopInternal()
        goto(Suspended)

      // internal channel turns on
      case Event(InformationModelChanged(InternalStatePath, Some(_), s @ ValueOnly(InternalState.On)), EnabledState(enabled)) =>
        if (!enabled)
          stopInternal(s.subjectId)
        goto(On)

      // internal channel turns off:
      case Event(InformationModelChanged(InternalStatePath, Some(_), ValueOnly(InternalState.Off)), _) =>
        goto(Off)

      // -> error
      case Event(InformationModelChanged(InternalStatePath, Some(_), ValueOnly(InternalState.Error)), _) =>
        goto(Error)

      // Enabling and disabling both stay in Error; only disabling sends Stop.
      case Event(InformationModelChanged(EnabledPath, _, ValueOnly(false)), _) =>
        stopInternal()
        stay() using Disabled
      case Event(InformationModelChanged(EnabledPath, _, ValueOnly(true)), _) =>
        stay() using Enabled
    }
  }

  // Fallback for every state. Test commands the state does not handle reset Cmd and leave test
  // mode. Replies to this actor's own writes are ignored. Any other command is reset so Cmd does
  // not keep an ignored value, and the Changed echo of such a reset is ignored.
  whenUnhandled {
    import com.renvaro.controller.common.informationmodel.messages.{ Changed => InformationModelChanged }
    import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.Cmd.{ Nothing => CmdNothing, ValueType => CmdType, StartTest, StopTest }
    {
      // test commands not handled in this state: reset command and leave test mode
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(StopTest | StartTest)), state) =>
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        stay() using (if (state eq Testing) Enabled else state)

      // if the test fails for whatever reason, also go back
      case Event(TestFailed, state) =>
        stay() using (if (state eq Testing) Enabled else state)

      case Event(answer: WriteResponse[_], _: EnabledState) =>
        logger.debug(s"Ignoring write response for ${answer.path}")
        stay()

      // The guard leaves Nothing values to the next case, so the reset written here does not
      // trigger yet another reset.
      case Event(InformationModelChanged(CmdPath, _, ValueOnly(NotificationChannel.Cmd(v))), EnabledState(enabled)) if v != CmdNothing =>
        // reset ignored command
        logger.debug(s"Ignoring unhandled command ${v.name} in state $stateName with EnabledState($enabled)")
        sendExternalWrite(CmdPath, CmdNothing)(CmdType)
        stay()
      // just ignored own reset of command:
      case Event(InformationModelChanged(CmdPath, Some(command), ValueOnly(CmdNothing)), _) =>
        logger.debug(s"Ignoring unhandled reset of command '$command' in state $stateName")
        stay()
      // ignore other changes:
      case Event(m, _) =>
        logger.debug(s"Got unhandled event $m in state $stateName with data $stateData")
        stay()
    }
  }

  // On each transition, the state name always goes to the FSM variable, but goes to State only
  // when NotificationChannel.State.get finds a symbol of that name.
  onTransition {
    case _ -> newState =>
      sendExternalWrite(FSMStatePath, newState.name)(StringValueType)
      import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel.State.get
      get(newState.name) foreach updateState
      logger.debug(s"State transition to ${newState.name}")
  }

  // This is a second handler, so both run on each transition. Leaving Suspended stops the timer
  // function and entering it starts the function; Suspended to Suspended does neither.
  onTransition {
    case Suspended -> Suspended => {}
    case Suspended -> _ => {
      sendExternalWrite(TimerFunctionCmdPath, Cmd.Stop)(Cmd.ValueType)
      logger.debug("Suspension ended ....")
    }
    case _ -> Suspended => {
      sendExternalWrite(TimerFunctionCmdPath, Cmd.Start)(Cmd.ValueType)
      logger.debug(s"Suspending $channelPath alarm.")
    }
  }

  // The whole subscription list is the initial waiting list.
  startWith(Initializing, PendingInitData(subscribedPaths))

  /**
   * The answers to these subscriptions are what Initializing collects. A restarted instance
   * subscribes again and starts over in Initializing.
   */
  override def preStart() {
    super.preStart()
    subscribedPaths foreach { cmdOrState =>
      informationModelRoot ! AddressedV2(cmdOrState, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue()))
    }
  }
}
