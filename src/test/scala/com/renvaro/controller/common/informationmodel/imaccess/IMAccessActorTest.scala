/*
 * Defines a Pump domain whose two children, Speed and RecentSpeeds, are bound to case class fields
 * through lenses. An actor built on IMAccessActor answers for that domain and forwards the Sub
 * subtree to another actor. The test sends addressed operations with paths relative to the actor
 * and checks reads, subscriptions, validated writes, browsing, unknown paths and forwarding. A
 * RecentlyUsed adaption links Speed to the recentSpeeds list, so an accepted write of 5.0 reaches
 * a RecentSpeeds subscriber as Seq(5.0).
 */
package com.renvaro.controller.common.informationmodel.imaccess

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.informationmodel.events.{Event, EventSink}
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessActor._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.patterns.ComponentPattern
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.constraint.ValueRange
import monocle.Lens
import monocle.macros.GenLens
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._

object IMAccessActorTest {
  case class Pump(speed: VariableValue[Double], recentSpeeds: VariableValue[Seq[Double]])

  val speed = ChildReference("Speed")
  val recent = ChildReference("RecentSpeeds")
  /**
   * Speed takes values from 0 to 10, rejects anything outside, and is writeable. RecentSpeeds has
   * default metadata. Browse lists the children in this order, as asserted below.
   */
  val domain: IMaccess.Domain[Pump] = IMaccess.Domain(ComponentPattern, "A pump.", Seq(
    IMaccess.Domain.Child(speed, GenLens[Pump](_.speed),
      IMaccess.Value(VariableMetadata[Double](constraint = ValueRange(0.0, 10.0), validation = RejectionPolicy, writeable = true)(ValueType.DoubleValueType))),
    IMaccess.Domain.Child(recent, GenLens[Pump](_.recentSpeeds),
      IMaccess.Value(VariableMetadata[Seq[Double]]()(ValueType.seqValueTypeOf(ValueType.DoubleValueType))))))

  /**
   * Speed starts at 1.0 and the list starts empty; these are the first Read answer and the first
   * Changed.
   */
  val initial = Pump(VariableValue(1.0)(ValueType.DoubleValueType), VariableValue(Seq.empty[Double])(ValueType.seqValueTypeOf(ValueType.DoubleValueType)))

  class PumpActor(params: Parameters[Pump], subActor: ActorRef) extends IMAccessActor[Pump](params) with AkkaLogging {
    /**
     * Paths starting with Sub go to subActor with that prefix removed; Sub/X arrives as X.
     */
    override protected[this] val forwarders = Seq(Forwarder(Path("Sub"), subActor))
    /**
     * imAnswering gets behavior as the function that builds the next Receive from an updated
     * state.
     */
    def behavior(state: State[Pump]): Receive = imAnswering(state, behavior _)
    def receive: Receive = behavior(State.initial(initial))
  }
}

class IMAccessActorTest {
  import IMAccessActorTest._
  implicit val system: ActorSystem = ActorSystem("IMAccessActorTest")

  @After def shutdown(): Unit = TestKit.shutdownActorSystem(system)

  @Test def answersThroughLensesAndForwards(): Unit = {
    val basePath = Path("Device/Pump").canonicalized
    val sub = TestProbe()
    // Discards every event.
    val sink = new EventSink { def apply(event: Event): Unit = () }
    val recentlyUsed = Adaption.RecentlyUsed.default[Pump, Double](GenLens[Pump](_.speed), GenLens[Pump](_.recentSpeeds))
    val actor = system.actorOf(Props(new PumpActor(Parameters(basePath, domain, Seq(recentlyUsed), Seq.empty, sink), sub.ref)))
    val client = TestProbe()
    // Paths are relative to the actor; answers carry them prefixed with basePath, as in the
    // ReadResponse below.
    def send(path: Path, operation: Operation) = client.send(actor, AddressedV2(path, SessionData.defaultSystem, operation))

    send(speed, Read)
    assertEquals(ReadResponse(basePath / speed, initial.speed), client.expectMsgType[ReadResponse[Double]])

    val subscriber = TestProbe()
    subscriber.send(actor, AddressedV2(recent, SessionData.defaultSystem, Subscribe()))
    assertEquals(Seq.empty, subscriber.expectMsgType[Changed[VariableValue[Seq[Double]]]].newState.value)

    send(speed, Write(VariableValue(20.0)(ValueType.DoubleValueType)))
    // 20.0 is above 10, so the write is rejected and the subscriber gets no change for it.
    assertEquals(ValidationReport.Rejected, client.expectMsgType[WriteResponse[Double]].validationReport)
    send(speed, Write(VariableValue(5.0)(ValueType.DoubleValueType)))
    assertEquals(5.0, client.expectMsgType[WriteResponse[Double]].newValue.value, 0.0)
    // Only the accepted 5.0 is in the list; the rejected 20.0 is absent.
    assertEquals(Seq(5.0), subscriber.expectMsgType[Changed[VariableValue[Seq[Double]]]].newState.value)

    send(Path.empty, Browse)
    assertEquals(Seq(speed, recent), client.expectMsgType[BrowseResponse].itemInfo.asInstanceOf[DomainInfo].children)
    send(ChildReference("Nothing"), Read)
    // A child name the domain does not define is answered with PathNotFound.
    client.expectMsgType[PathNotFound]

    send(Path("Sub/X"), Read)
    assertEquals(Path("X"), sub.expectMsgType[AddressedV2[Operation]](3.seconds).path)
  }
}
