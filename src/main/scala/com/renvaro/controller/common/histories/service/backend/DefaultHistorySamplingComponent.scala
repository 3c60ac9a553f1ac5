/*
 * Runs the history sampling as a two-phase actor: StartSampling starts a browse of the model, and
 * each BrowseResponse may spawn further browse requests or create subscriptions. The actor leaves
 * the initializing phase only when the last outstanding browse has answered. Then it initializes
 * the database, sends one all-Bad sample, calls the callback and switches to sampling. In the
 * sampling phase a child scheduler turns timer ticks into TakeSample messages, and each one
 * persists a snapshot of the latest value per path. All mutable state lives in the actor's private
 * vars and is touched only from its message handlers.
 */
package com.renvaro.controller.common.histories.service.backend

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.histories.api.request.Stop
import com.renvaro.controller.common.histories.api.response.Stopped
import com.renvaro.controller.common.histories.service._
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{*::, CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{HistoryKind, Quality, State}
import com.renvaro.controller.common.informationmodel.symbollists.Quality.QualityClassification
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType, VariableValue}
import com.renvaro.controller.utils.akka.{AkkaLogging, NameWithSequenceNumberSupport}
import com.renvaro.controller.utils.time._
import org.joda.time.DateTime

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Implements a HistorySamplingComponent by delegating requests to a separate actor.
 *
 * When started, the actor browses the nodes below the includes (or the whole model if there are none),
 * skipping the excludes, and looks for variables whose history kind says that their history is available.
 * All of these variables are observed and their current values are periodically saved in the persistence layer.
 * Furthermore, the enabled and state sub elements of function nodes are observed. If a function becomes disabled,
 * its SP and PV variables get the quality BadOutOfService; if it is switched off, its SP variable does.
 */
trait DefaultHistorySamplingComponent extends HistorySamplingComponent {
  // The actor sends requests to informationModelRoot and samples to persistenceActor, so both
  // components must be mixed in.
  this: InformationModelComponent with HistoryPersistenceComponent =>

  protected[this] def historyServiceSettingsV2: HistoryServiceSettingsV2

