/*
 * Builds a small information model of a device with a pump component, starts the maintenance
 * monitor actors on it and checks the values and events they produce. Each test calls model for a
 * fresh root dispatcher. It subscribes probes to the variables it watches before starting a
 * monitor, then fishes for Changed notifications with the expected values. The recurring-task
 * monitor sends events through a sink that forwards to the probe serving as the model's event log,
 * so that one probe answers the log's queries and sees the events. The last test uses a whole
 * instrument model with its own actor system.
 */
package com.renvaro.controller.common.informationmodel.logic.maintenance

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.informationmodel.constants.device.MaintenanceQualificationElements._
import com.renvaro.controller.common.informationmodel.constants.DeviceElements
import com.renvaro.controller.common.informationmodel.constants.device.{ComponentElements, MaintenanceMonitorElements}
import com.renvaro.controller.common.informationmodel.device.ComponentDefinitionsFactory.VendorRecurringTask
import com.renvaro.controller.common.informationmodel.device._
import com.renvaro.controller.common.informationmodel.events.{Event, EventQuery, EventQueryResult, EventSink, Events}
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.ImmutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.implementation.RootDispatcher
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.structure.definition.immutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{OperationalReadiness, QualificationStatus, Quality}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.InstrumentModel
import com.valsavel.bpc.realm.BpcDeviceRealm
import org.joda.time.{DateTime, Duration}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._

/** The maintenance monitors of one component of a device model built by the device definition factories. */
class MaintenanceMonitorsTest {
  implicit val system: ActorSystem = ActorSystem("MaintenanceMonitorsTest")

  /**
   * JUnit creates a new instance for each test method, so each test gets its own actor system,
   * shut down here when that test ends.
   */
  @After def shutdown(): Unit = TestKit.shutdownActorSystem(system)

  private[this] val device = Path("Device")
  private[this] val pump = device / ChildReference("Pump")
  private[this] val task = ChildReference("FilterChange")
  private[this] def hours(h: Long) = Duration.standardHours(h)

  /** Receives what the model hands to the event log: queries (answered with no events) and events. */
  private[this] val eventLog = TestProbe()

  /**
   * Builds Root, then Device, which holds an M&Q domain with qualified status Qualified and the
   * Pump component. The pump has one enabled vendor recurring task that affects qualification,
   * last done at calendarLast, with calendar durations of 7 days and 1 day. It also has service
   * information holding totalOperationTime, and preventive maintenance on a seal last done at 100
   * h of operation, with a 1000 h interval and a 100 h reminder.
   */
  private[this] def model(calendarLast: DateTime, totalOperationTime: Duration): ActorRef = {
    val component = new SimpleComponentModel("Pump", "A pump.", GeneralInformation(),
      vendorRecurringTaskDefinitions = Seq(VendorRecurringTask("Filter change", Some(calendarLast), Some(Duration.standardDays(7)), Some(Duration.standardDays(1)),
        enabled = true, affectsQualification = true, isAssistedProcedure = false, isOfferedByValsavel = true, elementName = task)),
      serviceInformationOpt = Some(ServiceInformation(Some(totalOperationTime), None)),
      preventiveMaintenanceOpt = Some(PreventiveMaintenance("Seal", operationTimeLastOpt = Some(hours(100)),
        operationTimeIntervalOpt = Some(hours(1000)), operationTimeReminderIntervals = Seq(hours(100)))))
    val definition = DomainDefinition("Root.", Seq(ChildDefinition(device.elements.head.asInstanceOf[ChildReference], DomainDefinition("Device.", Seq(
      ChildDefinition(MaintenanceAndQualificationElement, DomainDefinition("M&Q.", Seq(
        MaintenanceAndQualificationDefinitions.qualifiedStatus(QualificationStatus.Qualified)))(ImmutableDomainActorFactoryProvider)),
      ChildDefinition(ChildReference("Pump"), component.modelDefinition)))(ImmutableDomainActorFactoryProvider))))(ImmutableDomainActorFactoryProvider)
    // The model's event log is the eventLog probe, and the last argument is an actor that ignores
    // every message.
    system.actorOf(RootDispatcher.props(definition, eventLog.ref, Props(new Actor { def receive = Actor.emptyBehavior })))
  }

  /**
   * The new probe is the sender of Subscribe, so the model's Changed notifications for that path
   * go to it.
   */
  private[this] def subscribe(root: ActorRef, path: Path): TestProbe = {
    val probe = TestProbe()
    probe.send(root, AddressedV2(path, SessionData.defaultSystem, Subscribe()))
    probe
  }

  /**
   * Skips notifications until a Changed carries a value equal by == to the expected one, and fails
   * the test after 10 seconds.
   */
  private[this] def expectValue(probe: TestProbe, value: Any): Unit =
    probe.fishForMessage(10.seconds, s"value $value") { case Changed(_, _, vv: VariableValue[_]) => vv.value == value }

