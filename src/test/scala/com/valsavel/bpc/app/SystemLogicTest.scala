/*
 * Drives each piece of system logic against a fresh InstrumentModel and checks what it writes to
 * the model by polling. The names read, write, await, root, system and shutdown come from the
 * imported model. Each test starts its logic, writes inputs and then awaits the expected output.
 * JUnit creates a new instance for every test, so each test gets its own model, and tearDown shuts
 * that model down afterwards.
 */
package com.valsavel.bpc.app

import java.util.UUID

import akka.actor.{Actor, ActorRef, Props}
import akka.testkit.TestProbe
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, DateTimeElements, GeneralElements}
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements
import com.renvaro.controller.common.informationmodel.logic.{IncarnationIdLogicActor, SystemClockTask, UniqueIdentifierLogicActor}
import com.renvaro.controller.common.informationmodel.periodicfunctions.{Evaluate, PeriodicFunctionDefinition, PeriodicFunctionScheduler}
import com.renvaro.controller.common.informationmodel.structure.ChildReference
import com.renvaro.controller.utils.net.AddressesUpdated
import com.renvaro.controller.utils.net.NetworkUtils.InterfaceProperties
import com.valsavel.bpc.InstrumentModel
import com.valsavel.bpc.app.units.UnitNameAutomation
import com.valsavel.bpc.realm.{BpcDeviceRealm, BpcLeftUnitRealm, BpcRightUnitRealm}
import org.joda.time.{DateTime, Seconds}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._

/**
 * The system logic the start creates (clock, system id, incarnation id, periodic functions, service contacts and
 * unit names), each against the instrument's information model.
 */
class SystemLogicTest {
  private[this] val model = new InstrumentModel("SystemLogicTest")
  import model._

  @After def tearDown(): Unit = shutdown()

  private[this] val timePath = BpcDeviceRealm.basePath / DateTimeElements.TimeElement
  private[this] val general = BpcDeviceRealm.basePath / BaseElements.GeneralElementName
  private[this] val typeIdPath = (general / ComponentElements.TypeIdElement).canonicalized
  private[this] val serialNumberPath = (general / GeneralElements.SerialNumberElement).canonicalized

  @Test def systemClockWritesTheLocalTimeEverySecond(): Unit = {
    // Starts the clock task under timePath. The returned handle must still cancel successfully at
    // the end, which shows that the task was running the whole time.
    val tick = SystemClockTask.localTime(root, timePath)(system, system.dispatcher)
    val localTime = timePath / DateTimeElements.LocalTimeElement
    // The first value is accepted only if it lies within one second of now. A value that is not a
    // DateTime, such as an unset one, keeps the await polling.
    assertTrue(await(read(localTime) match {
      case t: DateTime => math.abs(Seconds.secondsBetween(t, DateTime.now).getSeconds) <= 1
      case _ => false
    }))
    val first = read(localTime)
    // A different value within three seconds shows that the clock writes repeatedly rather than
    // once.
    assertTrue(await(read(localTime) != first, 3.seconds))
    assertTrue(tick.cancel())
  }

  @Test def systemIdFromTheProductIdentifiersElseTheMacAddress(): Unit = {
    // as the start creates it; the listener sends the network addresses at once
    val logic: ActorRef = system.actorOf(UniqueIdentifierLogicActor.props(root, BaseElements.IdElement.toPath.canonicalized,
      typeIdPath, serialNumberPath, typeIdPath, serialNumberPath))
    // The test sends the addresses message itself. With a single interface, its MAC address is the
    // only candidate for the id.
    logic ! AddressesUpdated(Map("eth0" -> InterfaceProperties(macAddress = "aa:bb:cc:dd:ee:ff")))
    // no product identifiers yet: the MAC address stands in, and the logic stays bound
    assertTrue(await(read(BaseElements.IdElement) == "aa:bb:cc:dd:ee:ff"))
    write(typeIdPath, "A1")
    write(serialNumberPath, "42")
    // Type id A1 and serial number 42 are joined with a slash into A1/42, which replaces the MAC
    // address once both identifiers exist.
    assertTrue(await(read(BaseElements.IdElement) == "A1/42"))
  }

  @Test def incarnationIdBecomesAVersion4Uuid(): Unit = {
    // as the immediate persistence restores it: empty with good quality
    write(BaseElements.IncarnationIdElement, "")
    system.actorOf(IncarnationIdLogicActor.props(root, BaseElements.IncarnationIdElement.toPath))
    assertTrue(await(read(BaseElements.IncarnationIdElement) match {
      // The nonEmpty check excludes the empty start value before the string is parsed as a UUID
      // and its version is compared with 4.
      case id: String => id.nonEmpty && UUID.fromString(id).version == 4
      case _ => false
    }))
  }

  @Test def periodicFunctionIsEvaluatedWithItsInputsUntilCancelled(): Unit = {
    val probe = TestProbe()
    write(BaseElements.NameElement, "Plant")
    // The definition's actor forwards every message it gets to the probe. The probe therefore sees
    // each Evaluate the scheduler sends every 200 ms, with the Name element as its only input.
    val control = PeriodicFunctionScheduler.schedulePeriodically(root, PeriodicFunctionDefinition(
      Props(new Actor { def receive = { case m => probe.ref ! m } }), 200.millis, Seq(BaseElements.NameElement)))
    // Two evaluations, each carrying the written value Plant, show that the function runs
    // repeatedly with its input's current value.
    for (_ <- 1 to 2) assertEquals("Plant", probe.expectMsgType[Evaluate](3.seconds).values.head.value)
    control.cancel()
    // Drains Evaluate messages that were already on their way when cancel was called, for at most
    // 500 ms.
    probe.receiveWhile(500.millis) { case _: Evaluate => }
    // A further 600 ms of silence, three periods long, shows that no evaluation is scheduled any
    // more.
    probe.expectNoMessage(600.millis)
  }

  @Test def serviceContactsAndUnitNamesAreWritten(): Unit = {
    BPCServiceContacts.writeInitialServiceContactListToInfoModel(root)
    val contacts = BpcDeviceRealm.basePath / ChildReference("Contacts")
    // Contacts are stored under a Contacts element nested in the realm's Contacts element, with
    // one child per contact named by its number.
    assertTrue(await(read(contacts / ChildReference("Contacts") / ChildReference("2") / ChildReference("Phone2")) == "CA: +0 000-000-0002"))
    // each contact is a message of its own: the model may handle them in any order
    assertTrue(await(read(contacts / ChildReference("Contacts") / ChildReference("5") / ChildReference("Name")) == "Global Bioprocess Support"))
    // The Ordering element lists one entry per contact, and five contacts are expected.
    assertTrue(await(read(contacts / ChildReference("Ordering")) match { case s: Seq[_] => s.size == 5 case _ => false }))

    system.actorOf(UnitNameAutomation.props(root, Set(BpcLeftUnitRealm, BpcRightUnitRealm)))
    write(BaseElements.NameElement, "Plant1")
    // The automation names each unit after the plant name, then a space, then the unit realm's
    // name; for example, Plant1 gives "Plant1 " followed by the left realm's name.
    assertTrue(await(read(BpcLeftUnitRealm.resolvePath(BaseElements.NameElement)) == "Plant1 " + BpcLeftUnitRealm.name))
    assertTrue(await(read(BpcRightUnitRealm.resolvePath(BaseElements.NameElement)) == "Plant1 " + BpcRightUnitRealm.name))
  }
}
