/*
 * Watches a device's maintenance-and-qualification variables in the information model and keeps
 * its qualification status in line with them. Once the bound variables first arrive, the actor
 * caches the current status and starts two child monitors, telling them whether a status exists
 * and which cycle names to use. A report on whether recurring tasks affect qualification, and
 * later flips of the three disqualify settings, drive ensureQualificationStatus, which writes a
 * new status to the information model root. Each observed or written status transition, and each
 * setting flip, is submitted as an event through the implicit event sink.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import akka.actor.{Props, OneForOneStrategy, SupervisorStrategy, ActorRef}
import com.renvaro.controller.common.informationmodel.binding.{InboundVariablesActorWithLifeCycle, BoundVariable, OptionalBoundVariable, VariableWithBinding}
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Write, Changed, SessionData}
import com.renvaro.controller.common.informationmodel.auth.{SystemSubjectId, SubjectId}
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.QualificationStatus
import com.renvaro.controller.common.informationmodel.variables.{ValueType, ValueOnly, VariableValue}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging}
import com.renvaro.controller.common.informationmodel.events.backends.ForwarderEventSinkComponent
import PreventiveMaintenanceHierarchyMonitorActor.{MarginToReadiness, PathToPreventiveMaintenance}

import scala.concurrent.duration._

object MaintenanceAndQualificationMonitorActor {
  /**
   * Builds Props using the given preventive-maintenance lookup, which defaults to an empty partial
   * function.
   */
  def props(informationModelRoot: ActorRef,
            devicePath: Path,
            preventiveMaintenanceMonitors: PathToPreventiveMaintenance = PartialFunction.empty,
            marginToReadiness: MarginToReadiness = PartialFunction.empty)(implicit eventSink: EventSink): Props =
    Props(new MaintenanceAndQualificationMonitorActor(informationModelRoot, devicePath, preventiveMaintenanceMonitors))

  /**
   * Shortcut that starts the monitor with no preventive-maintenance lookups.
   */
  def props(informationModelRoot: ActorRef, devicePath: Path)(implicit eventSink: EventSink): Props =
    Props(new MaintenanceAndQualificationMonitorActor(informationModelRoot, devicePath, PartialFunction.empty))

  /**
   * Handled as a child message; true can move a Disabled status to NotQualified, and false counts
   * as one of the settings being off in isAutoDisqualifyOff.
   */
  case class RecurringTasksAffectsQualification(affectsQualification: Boolean)
}

class MaintenanceAndQualificationMonitorActor private[MaintenanceAndQualificationMonitorActor](
                                                              val informationModelRoot: ActorRef,
                                                              val basePath: Path,
                                                              preventiveMaintenanceMonitors: PathToPreventiveMaintenance
                                                        )