  /** What the immediate persistence does at start: the stored values come back with good quality. */
  private[this] def restore(root: ActorRef, paths: Seq[Path]): Unit = {
    val probe = TestProbe()
    paths.foreach { path =>
      probe.send(root, AddressedV2(path, SessionData.defaultSystem, Read))
      // Only a ReadResponse is written back, with its value unchanged and Good quality. Each write
      // is awaited before the next path is read, so all values are in place before a monitor
      // starts.
      probe.expectMsgType[Response] match {
        case ReadResponse(_, vv) =>
          probe.send(root, AddressedV2(path, SessionData.defaultSystem, Write(vv.copy(quality = Quality.Good))))
          probe.expectMsgType[WriteResponse[_]]
        case _ =>
      }
    }
  }

  @Test def overdueRecurringTaskRaisesItsEventAndDisqualifies(): Unit = {
    // The task was last done 10 days ago, more than its 7-day duration, so the monitor is expected
    // to find it overdue.
    val root = model(calendarLast = DateTime.now.minusDays(10), totalOperationTime = hours(0))
    val taskPath = pump / VendorRecurringTasksElement / task
    restore(root, new RecurringTaskValuesPath(taskPath).allPaths)
    val qualified = subscribe(root, device / MaintenanceAndQualificationElement / QualifiedStatusElement)
    // Waiting for Qualified first makes the later Disqualified a change, not the starting value.
    expectValue(qualified, QualificationStatus.Qualified)
    // Sending events to the eventLog probe lets one fishForMessage see both the queries handed to
    // the log and the monitor's events.
    implicit val sink: EventSink = new EventSink { def apply(event: Event): Unit = eventLog.ref ! event }

    system.actorOf(RecurringTaskMonitoringActor.props(root, taskPath, Some(device.canonicalized), None))
    eventLog.fishForMessage(10.seconds, "overdue event") {
      // Returning false keeps fishing, and only an event of the calendar-overdue type ends the
      // wait.
      case query: EventQuery => eventLog.reply(EventQueryResult(query, Vector.empty, incomplete = false, None)); false
      case event: Event => event.typeId == Events.recurringTaskCalendarIntervalOverdue.typeId
    }
    // The task has affectsQualification set, so the overdue state is expected to flip the device's
    // qualified status.
    expectValue(qualified, QualificationStatus.Disqualified)
  }

  @Test def preventiveMaintenanceWritesWearMarginAndReadiness(): Unit = {
    // With calendarLast set to now the recurring task is not due, and 850 h of operation leaves
    // the seal 250 h before its due point.
    val root = model(calendarLast = DateTime.now, totalOperationTime = hours(850))
    val margin = subscribe(root, pump / PreventiveMaintenanceElement / MarginElement)
    val readiness = subscribe(root, pump / ComponentElements.OperationalReadinessElement)
    system.actorOf(PreventiveMaintenanceMonitorActor.props(root, pump / PreventiveMaintenanceElement, device))
    // The expected margins follow the remaining share of the interval. The seal is due at 100 +
    // 1000 = 1100 h, so 850 h leaves 250 of 1000 h, giving 25. 1050 h leaves 50, giving 5, inside
    // the 100 h reminder window, hence Marginal. 1200 h is past due, giving 0 and Bad.
    expectValue(margin, 25.0)
    expectValue(readiness, OperationalReadiness.Good)

    // Writes the pump's total operation time as a duration variable, from which the monitor is
    // expected to recompute margin and readiness.
    def operate(total: Duration): Unit = root ! AddressedV2(pump / ServiceInformationElement / MaintenanceMonitorElements.TotalOperationTimeElement,
      SessionData.defaultSystem, Write(VariableValue(total)(ValueType.DurationValueType)))
    operate(hours(1050))
    expectValue(margin, 5.0)
    expectValue(readiness, OperationalReadiness.Marginal)
    operate(hours(1200))
    expectValue(margin, 0.0)
    expectValue(readiness, OperationalReadiness.Bad)
  }

  @Test def controllerModuleAggregateReadinessIsWritten(): Unit = {
    val instrument = new InstrumentModel("MaintenanceMonitorsTestInstrument")
    // The finally clause shuts the instrument down even when the wait fails.
    try {
      val module = BpcDeviceRealm.basePath / DeviceElements.ComponentsElement / ComponentElements.AIControllerModuleElement
      // The probe is created in the instrument's actor system, where the instrument's root lives.
      val aggregate = TestProbe()(instrument.system)
      aggregate.send(instrument.root, AddressedV2(module / ComponentElements.AggregateOperationalReadinessElement, SessionData.defaultSystem, Subscribe()))
      instrument.system.actorOf(PreventiveMaintenanceHierarchyMonitorActor.props(instrument.root, BpcDeviceRealm.basePath, isQualificationSupport = false, None)(instrument.eventLog.eventSink))
      // Any value of Good quality ends the wait, whatever readiness it holds.
      aggregate.fishForMessage(10.seconds, "aggregate readiness") { case Changed(_, _, vv: VariableValue[_]) => vv.quality == Quality.Good }
    } finally instrument.shutdown()
  }
}
