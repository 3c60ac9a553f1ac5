package com.renvaro.controller.common.informationmodel.logic.maintenance

import akka.actor._
import com.renvaro.controller.common.informationmodel.binding.InboundVariablesActorWithLifeCycle
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements._
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.logic.maintenance.MaintenanceAndQualificationMonitorActor.RecurringTasksAffectsQualification
import com.renvaro.controller.common.informationmodel.logic.maintenance.RecurringTasksMonitoringActor.AffectsQualification
import com.renvaro.controller.common.informationmodel.structure._
import scala.concurrent.duration._

/**
  * recurring tasks information model monitor
  * monitors cycle tasks of provided device and creates for each task actor, which monitors state of items
  * of provided recurring task
  * sends to parent: [[com.renvaro.controller.common.informationmodel.logic.maintenance.MaintenanceAndQualificationMonitorActor.RecurringTasksAffectsQualification]]
  * @param informationModelRoot reference to information model actor system
  * @param basePath path of node in IM to monitor
  */
protected[maintenance] class RecurringTasksMonitoringActor private(val informationModelRoot: ActorRef,
                                                                   val basePath: Path,
                                                                   isQualificationSupport: Boolean,
                                                                   cyclesSupport: Option[CycleNames])
                                                                  (implicit eventSink: EventSink)
  extends InboundVariablesActorWithLifeCycle
  with MaintenanceItemsMonitorActor[ActorRef]
  with MaintenanceItemsDataSupport[ActorRef]
  with PathResolving
{
  type ItemDataType = Boolean

  /**
   * The base monitor handlers run first; AffectsQualification reaches handleRecurringTasksMessages
   * only if the base receive does not match it.
   */
  override def receive = super[MaintenanceItemsMonitorActor].receive orElse handleRecurringTasksMessages

  /**
   * Each child may restart up to 5 times within 2 seconds; one more failure in that window stops
   * only that child.
   */
  override def supervisorStrategy = OneForOneStrategy(maxNrOfRetries = 5, withinTimeRange = 2 seconds)(SupervisorStrategy.defaultDecider)

  /** handles [[AffectsQualification]] messages
    */
  private[this] def handleRecurringTasksMessages: Receive = {
    case AffectsQualification(recurringTaskPath, affectsQualification) =>
      updateMaintenanceItemData(recurringTaskPath, affectsQualification)
  }

  protected[this] val maintenanceItemsKeyPath = resolvePath(MaintenanceAndQualificationElement / KeyRecurringTasksElement)

  private[this] var isNoTasksAffectsQualification: Option[Boolean] = None

  protected[this] def createMaintenanceItem(taskPath: Path) =
    // The name is built from the last base path segment and the last two task path segments. Two
    // live tasks sharing these would clash, and actorOf rejects a duplicate child name.
    context.actorOf(RecurringTaskMonitoringActor.props(informationModelRoot, taskPath, if(isQualificationSupport) Some(basePath.canonicalized) else None, cyclesSupport),
      basePath.last.toString + "RecurringTask" + taskPath.init.last.toString + taskPath.last.toString + "MonitorActor")

  override protected[this] def onMaintenanceItemsRemoved(removedItems: Map[Path, ActorRef]) = {
    // The removed tasks' data is dropped before their actors are stopped.
    super[MaintenanceItemsDataSupport].onMaintenanceItemsRemoved(removedItems)
    for(actor <- removedItems.values) context.stop(actor)
  }

  override protected[this] def onMaintenanceItemsUpdated(updatedItems: Map[Path, ActorRef]) = {
    super[MaintenanceItemsMonitorActor].onMaintenanceItemsUpdated(updatedItems)

    val isPreviouslyNoTasksAffectsQualification = isNoTasksAffectsQualification

    // no tasks left: report once that qualification is not affected
    if(isQualificationSupport && updatedItems.isEmpty && isPreviouslyNoTasksAffectsQualification.forall(!_))
    {
      // Storing Some(true) means a second empty update is skipped, and a later data change with
      // all tasks false is not reported again.
      isNoTasksAffectsQualification = Some(true)
      context.parent ! RecurringTasksAffectsQualification(false)
    }

  }

  override protected[this] def onMaintenanceItemsDataChanged(data: Map[Path, Boolean]) = {
    super[MaintenanceItemsDataSupport].onMaintenanceItemsDataChanged(data)

    val isPreviouslyNoTasksAffectsQualification = isNoTasksAffectsQualification
    // Empty data gives true, meaning no task affects qualification.
    val isWillNoTasksAffectsQualification = ! data.values.exists(identity)
    isNoTasksAffectsQualification = Some(isWillNoTasksAffectsQualification)

    // None counts as a change, so the first data report is always sent to the parent; after that
    // only a flip is sent. For example, previous Some(true) with one task now true gives true ^
    // false = true, so the parent gets affects = true.
    if(isQualificationSupport && isPreviouslyNoTasksAffectsQualification.forall(_  ^ isWillNoTasksAffectsQualification))
      context.parent ! RecurringTasksAffectsQualification(! isWillNoTasksAffectsQualification)
  }
}


object RecurringTasksMonitoringActor {
  /** creates Props for an actor of this type.
    * [[RecurringTasksMonitoringActor]]
    *
    * @param informationModelRoot reference to information model actor system
    * @param devicePath path to device node in informationModel
    * @return a Props for creating this actor
    */
  protected[maintenance] def props(informationModelRoot: ActorRef, devicePath: Path, isQualificationSupport: Boolean, cyclesSupport: Option[CycleNames])(implicit eventSink: EventSink) =
    Props(new RecurringTasksMonitoringActor(informationModelRoot, devicePath, isQualificationSupport, cyclesSupport))

  /** signals that recurring task affects qualification
    *
    * @param recurringTaskPath path to recurring task
    * @param affectsQualification task affects qualification
    */
  case class AffectsQualification(recurringTaskPath: Path, affectsQualification: Boolean)
}
