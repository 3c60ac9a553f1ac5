/*
 * Starts a RootDispatcher over a root domain. The domain holds a writeable Temp variable that
 * starts at 20 and is limited to 0–100, plus an empty mutable Units domain. Test probes drive it
 * with addressed operations. One test covers browse, read, subscribe, a rejected and an accepted
 * write, and a path that climbs past the root. The other creates Level inside Units, sees a second
 * create refused as a duplicate, then reads, destroys and no longer finds it. Each test instance
 * has its own actor system, shut down afterwards.
 */
package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.{Actor, ActorSystem, Props}
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.MutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path, PathElement}
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.constraint.ValueRange
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._

class RootDispatcherTest {
  implicit val system: ActorSystem = ActorSystem("RootDispatcherTest")

  @After def shutdown(): Unit = TestKit.shutdownActorSystem(system)

  private[this] val temp = ChildReference("Temp")
  private[this] val units = ChildReference("Units")

  /**
   * Builds a new dispatcher on each call. The lazy rootActor below makes sure a test creates just
   * one, on its first send.
   */
  private[this] def root = {
    val metadata = VariableMetadata[Double]("Temperature.", constraint = ValueRange(0.0, 100.0), validation = RejectionPolicy, writeable = true)(ValueType.DoubleValueType)
    val definition = DomainDefinition("Root.", Seq(
      ChildDefinition(temp, VariableDefinition(metadata, VariableValue(20.0)(ValueType.DoubleValueType))),
      ChildDefinition(units, DomainDefinition("Units.")(MutableDomainActorFactoryProvider))))(MutableDomainActorFactoryProvider)
    // The dispatcher gets a probe nobody reads and Props of an actor that handles no messages.
    system.actorOf(RootDispatcher.props(definition, TestProbe().ref, Props(new Actor { def receive = Actor.emptyBehavior })))
  }

  private[this] def send(probe: TestProbe, path: Path, operation: Operation): Unit =
    probe.send(rootActor, AddressedV2(path, SessionData.defaultSystem, operation))

  private[this] lazy val rootActor = root

  @Test def browseReadWriteAndSubscribe(): Unit = {
    val client = TestProbe()
    send(client, Path.empty, Browse)
    val browsed = client.expectMsgType[BrowseResponse]
    // subsetOf allows the root to list children beyond these two.
    assertTrue(Set[PathElement](temp, units).subsetOf(browsed.itemInfo.asInstanceOf[DomainInfo].children.toSet))

    send(client, temp, Read)
    assertEquals(20.0, client.expectMsgType[ReadResponse[Double]].value.value, 0.0)

    val subscriber = TestProbe()
    send(subscriber, temp, Subscribe())
    assertEquals(20.0, subscriber.expectMsgType[Changed[VariableValue[Double]]].newState.value, 0.0)

    send(client, temp, Write(VariableValue(150.0)(ValueType.DoubleValueType)))
    val rejected = client.expectMsgType[WriteResponse[Double]]
    assertEquals(ValidationReport.Rejected, rejected.validationReport)
    // A rejected write reports the value still held, 20.0, not the 150.0 that was sent.
    assertEquals(20.0, rejected.newValue.value, 0.0)

    send(client, temp, Write(VariableValue(37.0)(ValueType.DoubleValueType)))
    assertEquals(ValidationReport.Accepted, client.expectMsgType[WriteResponse[Double]].validationReport)
    // Skips Changed messages until one carries 37.0, failing after 3 s.
    subscriber.fishForMessage(3.seconds) { case Changed(_, _, vv: VariableValue[_]) => vv.value == 37.0 }

    // The two .. steps go past the root, and the test expects PathNotFound.
    send(client, Path("Temp/../../x"), Read)
    client.expectMsgType[PathNotFound]
  }

  @Test def createAndDestroyInMutableDomain(): Unit = {
    val client = TestProbe()
    val metadata = VariableMetadata[Double]("Level.")(ValueType.DoubleValueType)
    val level = VariableDefinition(metadata, VariableValue(1.0)(ValueType.DoubleValueType))
    send(client, units, Create(ChildReference("Level"), level))
    // The reply lists the created child's canonical path under Units.
    assertEquals(Seq(units / ChildReference("Level")), client.expectMsgType[CreateSuccess].createdChildrenCanonicalPath)
    send(client, units, Create(ChildReference("Level"), level))
    // A second create with the same name is refused with CreateDuplication.
    client.expectMsgType[CreateDuplication]

    send(client, units / ChildReference("Level"), Read)
    assertEquals(1.0, client.expectMsgType[ReadResponse[Double]].value.value, 0.0)

    send(client, units / ChildReference("Level"), Destroy)
    // After DestroySuccess the child is gone, so the read below gets PathNotFound.
    client.expectMsgType[DestroySuccess]
    send(client, units / ChildReference("Level"), Read)
    client.expectMsgType[PathNotFound]
  }
}
