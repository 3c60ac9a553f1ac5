/*
 * Builds stopwatch actors on an Akka FSM whose state data is the runtime accumulated so far. While
 * Running, each change of a subscribed up time variable adds its step (new minus old) to the
 * runtime and sends the total to a receiver. Subclasses decide when to start and stop: by
 * StartStopwatch and StopStopwatch messages, or by a measured information model variable matching
 * a trigger. Some also add command resets, pausing or writing the result back. Each layer
 * subscribes to its own paths in preStart after calling super. Its when blocks are chained after
 * the parent's for the same state, so the parent's cases are tried first.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{Actor, ActorRef, FSM, Props}
import com.renvaro.controller.common.informationmodel.{InformationModelComponent, structure, symbollists}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{CmdElement, StateElement}
import com.renvaro.controller.common.informationmodel.constants.LidFunctionSubElements
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, Subscribe, Write}
import com.renvaro.controller.common.informationmodel.messages.SessionData._
import com.renvaro.controller.common.informationmodel.messages.SubscriptionProperties._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Lid, NotificationChannel}
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableValue}
import com.renvaro.controller.common.informationmodel.variables.ValueType.DurationValueType
import com.renvaro.controller.utils.akka.AkkaLogging
import org.joda.time.Duration
import scala.math.Numeric.Implicits._
import StopwatchActor._

/**
 * Accumulates the progress of the up time variable at `upTimePath` while running
 * and reports every new runtime to `receiver`.
 */
abstract class StopwatchActor(resetOnStart: Boolean
                                   ) extends FSM[State, Duration] with AkkaLogging with InformationModelComponent {

  /**
   * Serves as the extractor for uptime values in the Running case, and through its numeric gives
   * Duration the + and - operators.
   */
  protected[this] val upTimeVT = DurationValueType
  val upTimePath: CanonicalPath
  def receiver: ActorRef

  /**
   * Subscribes to every value change of the up time variable except changes this actor makes
   * itself; these Changed messages are the only source of runtime growth.
   */
  override def preStart() {
    informationModelRoot ! AddressedV2(upTimePath, defaultSystem,
      Subscribe(defaultForAnyVariableValue(includeOwnChanges = false)))
  }

  // The runtime survives a return to Idle unless a handler replaces it with `using`.
  startWith(Idle, Duration.ZERO)

  when(Idle) {
    case Event(StartStopwatch, runtime) =>
      // resetOnStart chooses whether a new run begins from zero or continues the previous total;
      // either way the receiver learns the starting value at once.
      val newRuntime = if (resetOnStart) {
        Duration.ZERO
      } else {
        runtime
      }
      receiver ! newRuntime
      goto(Running) using newRuntime
  }

  when(Running) {
    case Event(StopStopwatch, _) =>
      // Keeps the runtime, so a later start with resetOnStart false continues from it.
      goto(Idle)
    // Only notifications carrying a previous value are counted; one without an old value falls
    // through to whenUnhandled and is just logged.
    case Event(Changed(`upTimePath`, Some(ValueOnly(upTimeVT(oldUptime))), ValueOnly(upTimeVT(newUptime))), runtime) =>
      import upTimeVT.numeric
      // Adds only the step between two notifications, so time outside Running is not counted.
      // Example: runtime 10 s with uptime going from 100 s to 103 s gives 13 s.
      val newRuntime = runtime + (newUptime - oldUptime)
      receiver ! newRuntime
      stay() using newRuntime
  }

  whenUnhandled {
    // Notifications keep arriving while idle and are dropped quietly; in Running or Paused,
    // anything unmatched is logged at debug level.
    case Event(_: Changed[_], _) if stateName == Idle =>
      stay()
    case Event(unhandled, _) =>
      logger.debug(s"Unhandled message in Stopwatch while $stateName: $unhandled")
      stay()
  }
}

object StopwatchActor {

  sealed trait State

  case object Idle extends State

  case object Running extends State

  /**
   * Only AgitationRuntimeStopwatchActor handles this state; no uptime case exists for it, so the
   * runtime stays frozen there.
   */
  case object Paused extends State

