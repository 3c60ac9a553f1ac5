/*
 * Drives the programming actor of a fake programming cake through its message API, against a model
 * that holds a unit's functions and a programming domain. Each test builds a Cake over a root,
 * sends requests from a probe and checks the replies. They cover create, list, publish, validate,
 * delete, rename, adding a step, and starting and stopping a program. The cake's execution actor
 * acts on the same root, so the last test can watch the active program's state and step index
 * through subscriptions.
 */
package com.renvaro.controller.common.informationmodel.programming

import java.util.Locale

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.constants.{ActiveProgramElements, FunctionElements, FunctionSubElements, ProgrammingElements, UnitElements}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, SessionData, Subscribe}
import com.renvaro.controller.common.informationmodel.symbollists.{ActiveProgramState, Quality}
import org.joda.time.Duration
import com.renvaro.controller.common.informationmodel.factory.ItemActorFactoryProvider.MutableDomainActorFactoryProvider
import com.renvaro.controller.common.informationmodel.implementation.RootDispatcher
import com.renvaro.controller.common.informationmodel.programming.fakedevice.FakeProgrammingCake
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.structure.definition.{ChildDefinition, VariableDefinition}
import com.renvaro.controller.common.informationmodel.structure.definition.mutable.DomainDefinition
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.akka.AkkaLoggingComponent
import com.renvaro.controller.utils.constraint.ValueRange
import com.renvaro.controller.utils.logging.Logging
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.immutable.IndexedSeq
import scala.concurrent.Future
import scala.concurrent.duration._

/** The programming actor with its persistence actor, against a model holding the unit's functions. */
class ProgrammingActorTest {
  implicit val system: ActorSystem = ActorSystem("ProgrammingActorTest")

  /**
   * Each test method runs on a new class instance, so the system shut down here belongs to that
   * test alone.
   */
  @After def shutdown(): Unit = TestKit.shutdownActorSystem(system)

  private[this] val unit = ChildReference("Unit")

  /**
   * A def, so each call builds a new root dispatcher. The test that subscribes keeps the root in a
   * val and passes that same root to the Cake.
   */
  private[this] def model: ActorRef = {
    val enabled = ChildDefinition(FunctionSubElements.EnabledElement, VariableDefinition(VariableMetadata[Boolean]("Enabled.")(ValueType.BooleanValueType),
      VariableValue(true)(ValueType.BooleanValueType)))
    // Each function domain holds the shared Enabled variable, true by default, and a writeable set
    // point that starts at 0.0 and is limited to 0.0 to 500.0.
    def function(name: ChildReference) = ChildDefinition(name, DomainDefinition(s"$name.", Seq(enabled, ChildDefinition(FunctionSubElements.SPElement,
      VariableDefinition(VariableMetadata[Double]("Set point.", constraint = ValueRange(0.0, 500.0), writeable = true)(ValueType.DoubleValueType),
        VariableValue(0.0)(ValueType.DoubleValueType)))))(MutableDomainActorFactoryProvider))
    import FunctionElements._
    // Agitation, temperature, CO2 and O2 get set points, and UV light gets only Enabled.
    val functions = DomainDefinition("Functions.", Seq(AgitationElement, TemperatureElement, CO2ConcentrationElement, O2ConcentrationElement).map(function) :+
      ChildDefinition(UVLightElement, DomainDefinition("UV light.", Seq(enabled))(MutableDomainActorFactoryProvider)))(MutableDomainActorFactoryProvider)
    // The unit holds the functions next to the programming domain, whose active-program variables
    // the last test subscribes to.
    val definition = DomainDefinition("Root.", Seq(ChildDefinition(unit, DomainDefinition("Unit.",
      Seq(ChildDefinition(UnitElements.FunctionsElement, functions), ProgrammingDomainDefinition()))(MutableDomainActorFactoryProvider))))(MutableDomainActorFactoryProvider)
    // A fresh probe takes the event log, and nothing reads it.
    system.actorOf(RootDispatcher.props(definition, TestProbe().ref, Props(new Actor { def receive = Actor.emptyBehavior })))
  }

  /**
   * Supplies what the fake cake is built on: the actor system, the model root, the unit path, a
   * logger, an event sink and localization that returns keys unchanged.
   */
  private[this] class Cake(val actorSystem: ActorSystem, val informationModelRoot: ActorRef)
    extends FakeProgrammingCake with AkkaLoggingComponent with Logging {
    def unitPath: Path = unit
    lazy val logger = loggerFactory("ProgrammingActorTest")
    implicit val eventSink: EventSink = new ForwarderEventSink
    def localize(key: String)(implicit locale: Locale): Future[String] = Future.successful(key)
    def localizeSync(key: String, parameter: Seq[Any])(implicit locale: Locale): Option[String] = None
    /**
     * Inside the anonymous class a bare informationModelRoot would name the member being defined,
     * so Cake.this selects the cake's root. The execution actor thus works on the same model the
     * test subscribes to.
     */
    val programmingExecutionActor: ActorRef = actorSystem.actorOf(Props(new ParameterSequenceProgrammingExecutionActor with InformationModelComponent {
      val informationModelRoot: ActorRef = Cake.this.informationModelRoot
    }))
  }

