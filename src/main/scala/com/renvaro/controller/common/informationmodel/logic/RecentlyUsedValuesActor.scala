/*
 * Keeps a stored list of recently used values of one variable, adding a value only once it has
 * stopped changing. An FSM actor reads the stored list, then subscribes to the variable. It stays
 * Unstable while changes keep arriving and turns Stable when the state timeout fires; at that
 * point the settled value goes to the front of the list and the list is written back. All requests
 * go through the information-model root actor, and a subscribed delay variable can retune the
 * Unstable timeout at any time.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{FSM, ActorRef}
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.realm.SystemRealm
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{SimpleValueType, ValueOnly, VariableValue}
import com.renvaro.controller.common.informationmodel.constants.GeneralElements.RecentlyUsedDelayElement
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.utils.akka.{AkkaLogging, RichActorRef}
import com.renvaro.controller.utils.math.Precision
import com.renvaro.controller.utils.time._
import com.renvaro.controller.common.informationmodel.messages._
import akka.actor.Actor
import akka.actor.Props
import org.joda.time.{Duration, DateTime}

object RecentlyUsedValuesActor {
  trait State

  case object InitializingList extends State
  case object InitializingValue extends State
  case object Stable extends State
  case object Unstable extends State

  /**
   * Derives both variable paths as children of functionPath and defaults to ten entries with
   * subscription on.
   */
  def props[A](informationModelRoot: ActorRef,
               functionPath: Path,
               systemPath: Path,
               valuePrecision: Precision[A],
               maxListEntries: Int = 10,
               subscribe: Boolean = true)(implicit valueType: SimpleValueType[A]): Props = Props(new RecentlyUsedValuesActor[A](
    informationModelRoot,
    functionPath / FunctionSubElements.SPElement,
    functionPath / FunctionSubElements.RecentlyUsedSPElement,
    systemPath,
    valuePrecision,
    maxListEntries,
    subscribe))

  /**
   * Same path derivation, but goes through the auxiliary constructor, which uses
   * systemRealm.rootPath as the system path.
   */
  def props[A](informationModelRoot: ActorRef,
               functionPath: Path,
               systemRealm: SystemRealm,
               valuePrecision: Precision[A],
               maxListEntries: Int,
               subscribe: Boolean)(implicit valueType: SimpleValueType[A]): Props =
    Props(new RecentlyUsedValuesActor[A](
      informationModelRoot,
      functionPath / FunctionSubElements.SPElement,
      functionPath / FunctionSubElements.RecentlyUsedSPElement,
      systemRealm,
      valuePrecision,
      maxListEntries,
      subscribe))
}

