package com.renvaro.controller.common.informationmodel.logic.alarm

import akka.actor.{Cancellable, Actor}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import com.renvaro.controller.common.informationmodel.events.{LocalizerFromMetadata, RemoteAwareLocalizer, EventSink}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Alarm
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, VariableValue, VariableMetadata}
import com.renvaro.controller.utils.time._
import org.joda.time.{Duration => JodaDuration}
import com.renvaro.controller.utils.akka.AkkaLogging
import scala.concurrent.duration._

object AlarmMonitor {
  /**
   * Private, so only this actor's own timer can send it.
   */
  private case object Evaluate
}

/**
  * Implements logic for monitoring and implementing one alarm.
  * An extending class MUST implement [[targetMetadata]] and [[functionName]].
  * @param valueType Numeric value type of A
  * @param localizableMetadata Can convert [[targetMetadata]] to a [[RemoteAwareLocalizer]].
  * @tparam A Type of the value monitored by this function.
  */
abstract class AlarmMonitor[A] private[alarm] (implicit val valueType: NumericValueType[A],
                                               localizableMetadata: LocalizerFromMetadata[A])
  extends Actor with InformationModelComponent with ForwarderEventSinkComponent with AlarmPaths with AkkaLogging
  with AlarmLogicEvents[A] {
  import com.renvaro.controller.common.informationmodel.logic.alarm.AlarmMonitor._

  import context.dispatcher

  /**
   * Implicit for calls in this actor that need an EventSink, such as event submission.
   */
  implicit val eventSink: EventSink = ForwarderEventSink()

  /**
    * Symbol identifying the monitored function. (SubFilling, Coss ...)
 *
    * @return
    */
  protected[this] def functionName: String

  /**
    * Provides the metadata describing the function's target data.
    * @return
    */
  protected[this] def targetMetadata: VariableMetadata[A]

  /**
    * Can translate between a Localized path and the full remote path as well as a [[VariableValue]] from [[A]].
    */
  protected[this] lazy val valueLocalizer: RemoteAwareLocalizer[A] = localizableMetadata(targetMetadata)

  /**
    * Returns the actual value monitored by this function.
    * @return
    */
  protected[this] def target: A

  /**
    * Is this function enabled?
    * @return
    */
  protected[this] def isEnabled: Boolean

  /**
    * Subscriptions to Variables required by this functions.
    * @return
    */
  protected[this] def subscribes: Seq[AddressedV2[Subscribe]]

  /**
    * For how long the status of this function must be stable, until it switches into a new state?
    * @return
    */
  protected[this] def delay: JodaDuration

  /**
    * Evaluates the current state of this function. This is called if target, delay or enabled state of this function was changed.
    * @return
    */
  protected[this] def evaluate(): Seq[AddressedV2[Write[_]]]

  /**
    * The current State of this function
    * @return
    */
  protected[this] def state = _state; private[this] var _state: Alarm.State.Symbol = Alarm.State.Idle
  protected[this] def state_=(newState: Alarm.State.Symbol): Unit = _state = newState

  /**
    * If this function is enabled or not. If this [[None]] (default), this functions enabled state is unkown.
    */
  protected[this] var functionEnabledOpt: Option[Boolean] = None

  override def preStart(): Unit = {
    super.preStart()
    informationModelRoot ! SubscribeMultiple(subscribes)
    // Publishes the initial Idle state, so the model shows a defined state before any data
    // arrives.
    informationModelRoot ! AddressedV2(AlarmStatePath, SessionData.defaultSystem, Write(VariableValue(_state)))
  }

  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    super.preRestart(reason, message)
    context.become(monitoring)
  }

  /**
    * Called, to apply the initial data required by this function.
    * @param changes Initial data. Will at least contain one [[Response]]-Message for each subscription returned by [[subscribes]]
    */
  protected[this] def processInitialChanges(changes: Seq[Response])

  /**
    * Evaluates a bunch of [[Response]] messages received for all the subscribed variables, updates the local caches in the extending class and evaluates
    * the new state of the monitored function.
    * @param changes Bunch of variable updates. (value change).
    */
  protected[this] def processChanges(changes: Seq[Response])

  /**
    * Initial receive method - should only be active immediately after this [[Actor]] was started or restarted.
    * On reception of ChangedMultiple messages, it delegates the processing to [[processInitialChanges]] and completes the initialization of this Actor.
    * @return
    */
  protected[this] def initialize: Receive = {
    case ChangedMultiple(changes) =>
      val subscribedPaths = subscribes map { _.path }
      // intersect counts duplicates, so every subscribed path must appear in changes at least as
      // often as it is subscribed. Subscribed [a, b] with changes [a, a, c] gives size 1, not 2,
      // and fails. A failed require throws IllegalArgumentException and fails the actor.
      require(subscribedPaths.intersect(changes map { _.path }).size == subscribedPaths.size,
        "There MUST be a response for every subscribed path! " +
          s"Missing responses for ${subscribedPaths.diff(changes map { _.path })} in $changes")
      processInitialChanges(changes)
      context become monitoring
  }

  def receive: Receive = initialize

  /**
    * Standard receive method. On reception of ChangedMultiple messages, it delegates the processing to [[processChanges]].
    * @return
    */
  protected[this] def monitoring: Receive = {
    case ChangedMultiple(changes) =>
      processChanges(changes)
    case Evaluate =>
      evaluateAndUpdateModel()
  }

  /**
    * Tracks any delayed switching.
    *
    * @param state State towards which this function should switch, if the state has been stable for the configured time.
    * @param started When the value of this [[Delayed]] was first observed (and [[reevaluateTimeout]] scheduled).
    */
  private[this] case class Delayed(state: Alarm.State.Symbol, started: Long) {
    /**
     * Stable only once strictly more than the current delay has passed since the state was first
     * seen pending. With a 5 s delay, a check at exactly 5 s is not yet stable. System.nanoTime is
     * monotonic, so wall-clock jumps do not shorten or stretch the delay.
     */
    def isStable: Boolean = System.nanoTime() - started > delayDuration.toNanos
  }
  private[this] var delayed: Option[Delayed] = None
  private[this] var reevaluateTimeout: Option[Cancellable] = None

  /**
    * Called to set a new, potentially delayed state.
    * This updaes [[_state]] and marks any changes in [[delayed]].
    * @param newState New state.
    * @return Seq of WriteMessages (containing 0 or 1 element).
    */
  protected[this] def updateStateDelayed(newState: Alarm.State.Symbol): Seq[AddressedV2[Write[Alarm.State.Symbol]]] = {
    val oldState = _state
    // Only a switch into Idle skips the delay. Every other switch waits for stabilization.
    if (_state != Alarm.State.Idle && newState == Alarm.State.Idle) {
      // Any state except Idle is reset immediately
      _state = newState
      resetDelayed()
    } else {
      delayed.fold {
        // Currently no state switch delayed
        if (newState != _state) {
          // A zero or negative delay switches without scheduling anything.
          if (delay isLongerThan JodaDuration.ZERO)
          // wait for stabilization of new state (according to configured delay)
            scheduleDelayTask(newState)
          else {
            // update immediately
            _state = newState
          }
        }
      } { delayedState =>
        if (delayedState.state == newState && delayedState.isStable) {
          _state = newState
          resetDelayed()
        } else if (newState == _state) {
          // The observed state fell back to the current one, so the pending switch is dropped and
          // its timer cancelled.
          resetDelayed()
        } else if (newState != Alarm.State.Idle) {
          // update new state, but keep original 'started'
          delayed = Some(delayedState.copy(state = newState))
        }
      }
    }
    if (_state != oldState) {
      // When functionEnabledOpt is None, forall yields true, so only Some(false) or isEnabled
      // being false suppresses the event. The state write below is sent either way.
      if (functionEnabledOpt.forall(identity) && isEnabled) {
        // Report if the state changed and the function is currently enabled or has never reported it without being enabled.
        submitAlarmEvent(state)(logger)
      }
      Seq(AddressedV2[Write[Alarm.State.Symbol]](AlarmStatePath, SessionData.defaultSystem, Write(VariableValue(_state))))
    } else Seq.empty
  }

  /**
    * Called when a potentially delayed state should be reset.
    */
  private[this] def resetDelayed(): Unit = {
    cancelReevaluation()
    delayed = None
  }

  /**
   * Read on every call, so a changed delay affects isStable at once, while an already scheduled
   * timer keeps the old duration.
   */
  @inline private[this] def delayDuration: FiniteDuration = delay.asScala

  /**
    * Called to establish a new delayed state.
    * @param delayedState The new delayed state.
    */
  private[this] def scheduleDelayTask(delayedState: Alarm.State.Symbol): Unit = {
    delayed = Some(Delayed(delayedState, System.nanoTime()))
    scheduleReEvaluation()
  }

  private[this] def cancelReevaluation(): Unit = {
    reevaluateTimeout.foreach(_.cancel())
    reevaluateTimeout = None
  }

  /**
    * Schedules a [[Evaluate]] message to ourself in order to make sure that the delay state is reevaluated when [[delay]] elapsed.
    */
  private[this] def scheduleReEvaluation(): Unit = {
    // Leaves at most one pending Evaluate, so a stale timer cannot trigger a second re-evaluation.
    cancelReevaluation()
    // The scheduled closure runs on a dispatcher thread outside this actor, so the actor reference
    // is captured here rather than read from the context when the timer fires.
    val selfie = self
    reevaluateTimeout = Some(context.system.scheduler.scheduleOnce(delayDuration) {
      selfie ! Evaluate
    })
  }

  /**
    * To be called, when data (input or configuration) changed.
    * @param additionalWrites Any additional writes to be executed in context of this update.
    */
  protected[this] def evaluateAndUpdateModel(additionalWrites: Seq[AddressedV2[Write[_]]] = Seq.empty): Unit = {
    // A disabled function is forced to Idle, which bypasses the delay. additionalWrites are sent
    // even when disabled.
    val writes = (if (isEnabled) evaluate()
    else if (_state != Alarm.State.Idle) updateStateDelayed(Alarm.State.Idle)
    else Seq.empty) ++ additionalWrites
    // Nothing is sent when there is no change and no extra write.
    if (writes.nonEmpty)
      informationModelRoot ! WriteMultiple(writes)
  }

  /**
    * This will create a [[AddressedV2]] for a Subscribe message, to observe a path.
    * @param path Path to observe
    * @return Message-Envelope for [[informationModelRoot]]
    */
  protected[this] def subscribe(path: Path): AddressedV2[Subscribe] = {
    AddressedV2(path, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue(false)))
  }
}