  /**
   * Handled only in Idle; in any other state it is logged as unhandled.
   */
  case object StartStopwatch

  /**
   * Handled only in Running; in any other state it is logged as unhandled.
   */
  case object StopStopwatch

}

/**
 * A stopwatch that runs while the variable at `MeasuredValuePath` holds a measured value.
 */
abstract class ValueTriggeredStopwatchActor[A](resetOnStart: Boolean,
                                               resetOnStop: Boolean = false
                                                )(implicit valueType: ValueType[A]) extends StopwatchActor(resetOnStart) {

  protected[this] val MeasuredValuePath: CanonicalPath
  protected[this] val MeasuredValue: TriggerExtractor[A]
  /**
   * The lambda reads MeasuredValue only when a match runs, so it sees the subclass's value even
   * though that val is assigned after this one.
   */
  protected[this] val NotMeasuredValue = TriggerExtractor[A](!MeasuredValue.unapply(_))

  /**
   * Adds a subscription to the measured variable after the up time subscription.
   */
  override def preStart() {
    super.preStart()
    informationModelRoot ! AddressedV2(MeasuredValuePath, defaultSystem,
      Subscribe(defaultForAnyVariableValue(includeOwnChanges = false)))
  }

  when(Idle) {
    // Starts when the new value satisfies MeasuredValue, whatever the old value was; starting
    // reports the starting runtime to the receiver, just as the manual start does.
    case Event(Changed(`MeasuredValuePath`, _, ValueOnly(valueType(value @ MeasuredValue()))), runtime) =>
      val newRuntime = if (resetOnStart) {
        Duration.ZERO
      } else {
        runtime
      }
      logger.debug(s"Measured information model variable has changed to measured value $value. Starting measurement.")
      receiver ! newRuntime
      goto(Running) using newRuntime
  }

  when(Running) {
    // resetOnStop only tells the receiver zero; the stored runtime is kept, so a later start
    // without reset resumes from the kept total.
    case Event(Changed(`MeasuredValuePath`, _, ValueOnly(valueType(value @ NotMeasuredValue()))), _) =>
      if (resetOnStop) {
        receiver ! Duration.ZERO
      }
      logger.debug(s"Measured information model variable no longer is the measured value but $value. Stopping measurement.")
      goto(Idle)
  }
}

class FunctionRuntimeStopwatchActor(val informationModelRoot: ActorRef,
                                    functionPath: structure.Path,
                                    val upTimePath: CanonicalPath,
                                    val receiver: ActorRef
                                     ) extends ValueTriggeredStopwatchActor[symbollists.State.Symbol](resetOnStart = false)(symbollists.State.ValueType) {

  protected[this] val MeasuredValuePath = (functionPath / StateElement).canonicalized
  /**
   * The run lasts while the function state is On. Because resetOnStart is false, the runtime
   * carries over between On periods until a Start or Stop command resets it.
   */
  protected[this] val MeasuredValue = TriggerExtractor[symbollists.State.Symbol](_ == symbollists.State.On)
  /**
   * Subscribed below so that Start and Stop commands can reset the runtime.
   */
  protected[this] val FunctionCmdPath = (functionPath / CmdElement).canonicalized

  override def preStart() {
    super.preStart()
    informationModelRoot ! AddressedV2(FunctionCmdPath, defaultSystem,
      Subscribe(defaultForAnyVariableValue(includeOwnChanges = false)))
  }

  when(Idle) {
    // A Start command while idle zeroes the total without starting; the run itself begins when the
    // state becomes On.
    case Event(Changed(`FunctionCmdPath`, _, ValueOnly(Cmd.Start)), _) =>
      stay() using Duration.ZERO
  }

  when(Running) {
    // A Stop command ends the run and zeroes both the stored runtime and the receiver's value,
    // unlike a state change away from On.
    case Event(Changed(`FunctionCmdPath`, _, ValueOnly(Cmd.Stop)), _) =>
      receiver ! Duration.ZERO
      goto(Idle) using Duration.ZERO
  }
}

object FunctionRuntimeStopwatchActor {