class RecentlyUsedValuesActor[A](val informationModelRoot: ActorRef,
                                 valuePath: Path,
                                 recentlyUsedPath: Path,
                                 systemPath: Path,
                                 valuePrecision: Precision[A],
                                 maxListEntries: Int,
                                 subscribe: Boolean)(implicit valueType: SimpleValueType[A])
  extends Actor with FSM[RecentlyUsedValuesActor.State, VariableValue[A]] with AkkaLogging {
  def this(informationModelRoot: ActorRef,
           valuePath: Path,
           recentlyUsedPath: Path,
           systemRealm: SystemRealm,
           valuePrecision: Precision[A],
           maxListEntries: Int,
           subscribe: Boolean)(implicit valueType: SimpleValueType[A]) =
    this(informationModelRoot,
      valuePath,
      recentlyUsedPath,
      systemRealm.rootPath,
      valuePrecision,
      maxListEntries,
      subscribe)

  import RecentlyUsedValuesActor._

  /**
   * Replaced whenever the subscribed delay variable changes; until then Unstable falls back to
   * 8000 ms.
   */
  private[this] var remoteRecentlyUsedDelay = Duration.millis(8000)
  private[this] var localRecentlyUsedDelay = Duration.ZERO
  /**
   * Because this is fixed at true, newStableTimestamp adds localRecentlyUsedDelay and different
   * compares with lt/gt rather than substantiallyDifferent.
   */
  private[this] val isLocalChange = true

  private[this] lazy val delayPath =
    systemPath / BaseElements.UserInterfaceElement / RecentlyUsedDelayElement canonicalized

  /**
   * The read answer drives InitializingList; the delay subscription feeds whenUnhandled in every
   * state.
   */
  override def preStart() {
    informationModelRoot ! AddressedV2(recentlyUsedPath, SessionData.defaultSystem, Read)
    informationModelRoot ! AddressedV2(delayPath, SessionData.defaultSystem, Subscribe(SubscriptionProperties.forVariableValue[Duration]()))
  }

  def newStableTimestamp(changedAt: DateTime = new DateTime) =
    changedAt + (if (isLocalChange) localRecentlyUsedDelay else remoteRecentlyUsedDelay)

  /**
   * Clamped at zero: a timestamp 3 s ahead gives 3 s, one 2 s in the past gives zero.
   */
  def remainingUnstableDuration(timeStamp: DateTime): Duration = {
    val remainingMillis = timeStamp - new DateTime()
    DurationIsNumeric.max(remainingMillis, Duration.ZERO)
  }

  /** Matches a change whose old and new values of the handled type differ. */
  object SubstantialChangeTo {
    /**
     * Needs an old value (Some) as well, so a change with no previous value never counts as
     * substantial.
     */
    def unapply(change: Changed[_]): Option[VariableValue[A]] = change match {
      case Changed(_, Some(ValueOnly(valueType(oldValue))), newState@ValueOnly(valueType(newValue))) if different(oldValue)(newValue) =>
        Some(newState.cast[A](valueType))
      case _ => None
    }
  }

  private def different(x: A)(y: A): Boolean =
    if (isLocalChange) valuePrecision.lt(x, y) || valuePrecision.gt(x, y) else valuePrecision.substantiallyDifferent(x, y)

  val seqType = valueType.seqType

  /**
   * Drops entries that are not different from the new value, prepends it, then truncates. With [3,
   * 5, 7], value 5 and a maximum of 3, the result is [5, 3, 7].
   */
  def updateList(value: VariableValue[A]) {
    recentlyUsed = (value.value +: recentlyUsed.filter(different(value.value))).take(maxListEntries)
    informationModelRoot !<- AddressedV2(recentlyUsedPath,
                                         SessionData.defaultSystem,
                                         Write(VariableValue(recentlyUsed)))
  }

  var recentlyUsed = Seq.empty[A]

  // Placeholder data with the default subject id, replaced by the first real value.
  startWith(InitializingList, VariableValue[A](implicitly[SimpleValueType[A]], VariableValue.defaultSubjectId))

  // Only a sequence-typed read of recentlyUsedPath matches. Subscribing only afterwards ensures
  // the list is loaded before any value change is merged into it. With subscribe false, the actor
  // advances only if Changed messages arrive from elsewhere.
  when(InitializingList) {
    case Event(ReadResponse(`recentlyUsedPath`, ValueOnly(seqType(list))), _) => {
      recentlyUsed = list
      if (subscribe) {
        informationModelRoot ! AddressedV2(valuePath, SessionData.defaultSystem, Subscribe(SubscriptionProperties.forVariableValue[A]()))
      }

      goto(InitializingValue)
    }
  }

  // Every transition into or within this state sets its own forMax, so this default applies only
  // where none is given.
  when(Unstable, stateTimeout = remoteRecentlyUsedDelay.asScala) {
    case Event(SubstantialChangeTo(value), _) =>
      stay using value forMax remainingUnstableDuration(newStableTimestamp()).asScala
    // Same-typed changes that are not substantial still replace the data. They restart the timeout
    // from the value's own timestamp rather than from now.
    case Event(Changed(_, _, value: VariableValue[_]), _) if valueType == value.valueType =>
      stay using value.cast[A](valueType) forMax remainingUnstableDuration(newStableTimestamp(value.timestamp)).asScala
    // The data now holds the last value seen before things went quiet, and that value is recorded.
    case Event(StateTimeout, lastValue) => {
      updateList(lastValue)
      goto(Stable)
    }
  }

  // A change with no old value, or one within precision, falls through to whenUnhandled.
  when(Stable) {
    case Event(SubstantialChangeTo(value), _) =>
      goto(Unstable) using value forMax remainingUnstableDuration(newStableTimestamp()).asScala
  }

  when(InitializingValue) {
    case Event(Changed(_, _, value: VariableValue[_]), _) if valueType == value.valueType => {
      val newValue = value.cast[A](valueType)
      val remaining = remainingUnstableDuration(newStableTimestamp(value.timestamp))
      // A value timestamped far enough ahead waits in Unstable. Otherwise it is recorded
      // immediately.
      if (remaining.isLongerThan(Duration.ZERO)) {
        goto(Unstable) using newValue forMax remaining.asScala
      } else {
        updateList(newValue)
        goto(Stable) using newValue
      }
    }
  }

  // setStateTimeout changes only the default for later entries into Unstable, not a timer already
  // running.
  whenUnhandled {
    case Event(Changed(`delayPath`, _, ValueOnly(delay: Duration)), _) => {
      remoteRecentlyUsedDelay = delay
      setStateTimeout(Unstable, Some(remoteRecentlyUsedDelay.asScala))
      stay()
    }
  }

  // Must run after all when blocks so the initial state and its timeout are set up.
  initialize()
}