  /**
   * An empty includes set means browsing starts at the model root; onStartSampling receives the
   * set of sampled paths once browsing has finished.
   */
  class SamplingActor(includes: Set[CanonicalPath],
                      excludes: Set[CanonicalPath],
                      onStartSampling: Set[CanonicalPath] => Unit) extends Actor with AkkaLogging {

    private[this] var scheduler: Option[ActorRef] = None

    /**
     * A path leaves this set when a change arrives while its stored value is not good, and the set
     * is rebuilt from the good values after each persisted sample.
     */
    private[this] var precedingQualityIsGood: Set[CanonicalPath] = Set.empty
    private[this] var variableValueByPath: Map[CanonicalPath, VariableValue[_]] = Map.empty
    /**
     * Browse requests still awaiting a response; when it becomes empty, browsing is complete.
     */
    private[this] var remainingPaths: Set[Path] = Set.empty

    private[this] var disabledFunctions: Set[CanonicalPath] = Set.empty
    private[this] var stateOffFunctions: Set[CanonicalPath] = Set.empty

    /**
     * Function base paths whose enabled and state elements are already subscribed, so that SP and
     * PV together create only one pair of subscriptions.
     */
    private[this] var observedActiveBasepaths: Set[CanonicalPath] = Set.empty

    /**
     * Being a key here means the variable is inactive; the value is the quality it had before, or
     * None if no value had been stored yet.
     */
    private[this] var variableQualityBeforeInactivatedByPath: Map[CanonicalPath, Option[Quality.Symbol]] = Map.empty

    private[this] def isActive(path: CanonicalPath): Boolean = !variableQualityBeforeInactivatedByPath.contains(path)

    /**
     * These extractors match a Changed message only if its value has the given type, so the
     * patterns below can safely bind a Boolean or a State.
     */
    private[this] val EnabledChange = Changed.VariableChangedWithValueType(ValueType.BooleanValueType)
    private[this] val StateChange = Changed.VariableChangedWithValueType(State.ValueType)

    def receive: Receive = initializing

    private[this] val handleNonSamplingSubscriptions: Receive = {
      // functions without a state or enabled element are ignored
      case PathNotFound(_ *:: (FunctionSubElements.StateElement | FunctionSubElements.EnabledElement), _, _) =>
      // Both phases handle these messages, because the enabled and state subscriptions are made
      // during browsing.
      case EnabledChange(Changed(path *:: FunctionSubElements.EnabledElement, _, ValueOnly(enabled))) =>
        if (enabled) {
          disabledFunctions -= path.canonicalized
        } else {
          disabledFunctions += path.canonicalized
        }
        adaptQualityAfterActivenessChange(path.canonicalized)
      // A state other than On, Off or Error leaves stateOffFunctions unchanged, but the qualities
      // are still recomputed.
      case StateChange(Changed(path *:: FunctionSubElements.StateElement, _, ValueOnly(state))) =>
        if (state == State.On) {
          stateOffFunctions -= path.canonicalized
        } else if (state == State.Off || state == State.Error) {
          stateOffFunctions += path.canonicalized
        } else {
          logger.warn(s"Unhandled state: '${state}'")
        }
        adaptQualityAfterActivenessChange(path.canonicalized)
    }

    private[this] def stopReceive: Receive = {
      case Stop =>
        sender() ! Stopped
        context.stop(self)
    }

    /**
     * If every include is excluded, no Browse is sent, so no BrowseResponse arrives and
     * goToSampling is never reached.
     */
    private[this] def initializing: Receive = (stopReceive orElse handleNonSamplingSubscriptions) orElse {
      case StartSampling =>
        if (includes.nonEmpty) {
          includes foreach browse
        } else {
          browse(Path.empty)
        }

        if (remainingPaths.isEmpty) {
          logger.warn("It seems that the excludes (" + excludes.toSeq.sortBy(_.toString).mkString(",") + ") " +
            "have neutralized the includes (" + includes.toSeq.sortBy(_.toString).mkString(",") + "). " +
            "So that nothing will be sampled.")
        }
      // Subscriptions are made while the browse is still running, so changes can arrive before
      // sampling starts.
      case Changed(path, _, variableValue: VariableValue[_]) => // during browsing we already subscribed to changes
        record(path.canonicalized, variableValue)
      case BrowseResponse(path, itemInfo) =>
        handleBrowseResponse(path.canonicalized, itemInfo)
    }

    private[this] def sampling: Receive = (stopReceive orElse handleNonSamplingSubscriptions) orElse {
      case Changed(path, _, variableValue: VariableValue[_]) =>
        record(path.canonicalized, variableValue)
      case TakeSample =>
        reportCurrentValue()
    }

    private[this] def goToSampling(): Unit = {
      if (variableValueByPath.isEmpty) {
        logger.warn("No variable nodes with history found. No historical data will be recorded.")
      }
      // The first Tick comes only after one sampling interval, so InitializeDatabase and the
      // initial sample reach the persistence actor first; Akka keeps their order between one
      // sender and one receiver.
      scheduler = Some(context.actorOf(HistorySchedulerActor.props))
      val valueTypeByPaths =
        variableValueByPath.
          mapValues(_.valueType).
          view.force // materialize the lazy mapValues view
      persistenceActor ! InitializeDatabase(valueTypeByPaths)
      initialReporting()

      onStartSampling(variableValueByPath.keySet)

      context.become(sampling)
    }

    private[this] def adaptQuality[T](vv: VariableValue[T], q: Quality.Symbol): VariableValue[T] = vv.copy(quality = q)

    /**
     * SP goes out of service when the function is disabled or off, PV only when it is disabled;
     * for an enabled function in state Off, SP becomes BadOutOfService and PV keeps its quality.
     */
    private[this] def adaptQualityAfterActivenessChange(path: CanonicalPath): Unit = {
      processPathForActiveness((path / FunctionSubElements.SPElement).canonicalized,
        disabledFunctions(path) || stateOffFunctions(path))
      processPathForActiveness((path / FunctionSubElements.PVElement).canonicalized,
        disabledFunctions(path))
    }

    private[this] def processPathForActiveness(path: CanonicalPath, goingInactive: Boolean): Unit = {
      if (goingInactive) {
        // The quality is saved only on the first deactivation, so repeated deactivation cannot
        // overwrite it with BadOutOfService.
        if (isActive(path)) {
          variableQualityBeforeInactivatedByPath = variableQualityBeforeInactivatedByPath.updated(path, variableValueByPath.get(path).map(_.quality))
        }
        for {vv <- variableValueByPath.get(path)} {
          variableValueByPath = variableValueByPath.updated(path, adaptQuality(vv, Quality.BadOutOfService))
        }
      } else {
        // On reactivation the saved quality is restored only if one was saved and the value
        // exists; the inactive marker is always removed.
        for {
          oldQualityOpt <- variableQualityBeforeInactivatedByPath.get(path)
          oldQuality <- oldQualityOpt
          vv <- variableValueByPath.get(path)
        } {
          variableValueByPath = variableValueByPath.updated(path, adaptQuality(vv, oldQuality))
        }
        variableQualityBeforeInactivatedByPath -= path
      }
    }

    private[this] def record(path: CanonicalPath, variableValue: VariableValue[_]) {
      if (!variableValueByPath.get(path).exists(_.quality.isGood)) {
        precedingQualityIsGood -= path
      }

      if (isActive(path)) {
        variableValueByPath = variableValueByPath.updated(path.canonicalized, variableValue)
      } else {
        variableValueByPath = variableValueByPath.updated(path.canonicalized, adaptQuality(variableValue, Quality.BadOutOfService))
        variableQualityBeforeInactivatedByPath = variableQualityBeforeInactivatedByPath.updated(path.canonicalized, Some(variableValue.quality))
      }
    }

    private[this] def browse(path: Path): Unit = {
      // Excluded paths are neither requested nor counted as outstanding.
      if (isNotExcluded(path)) {
        remainingPaths += path
        informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Browse)
      }
    }