  def props(informationModelRoot: ActorRef,
            functionPath: structure.Path,
            upTimePath: CanonicalPath,
            receiver: ActorRef
             ) = Props(new FunctionRuntimeStopwatchActor(
    informationModelRoot = informationModelRoot,
    functionPath = functionPath,
    upTimePath = upTimePath,
    receiver = receiver))
}

/**
 * A function runtime stopwatch that pauses while the door is opened.
 */
class AgitationRuntimeStopwatchActor(
                                      override val informationModelRoot: ActorRef,
                                      agitationPath: structure.Path,
                                      doorPath: structure.Path,
                                      override val upTimePath: CanonicalPath,
                                      override val receiver: ActorRef
                                      ) extends FunctionRuntimeStopwatchActor(
  informationModelRoot = informationModelRoot,
  functionPath = agitationPath,
  upTimePath = upTimePath,
  receiver = receiver
) {

  private[this] val DoorStatePath = (doorPath / StateElement).canonicalized

  /**
   * Only Opened pauses, and any other lid state resumes.
   */
  protected[this] val PauseTrigger = TriggerExtractor[symbollists.Lid.State.Symbol](_ == Lid.State.Opened)

  protected[this] val ResumeTrigger = TriggerExtractor[symbollists.Lid.State.Symbol](_ != Lid.State.Opened)

  override def preStart() {
    super.preStart()
    informationModelRoot ! AddressedV2(DoorStatePath, defaultSystem,
      Subscribe(defaultForAnyVariableValue(includeOwnChanges = false)))
  }

  // Paused has no uptime case, so time with the door open is left out of the runtime.
  when(Running) {
    case Event(Changed(`DoorStatePath`, _, ValueOnly(PauseTrigger())), _) =>
      goto(Paused)
  }

  when(Paused) {
    case Event(Changed(`DoorStatePath`, _, ValueOnly(ResumeTrigger())), _) =>
      // Resuming neither resets nor reports; the next uptime notification adds only the step since
      // the previous notification.
      goto(Running)
    // A state change to off while the door is open ends the measurement, as it does while Running.
    case Event(Changed(`MeasuredValuePath`, _, ValueOnly(symbollists.State.ValueType(value @ NotMeasuredValue()))), _) =>
      logger.debug(s"Measured information model variable no longer is the measured value but $value. Stopping measurement.")
      goto(Idle)
    // The stop cases are repeated here because the inherited ones are registered for Running only.
    case Event(Changed(`FunctionCmdPath`, _, ValueOnly(Cmd.Stop)), _) =>
      receiver ! Duration.ZERO
      goto(Idle) using Duration.ZERO
  }
}

object AgitationRuntimeStopwatchActor {

  def props(informationModelRoot: ActorRef,
            agitationPath: structure.Path,
            doorPath: structure.Path,
            upTimePath: CanonicalPath,
            receiver: ActorRef
             ) = Props(new AgitationRuntimeStopwatchActor(
    informationModelRoot = informationModelRoot,
    agitationPath = agitationPath,
    doorPath = doorPath,
    upTimePath = upTimePath,
    receiver = receiver))
}

/**
 * Measures how long the door stays in a measured state and writes the duration to `stateDurationPath`.
 */
class LidDoorStateDurationStopwatchActor(
                                          val informationModelRoot: ActorRef,
                                          val upTimePath: CanonicalPath,
                                          doorPath: structure.Path,
                                          stateDurationPath: structure.Path,
                                          isMeasuredState: (symbollists.Lid.State.Symbol) => Boolean
                                          ) extends ValueTriggeredStopwatchActor[symbollists.Lid.State.Symbol](
  resetOnStart = true,
  resetOnStop = true
)(symbollists.Lid.State.ValueType) {

  /**
   * Child actor that turns each reported Duration into a Write of a Duration-typed variable value
   * at stateDurationPath; as an inner class it uses this actor's root and path.
   */
  class Writer extends Actor {
    def receive = {
      case duration: Duration =>
        informationModelRoot ! AddressedV2(
          stateDurationPath,
          defaultSystem,
          Write(
            VariableValue(
              duration)(
              valueType = DurationValueType
            )))
    }
  }

  protected[this] val MeasuredValuePath = (doorPath / StateElement).canonicalized
  protected[this] val MeasuredValue = TriggerExtractor[symbollists.Lid.State.Symbol](isMeasuredState)
  /**
   * With both resets on, each measured period writes zero, then the growing duration, then zero
   * again when the state leaves the measured value.
   */
  val receiver = context.actorOf(Props(new Writer))
}

