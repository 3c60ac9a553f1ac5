/*
 * Builds the notification bar on an instrument model, with the event log started and the
 * audible-alarm channel's suspension logic running. Each UiModel the bar publishes goes into a
 * blocking queue. The test sees the bar start as Gone, show a Default model for an alarm sent to
 * the model root, and return to Gone after the acknowledge button. It checks that the event log
 * stored the acknowledgement. Finally, pressing mute must leave the audible channel's state at
 * Suspended. The model is shut down after each test.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import java.util.concurrent.LinkedBlockingQueue

import akka.testkit.TestProbe
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, ChannelElements, FunctionSubElements, NotificationElements}
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.query.EventQueryCriterion
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.{AllUnitModelsReady, EmptyConfig}
import com.renvaro.controller.common.informationmodel.logic.notifications.InternalChannelSuspensionLogic
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import com.valsavel.bpc.InstrumentModel
import com.valsavel.bpc.realm.BpcSystemRealm
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._

/**
 * The notification bar as the start creates it: on the instrument's model with its event log and user management,
 * with the audible channel's logic behind the mute.
 */
class NotificationBarTest {
  private[this] val model = new InstrumentModel("NotificationBarTest")
  import model._

  @After def tearDown(): Unit = shutdown()

  @Test def eventIsShownClearedOnAcknowledgeAndMuteSuspendsTheAudibleChannel(): Unit = {
    eventLog.eventLogActor ! AllUnitModelsReady(EmptyConfig)
    system.actorOf(InternalChannelSuspensionLogic.props(ChannelElements.AudibleAlarmElement.toString, root, None, BpcSystemRealm,
      Path("Devices/1/Time/UpTime").canonicalized))
    // The bar calls shown.put for each new model. The queue hands these from the actor's thread to
    // the test thread.
    val shown = new LinkedBlockingQueue[UiModel]()
    val bar = system.actorOf(NotificationBarActor.props(root, userManagement,
      BaseElements.EventLogElement / NotificationElements.NotificationsElement, shown.put, 3.seconds, new AiSchemeNavigationBlockSupport))
    // poll returns null after 10 s of silence. The Option then calls fail, which throws, so the
    // cast never runs.
    def next(): UiModel = Option(shown.poll(10, SECONDS)).getOrElse(fail("the bar was not updated").asInstanceOf[UiModel])
    assertEquals(UiModel.Gone, next())

    val context = Path("Units/Left").canonicalized
    root ! Events.operationalReadinessBad("Device", "Pump", context, None)
    // Skips models published in between until the first Default one. If no model arrives within 10
    // s, next fails the test.
    val alarm = Iterator.continually(next()).collectFirst { case d: UiModel.Default => d }.get
    assertEquals(1, alarm.unacknowledgedEventsCount)
    assertEquals(Priority.Alarm, alarm.event.priority)
    assertTrue(alarm.mayAcknowledge)

    bar ! NotificationBarActor.Message.AckButtonPressed(alarm.event)
    // exists stops at the first Gone. The acknowledge must clear the bar before 10 s pass without
    // an update.
    assertTrue(Iterator.continually(next()).exists(_ == UiModel.Gone))
    // the acknowledgement reached the event log
    val client = TestProbe()
    // The query is repeated every 200 ms for up to 10 s until the stored event reads as
    // acknowledged.
    client.awaitAssert({
      client.send(eventLog.eventLogActor, EventQuery(EventQueryCriterion.sameOrChildContext(context)))
      assertTrue(client.expectMsgType[EventQueryResult](10.seconds).events.find(_.id == alarm.event.id).get.notificationDataOpt.get.hasBeenAcknowledged)
    }, 10.seconds, 200.millis)

    // mute: the audible channel is suspended
    bar ! NotificationBarActor.Message.MuteButtonPressed
    val channel = BaseElements.EventLogElement / NotificationElements.NotificationsElement / NotificationElements.ChannelsElement / ChannelElements.AudibleAlarmElement
    // await gives the state up to 10 s to become Suspended.
    assertTrue(await(read(channel / FunctionSubElements.StateElement) == NotificationChannel.State.Suspended, 10.seconds))
  }
}
