/*
 * Exercises the event log component on a real actor system whose storage path is a fresh temporary
 * directory. The first test adds an alarm event and finds it again through a context query. It
 * then subscribes to the event's notification data and acknowledges it, and checks that both the
 * subscriber and later queries see the acknowledging user. The second test sends an unsubscribe
 * for an id nobody subscribed to and checks that a following add is still answered. Each test
 * sends AllUnitModelsReady with an empty config before any request.
 */
package com.renvaro.controller.common.informationmodel.events.backends

import java.nio.file.Files

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.informationmodel.auth.LocalUserId
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.events.query.EventQueryCriterion
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.{AllUnitModelsReady, EmptyConfig}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.typesafe.config.ConfigFactory
import com.valsavel.bpc.model.BpcEventLogComponent
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._

/** The event log as the program builds it (BpcEventLogComponent with its SQLite persistence). */
class EventLogActorTest {
  /**
   * JUnit 4 builds a new instance for each test method, so every test gets its own directory and
   * actor system.
   */
  private[this] val dir = Files.createTempDirectory("eventlog").toFile
  /**
   * Only the storagePath key is overridden. withFallback takes every other setting from the loaded
   * application config.
   */
  implicit val system: ActorSystem = ActorSystem("EventLogActorTest", ConfigFactory.parseString(
    s"""com.renvaro.controller.persistence.EventLogPersistenceDatabase.storagePath = "${dir.getPath}"""").withFallback(ConfigFactory.load()))

  @After def shutdown(): Unit = TestKit.shutdownActorSystem(system)

  @Test def eventIsAddedQueriedObservedAndAcknowledged(): Unit = {
    val log = new BpcEventLogComponent(system, TestProbe().ref)
    log.eventLogActor ! AllUnitModelsReady(EmptyConfig)
    val client = TestProbe()
    val context = Path("Unit1/Pump").canonicalized
    val user = Some(LocalUserId("operator"))

    client.send(log.eventLogActor, AddEvent(Events.operationalReadinessBad("Device", "Pump", context, user)))
    val id = client.expectMsgType[EventAdded](10.seconds).id

    // Re-runs the query on each call and picks the event by id. get throws when the event is not
    // among the results, which fails the caller or, inside awaitAssert, makes it retry.
    def queried(): Event = {
      client.send(log.eventLogActor, EventQuery(EventQueryCriterion.sameOrChildContext(context)))
      client.expectMsgType[EventQueryResult](10.seconds).events.find(_.id == id).get
    }
    val alarm = queried()
    assertEquals(Priority.Alarm, alarm.priority)
    assertFalse(alarm.notificationDataOpt.get.hasBeenAcknowledged)
    val observer = TestProbe()
    observer.send(log.eventLogActor, observable.Subscribe(id))
    // The first Changed after Subscribe carries the current data, still unacknowledged here.
    assertFalse(observer.expectMsgType[observable.Changed[EventId, NotificationData]](10.seconds).data.hasBeenAcknowledged)

    client.send(log.eventLogActor, AcknowledgementEvent(alarm, subject = user))
    assertEquals(user, observer.expectMsgType[observable.Changed[EventId, NotificationData]](10.seconds).data.subject)
    // Repeats the query every 200 ms for up to 10 s. filter maps an unacknowledged result to None,
    // so the comparison fails and is retried until the stored event shows the user as subject.
    client.awaitAssert(assertEquals(Some(user), queried().notificationDataOpt.filter(_.hasBeenAcknowledged).map(_.subject)), 10.seconds, 200.millis)
  }

  /** An unsubscribe that had no subscription leaves the log running. */
  @Test def unsubscribingWithoutSubscriptionKeepsTheLogRunning(): Unit = {
    val log = new BpcEventLogComponent(system, TestProbe().ref)
    log.eventLogActor ! AllUnitModelsReady(EmptyConfig)
    val client = TestProbe()
    // Id 1 has no subscription from this client; the add below must still be answered with
    // EventAdded.
    client.send(log.eventLogActor, observable.Unsubscribe(EventId.from(1)))
    client.send(log.eventLogActor, AddEvent(Events.operationalReadinessDontCare("Device", "Pump", Path("Unit1/Pump").canonicalized, None)))
    client.expectMsgType[EventAdded](10.seconds)
  }
}