    private[this] def subscribe(path: Path): Unit = {
      informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue(includeOwnChanges = false)))
    }

    /**
     * Every path is first persisted as Bad and not continuously good, so history starts with a
     * marker of unknown data.
     */
    private[this] def initialReporting(): Unit = {
      val values = variableValueByPath map {
        case (path, variableValue) =>
          path ->
            SampleHolder(
              variableValue = adaptQuality(variableValue, Quality.Bad),
              wasContinuouslyGood = false
            )
      }
      persistenceActor ! SampledValues(DateTime.now, values)
    }

    private[this] def reportCurrentValue(): Unit = {
      val values = variableValueByPath map {
        case (path, variableValue) =>
          path ->
            SampleHolder(
              variableValue,
              precedingQualityIsGood(path)
            )
      }
      val newTimestamp = DateTime.now
      // DateTime has millisecond resolution, so two ticks within the same millisecond would
      // collide; only the first of them is persisted.
      if (newTimestamp == lastTimestamp) {
        logger.warn(s"Ignoring samples with same timestamp ${newTimestamp}")
      } else {

        logger.debug("Sample values to save at " + newTimestamp)
        persistenceActor ! SampledValues(newTimestamp, values)
        lastTimestamp = newTimestamp
        // For example, if a is good and b is Bad when the sample is sent, the set becomes {a}.
        precedingQualityIsGood =
          variableValueByPath.
            collect {
              case (path, variableValue) if variableValue.quality.isGood => path
            }(collection.breakOut)
      }
    }
    /**
     * Starts at the epoch so that the first sample is never treated as a duplicate.
     */
    private[this] var lastTimestamp: DateTime = new DateTime(0L)

    /**
     * Children are added to remainingPaths before the emptiness check below, so sampling starts
     * only after the whole subtree has answered; for example {d} becomes {d/a, d/b} and then
     * empties after both replies.
     */
    private[this] def handleBrowseResponse(path: CanonicalPath, itemInfo: ItemInfo): Unit = {
      remainingPaths -= path

      if (isNotExcluded(path)) itemInfo match {
        case DomainInfo(_, children, _) =>
          for (child <- children) {
            browse(path / child)
          }
        case VariableInfo(metadata, vv) =>
          metadata.historyKind.symbol match {
            case HistoryKind.HistoryAvailable =>
              subscribe(path)
              // The value is recorded as BadWaitingForInitialData until the subscription delivers
              // a real value.
              record(path, adaptQuality(vv, Quality.BadWaitingForInitialData))

              // An SP or PV variable is taken to lie below a function node, so its parent's
              // enabled and state elements are observed.
              if (!observedActiveBasepaths(path.init)) {
                path match {
                  case  _ *:: FunctionSubElements.SPElement |
                        _ *:: FunctionSubElements.PVElement =>
                    subscribe((path.init / FunctionSubElements.EnabledElement).canonicalized)
                    subscribe((path.init / FunctionSubElements.StateElement).canonicalized)
                    observedActiveBasepaths += path.init
                  case _ =>
                }
              }

            case _ =>
          }
      }

      if (remainingPaths.isEmpty) {
        goToSampling()
      }
    }

    /**
     * Exclusion is by prefix, so excluding a path excludes its whole subtree.
     */
    private[this] def isNotExcluded(path: Path): Boolean = {
      !excludes.exists {
        subPath =>
          path.startsWith(subPath)
      }
    }
  }

  object SamplingActor extends NameWithSequenceNumberSupport {
    /**
     * Samples one subtree with no excludes and a callback that does nothing.
     */
    def props(basePath: CanonicalPath): Props =
      props(Set(basePath), Set.empty, _ => Unit)

    def props(includes: Set[CanonicalPath],
              excludes: Set[CanonicalPath],
              onStartSampling: Set[CanonicalPath] => Unit = _ => Unit): Props =
      Props(new SamplingActor(includes, excludes, onStartSampling)).
        withDispatcher("com.renvaro.controller.common.histories.service.HistoryService.priority-dispatcher")
  }

  private class HistorySchedulerActor extends Actor {
    import HistorySchedulerActor._

    /**
     * The schedule sends Tick to this actor, first after one interval and then once per interval;
     * each Tick is passed on as TakeSample to samplingActor.
     */
    override def preStart() {
      val samplingInterval: FiniteDuration = historyServiceSettingsV2.samplingInterval.asScala
      context.system.scheduler.schedule(samplingInterval, samplingInterval, self, Tick)
    }

    def receive: Receive = {
      case Tick =>
        samplingActor ! TakeSample
    }
  }

  private object HistorySchedulerActor {
    def props = Props(new HistorySchedulerActor)

    case object Tick
  }

}