(implicit val eventSink: EventSink)
  extends InboundVariablesActorWithLifeCycle
  with AkkaLogging with PathResolving
  with ForwarderEventSinkComponent
  with InformationModelComponent
  with InformationmodelConfigComponent
  with ActorNamespacedConfigComponent {

  def this(informationModelRoot: ActorRef, basePath: Path)(implicit eventSink: EventSink) = this(informationModelRoot, basePath, PartialFunction.empty)

  import com.renvaro.controller.common.informationmodel.logic.maintenance.MaintenanceAndQualificationMonitorActor._
  import MaintenanceQualificationElements._

  /**
   * Bound-variable messages are tried first, and anything they do not match falls through to the
   * child report handler.
   */
  def receive = receiveBoundVariable orElse handleChildrenMessages

  override def preStart(): Unit = initializeBindings(includeOwnChanges)

  /**
   * A failing child gets the default decider's directive (normally restart), but only 5 retries
   * are allowed within 2 seconds before the child is stopped.
   */
  override def supervisorStrategy: SupervisorStrategy = OneForOneStrategy(maxNrOfRetries = 5, withinTimeRange = 2.seconds)(SupervisorStrategy.defaultDecider)

  /**
   * Passed to initializeBindings in preStart, which runs after construction, so this val is
   * already set by then.
   */
  val includeOwnChanges = false

  private[this] def handleChildrenMessages: Receive = {
    // The report is stored before the check because both ensureQualificationStatus and
    // isAutoDisqualifyOff read it; until a report arrives, no status is ever written.
    case RecurringTasksAffectsQualification(affectsQualification) =>
      recurringTasksAffectsQualification = Some(affectsQualification)
      ensureQualificationStatus(affectsQualification)
  }

  /**
   * Writes a status only after a recurring-task report exists and a status is cached. Example: a
   * cached Disabled with affectsQualification true becomes NotQualified; a cached Qualified with
   * all three disqualify settings and the report false or unset becomes Disabled; any other case
   * writes nothing.
   */
  private[this] def ensureQualificationStatus(affectsQualification: Boolean): Unit = {
    def updateQualifiedStatus(qualification:QualificationStatus.Symbol) {
      // The old value is taken before the cache is overwritten so the event can show the
      // transition; at both call sites the cache is already defined, so the event is raised.
      val oldQualificationStatus = qualifiedStatusCache
      qualifiedStatusCache = Some(qualification)
      // The write goes to the information model root under the default system session and its
      // subject.
      informationModelRoot ! AddressedV2(QualifiedStatusPath, SessionData.defaultSystem, Write(VariableValue(qualification)(QualificationStatus.ValueType, SessionData.defaultSystem.subjectId)))
      //We also create the qualificationevent here, except when we have no known previous value. (Which signals that the initial value is not yet received)
      for (x <- oldQualificationStatus) {
        generateQualifiedStatusEvent(x, qualification, SessionData.defaultSystem.subjectId)
      }
    }

    if (recurringTasksAffectsQualification.isDefined) {
      for (_qualifiedStatusCache <- qualifiedStatusCache) {
        _qualifiedStatusCache match {
          case QualificationStatus.Disabled if affectsQualification => updateQualifiedStatus(QualificationStatus.NotQualified)
          // The guard covers all three alternatives, so any enabled status falls back to Disabled
          // once nothing is left that could disqualify the device.
          case QualificationStatus.NotQualified |
               QualificationStatus.Disqualified |
               QualificationStatus.Qualified if isAutoDisqualifyOff => updateQualifiedStatus(QualificationStatus.Disabled)
          case _ => //Nothing to do
        }
      }
    }
  }

  private[this] val QualifiedStatusPath = resolvePath(MaintenanceAndQualificationElement / QualifiedStatusElement)
  private[this] val DisqualifyAfterHWChangePath = resolvePath(MaintenanceAndQualificationElement / DisqualifyAfterHWChangeElement)
  private[this] val DisqualifyAfterSWChangePath = resolvePath(MaintenanceAndQualificationElement / DisqualifyAfterSWChangeElement)
  private[this] val DisqualifyOnLowDeviceHealthPath = resolvePath(MaintenanceAndQualificationElement / DisqualifyOnLowDeviceHealthElement)

  private[this] val SupportDeviceCyclesPath = resolvePath(MaintenanceAndQualificationElement / SupportsDeviceCyclesElement)
  private[this] val CycleNamePath = resolvePath(MaintenanceAndQualificationElement / CycleNameElement)
  private[this] val CyclesNamePath = resolvePath(MaintenanceAndQualificationElement / CyclesNameElement)

  /**
   * True when each disqualify setting is false or unset and the recurring-task report is false or
   * absent; forall on None counts as off.
   */
  private[this] def isAutoDisqualifyOff = {
    valueOption(disqualifyAfterHWChange).forall(!_) && valueOption(disqualifyAfterSWChange).forall(!_) && valueOption(disqualifyOnLowDeviceHealth).forall(!_) && recurringTasksAffectsQualification.forall(!_)
  }

  //These are stored to decide if (and which) QualificationStatus should be written
  private[this] var recurringTasksAffectsQualification: Option[Boolean] = None
  /**
   * Mirrors the bound qualified status; None means no status value has been received yet, which
   * blocks writes in ensureQualificationStatus.
   */
  private[this] var qualifiedStatusCache: Option[QualificationStatus.Symbol] = None

  /**
   * Raises an on/off event for a setting, attributed to the subject that changed it.
   */
  private[this] def generateSwitcherEvent(eventDefinition:EventDefinition0, path:CanonicalPath, subjectId: SubjectId): Unit = eventDefinition(path, Some(subjectId)).submit

  private[this] def generateQualifiedStatusEvent(oldStatus: QualificationStatus.Symbol,
                                                 newStatus: QualificationStatus.Symbol, subjectId: SubjectId) {
    // Whether the subject is the system itself rather than a person
    def isAutoDisqualification = subjectId == SystemSubjectId.default

    // The event depends only on the new status; the old status plays no part in the choice.
    val definition: EventDefinition0 = newStatus match {
        // -> NotQualified: the qualification feature became available
      case QualificationStatus.NotQualified => Events.qualificationFeatureEnabledEvent
        // -> Disqualified: automatic if written by the system subject, manual otherwise
      case QualificationStatus.Disqualified => if (isAutoDisqualification) Events.deviceAutomaticallyDisqualifiedEvent else Events.deviceManuallyDisqualifiedEvent
        // -> Qualified: manual qualification
      case QualificationStatus.Qualified => Events.deviceManuallyQualifiedEvent
        // -> Disabled: the qualification feature was disabled
      case QualificationStatus.Disabled =>
        Events.qualificationFeatureDisabledEvent
      // Any symbol other than the four handled ones throws, failing the actor and leaving recovery
      // to its supervisor.
      case x => throw new IllegalStateException("Unhandled symbol '" + x + "'")
    }
    definition(QualifiedStatusPath, Some(subjectId)).submit
  }

  /**
   * These are the variables the binding trait tracks; supportDeviceCycles is the only non-optional
   * one and is read with value in onBindingComplete.
   */
  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = Seq(qualifiedStatus, disqualifyAfterHWChange, disqualifyAfterSWChange, disqualifyOnLowDeviceHealth,
    supportDeviceCycles, cycleName, cyclesName)

  override def afterBoundVariableChanged(changed: Changed[VariableValue[_]]) {
    changed match {
      // The path vals are capitalised so these patterns compare against them instead of binding
      // new names; a status change matches only when both an old and a new value are present.
      case Changed(QualifiedStatusPath, Some(ValueOnly(QualificationStatus(oldStatus))), vv@ValueOnly(QualificationStatus(newStatus))) =>
        qualifiedStatusCache = valueOption(qualifiedStatus)
        generateQualifiedStatusEvent(oldStatus, newStatus, vv.subjectId)

      //We are only interested when the value changes
      case Changed(DisqualifyAfterHWChangePath, Some(ValueOnly(ValueType.BooleanValueType(wasEnabled))), vv@ValueOnly(ValueType.BooleanValueType(enabled)))
        // XOR guard example: with a cached status, false→true and true→false both pass and
        // unchanged values do not; with no cached status the left side is false, so only a change
        // to true passes.
        if (qualifiedStatusCache.isDefined && wasEnabled) ^ enabled =>
        generateSwitcherEvent(if (enabled) Events.disqualifyAfterHWChangeTurnedOnEvent else Events.disqualifyAfterHWChangeTurnedOffEvent, DisqualifyAfterHWChangePath, vv.subjectId)
        // Turning a setting on may lift Disabled to NotQualified; turning it off may drop the
        // status to Disabled if nothing else can disqualify.
        ensureQualificationStatus(enabled)

      case Changed(DisqualifyAfterSWChangePath, Some(ValueOnly(ValueType.BooleanValueType(wasEnabled))), vv@ValueOnly(ValueType.BooleanValueType(enabled)))
        if (qualifiedStatusCache.isDefined && wasEnabled) ^ enabled =>
        generateSwitcherEvent(if (enabled) Events.disqualifyAfterSWChangeTurnedOnEvent else Events.disqualifyAfterSWChangeTurnedOffEvent, DisqualifyAfterSWChangePath, vv.subjectId)
        // Same rule as the hardware setting, applied to software changes.
        ensureQualificationStatus(enabled)

      case Changed(DisqualifyOnLowDeviceHealthPath, Some(ValueOnly(ValueType.BooleanValueType(wasEnabled))), vv@ValueOnly(ValueType.BooleanValueType(enabled)))
        if (qualifiedStatusCache.isDefined && wasEnabled) ^ enabled =>
        generateSwitcherEvent(if (enabled) Events.disqualifyOnLowDeviceHealthTurnedOnEvent else Events.disqualifyOnLowDeviceHealthTurnedOffEvent, DisqualifyOnLowDeviceHealthPath, vv.subjectId)
        // Same rule again, for the low device health setting.
        ensureQualificationStatus(enabled)

      case _ => //Nothing to do
    }
  }

  /**
   * Declared after the path vals they use, because vals initialize in order and an earlier
   * declaration would see null paths.
   */
  private[this] val qualifiedStatus = OptionalBoundVariable[QualificationStatus.Symbol](QualifiedStatusPath)
  private[this] val disqualifyAfterHWChange = OptionalBoundVariable[Boolean](DisqualifyAfterHWChangePath)
  private[this] val disqualifyAfterSWChange = OptionalBoundVariable[Boolean](DisqualifyAfterSWChangePath)
  private[this] val disqualifyOnLowDeviceHealth = OptionalBoundVariable[Boolean](DisqualifyOnLowDeviceHealthPath)
  private[this] val supportDeviceCycles = BoundVariable[Boolean](SupportDeviceCyclesPath)
  private[this] val cycleName = OptionalBoundVariable[String](CycleNamePath)
  private[this] val cyclesName = OptionalBoundVariable[String](CyclesNamePath)

  override protected def onBindingComplete() {
    super.onBindingComplete()
    // The cache is seeded before the children start, so the flag passed to them shows whether a
    // status exists.
    qualifiedStatusCache = valueOption(qualifiedStatus)
    // Cycle names are looked up only when the device supports cycles; if either name is missing,
    // an error is logged and the default pair is used.
    val cycleSupportOpt = if (value(supportDeviceCycles)) {
      (valueOption(cycleName), valueOption(cyclesName)) match {
        case (Some(cycle), Some(cycles)) => Some(CycleNames(cycle, cycles))
        case _ =>
          logger.error("Device supports cycles, but does not provide cycle names! Fallback to defaults 'cycle'/'cycles'.")
          Some(CycleNames("cycle", "cycles"))
      }
    } else {
      None
    }
    // Children are created only after binding completes, so they receive the initial qualification
    // flag and cycle names; each child name is the last path element plus a suffix.
    context actorOf(RecurringTasksMonitoringActor.props(informationModelRoot, basePath, qualifiedStatusCache.isDefined, cycleSupportOpt), basePath.last.toString + "RecurringTasksMonitoringActor")
    context actorOf(PreventiveMaintenanceHierarchyMonitorActor.props(informationModelRoot, basePath, qualifiedStatusCache.isDefined, cycleSupportOpt, preventiveMaintenanceMonitors), basePath.last.toString + "PreventiveMaintenanceHierarchyMonitorActor")
  }
}