  @Test def programsAreCreatedListedPublishedValidatedAndDeleted(): Unit = {
    val cake = new Cake(system, model)
    import cake.ProgrammingActorApi._
    val programming = cake.programmingActor
    val client = TestProbe()
    def list() = client.expectMsgType[ProgramList](10.seconds).list

    // The first ProgramList answers the subscription with the programs already stored. Later lists
    // follow each change, and list() takes them one at a time in order.
    client.send(programming, SubscribeProgrammingListChanges)
    // Taking the stored ids as a baseline keeps the checks valid when the persistence already
    // holds programs.
    val stored = list().map(_.id).toSet

    client.send(programming, Create(Some("Feed")))
    val feed = client.expectMsgType[Details](10.seconds).program
    assertEquals("Feed", feed.metadata.name)
    assertFalse(stored.contains(feed.metadata.id))
    assertTrue(list().exists(_.id == feed.metadata.id))

    // Without a name a program is still created, under a different id.
    client.send(programming, Create(None))
    val unnamed = client.expectMsgType[Details].program.metadata
    assertNotEquals(feed.metadata.id, unnamed.id)
    // Exactly the two new ids must have been added to the baseline.
    assertEquals(stored + feed.metadata.id + unnamed.id, list().map(_.id).toSet)

    client.send(programming, Publish(Seq(feed.metadata.id)))
    assertTrue(list().find(_.id == feed.metadata.id).get.isPublic)

    // awaitAssert repeats the send and the check every 200 ms until the validation is Valid or 10
    // seconds pass.
    client.awaitAssert({
      client.send(programming, ValidateProgram(feed))
      assertEquals(Valid, client.expectMsgType[Details].validation)
    }, 10.seconds, 200.millis)

    client.send(programming, Delete(feed.metadata.id))
    assertFalse(list().exists(_.id == feed.metadata.id))
    client.send(programming, GetProgramForId(feed.metadata.id))
    // After deletion a lookup answers ProgramDoesNotExist for that id instead of Details.
    assertEquals(ProgramDoesNotExist(feed.metadata.id), client.expectMsgType[ProgramDoesNotExist])
  }

  @Test def renameToOwnNameKeepsItAndAnAddedStepIsStored(): Unit = {
    val cake = new Cake(system, model)
    import cake.ProgrammingActorApi._
    val programming = cake.programmingActor
    val client = TestProbe()
    client.send(programming, Create(Some("Feed")))
    val feed = client.expectMsgType[Details](10.seconds).program
    val id = feed.metadata.id

    // Renaming to the current name is still answered with ProgramNameChanged carrying that name.
    client.send(programming, Rename(id, "Feed"))
    assertEquals(ProgramNameChanged(id, "Feed"), client.expectMsgType[ProgramNameChanged](10.seconds))

    // The step command comes from the parameter sequence API. Its Details reply is only awaited,
    // and a fresh read must show one more step than at creation.
    client.send(programming, cake.ParameterSequenceProgrammingActorApi.AddDefaultStepToProgram(id))
    client.expectMsgType[Details](10.seconds)
    client.send(programming, GetProgramForId(id))
    assertEquals(feed.instructions.steps.size + 1, client.expectMsgType[Details](10.seconds).program.instructions.steps.size)
  }

  @Test def programIsStartedSteppedAndStopped(): Unit = {
    val root = model
    val cake = new Cake(system, root)
    import cake.ProgrammingActorApi._
    val programming = cake.programmingActor
    val client = TestProbe()
    val activeProgram = unit / UnitElements.ProgrammingElement / ProgrammingElements.ActiveProgramElement
    // The initializer is evaluated once per name, giving two distinct probes.
    val state, stepIndex = TestProbe()
    state.send(root, AddressedV2(activeProgram / ActiveProgramElements.StateElement, SessionData.defaultSystem, Subscribe()))
    stepIndex.send(root, AddressedV2(activeProgram / ActiveProgramElements.StepIndexElement, SessionData.defaultSystem, Subscribe()))
    def expectValue(probe: TestProbe, value: Any) =
      // Besides the value, this helper requires Good quality.
      probe.fishForMessage(10.seconds, s"value $value") { case Changed(_, _, vv: VariableValue[_]) => vv.value == value && vv.quality == Quality.Good }

    client.send(programming, Create(Some("Run")))
    val created = client.expectMsgType[Details](10.seconds).program
    // Three one-second steps make the program run about 3 s, long enough to see step index 1
    // before the stop.
    val step = created.instructions.steps.head.copy(duration = Duration.standardSeconds(1))
    client.send(programming, Update(created.copy(instructions = created.instructions.copy(steps = IndexedSeq(step, step, step)))))
    client.expectMsgType[Details]

    client.send(programming, StartProgram(created.metadata.id, SessionData.defaultSystem))
    expectValue(state, ActiveProgramState.Running)
    expectValue(stepIndex, 0)
    expectValue(stepIndex, 1)
    // Stopping while the program runs is expected to leave the state AbortedByUser.
    client.send(programming, StopProgram(SessionData.defaultSystem))
    expectValue(state, ActiveProgramState.AbortedByUser)
  }
}