object LidDoorStateDurationStopwatchActor {

  def props(
             informationModelRoot: ActorRef,
             upTimePath: CanonicalPath,
             doorPath: structure.Path,
             stateDurationPath: structure.Path,
             isMeasuredState: (symbollists.Lid.State.Symbol) => Boolean
             ) = Props(
    new LidDoorStateDurationStopwatchActor(
      informationModelRoot = informationModelRoot,
      upTimePath = upTimePath,
      doorPath = doorPath,
      stateDurationPath = stateDurationPath,
      isMeasuredState = isMeasuredState))

  /**
   * Counts time while the lid is Opened and writes it under the OpenedDuration sub-element.
   */
  def openedDurationProps(
                           informationModelRoot: ActorRef,
                           upTimePath: CanonicalPath,
                           doorPath: structure.Path
                           ) = props(
    informationModelRoot = informationModelRoot,
    upTimePath = upTimePath,
    doorPath = doorPath,
    stateDurationPath = doorPath / LidFunctionSubElements.OpenedDuration,
    isMeasuredState = _ == symbollists.Lid.State.Opened)

  /**
   * Counts time in any lid state but Locked and writes it under the UnlockedDuration sub-element.
   */
  def unlockedDurationProps(
                             informationModelRoot: ActorRef,
                             upTimePath: CanonicalPath,
                             doorPath: structure.Path
                             ) = props(
    informationModelRoot = informationModelRoot,
    upTimePath = upTimePath,
    doorPath = doorPath,
    stateDurationPath = doorPath / LidFunctionSubElements.UnlockedDuration,
    isMeasuredState = _ != symbollists.Lid.State.Locked)
}

/**
 * Measures how long a notification channel stays suspended.
 */
class SuspensionStopwatchActor(
                                val informationModelRoot: ActorRef,
                                val upTimePath: CanonicalPath,
                                channelPath: structure.Path,
                                val receiver: ActorRef
                                ) extends ValueTriggeredStopwatchActor[symbollists.NotificationChannel.State.Symbol](resetOnStart = true)(symbollists.NotificationChannel.State.ValueType) {

  protected[this] val MeasuredValuePath = (channelPath / StateElement).canonicalized
  /**
   * Each suspension starts from zero; when it ends, the receiver keeps the last total because
   * resetOnStop is false.
   */
  protected[this] val MeasuredValue = TriggerExtractor[symbollists.NotificationChannel.State.Symbol](_ == NotificationChannel.State.Suspended)
}

object SuspensionStopwatchActor {

  def props(informationModelRoot: ActorRef,
            upTimePath: CanonicalPath,
            channelPath: structure.Path,
            receiver: ActorRef): Props = Props(new SuspensionStopwatchActor(
    informationModelRoot = informationModelRoot,
    upTimePath = upTimePath,
    channelPath = channelPath,
    receiver = receiver))
}

/**
 * An actor that is controlled via its input - {@link see{com.renvaro.controller.common.informationmodel.logic.StopwatchActor}}'s input
 */
class ManuallyControlledStopwatchActor(
                                         val informationModelRoot: ActorRef,
                                         val upTimePath: CanonicalPath,
                                         val receiver: ActorRef
                                         ) extends StopwatchActor(resetOnStart=true)

object ManuallyControlledStopwatchActor {

  /**
   * The stopwatch runs only between StartStopwatch and StopStopwatch; with resetOnStart true,
   * every start reports zero first.
   */
  def props(
             informationModelRoot: ActorRef,
             upTimePath: CanonicalPath,
             receiver: ActorRef
             ) = Props(new ManuallyControlledStopwatchActor(
    informationModelRoot = informationModelRoot,
    upTimePath = upTimePath,
    receiver = receiver
  ))
}
