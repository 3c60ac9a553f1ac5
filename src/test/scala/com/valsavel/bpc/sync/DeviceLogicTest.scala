/*
 * Exercises the unit logic actors either against the running device or against a TestProbe that
 * receives their addressed messages. Tests on the device write to internal or model paths and
 * await the outcome. Tests with a probe expect the exact Subscribe, Read, Write and Unsubscribe
 * messages and feed Changed or ReadResponse replies in by hand, so each expectation must follow
 * the actor's send order. The device's actor system is imported as the implicit that TestProbe and
 * actorOf need.
 */
package com.valsavel.bpc.sync

import akka.testkit.TestProbe
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.{RecentlyUsedSPElement, SPElement}
import com.renvaro.controller.common.informationmodel.logic.watchdog.WatchDogActor
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path, PathElement}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Quality, State}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.valsavel.bpc.Device
import com.valsavel.bpc.constants.BpcElements.{OrderNumberElement, VesselKitElement}
import com.valsavel.bpc.hal.ResetTotalizer
import com.valsavel.bpc.hal.api.paths.{MFCPaths, TemperatureControlPaths}
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.realm.BpcGenericElements._
import com.valsavel.bpc.realm.{BpcDeviceRealm, BpcRightUnitRealm, Position}
import com.valsavel.bpc.sensor.api.paths.PHPaths
import com.valsavel.bpc.symbollists.{SensorConnection, TemperingActuatorClass}
import com.valsavel.bpc.synch.paths.internal
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

/** Totalizer reset, temperature compensation, vessel-kit change and recently-used values. */
class DeviceLogicTest {
  private[this] val device = Device.start()
  import device.system

  @Test def resetsTheTotalizersOfAUnit(): Unit = {
    val air = MFCPaths.Right.submerse.air
    val pump = PumpPaths(Position.Right, 2, 1)
    // Seeds both totalizers through the internal register paths, then waits until the model paths
    // show them, so the reset has values other than zero to clear.
    device.write(internal.MFCPaths.Right.submerse.air.VPVTot, 5.0f)
    device.write(internal.PumpPaths(Position.Right, 2, 1).VPVTot, 3.0f)
    assertTrue(device.await(air.VPVTot)(_ == 5.0))
    assertTrue(device.await(pump.VolumeTotalizer)(_ == 3.0))
    Thread.sleep(1000) // the boards take both values before the reset is written
    implicit val timeout: Timeout = Timeout(10.seconds)
    // The implicit 10-second timeout goes to ofCompleteRealm, while Await bounds the whole reset
    // at 20 seconds and throws if it fails or runs longer.
    Await.result(ResetTotalizer.ofCompleteRealm(BpcRightUnitRealm, device.root), 20.seconds)
    // the zero reaches the boards' registers
    assertTrue(device.await(internal.MFCPaths.Right.submerse.air.VPVTot)(_ == 0f))
    assertTrue(device.await(internal.PumpPaths(Position.Right, 2, 1).VPVTot)(_ == 0f))
  }

  @Test def theCultureTemperatureReachesTheSensorsCompensation(): Unit = {
    val sensorPath = Position.Right.snsPath / BaseElements.numberedElement(PHPaths.universalSensorIndex)
    // Typed as a float path, so readValue gives VariableValue[Float] and the conditions can
    // compare values directly.
    val tCompPV = TypedPath(sensorPath / InternalElements.SensorSystemElement / InternalElements.TCompPVElement)(ValueType.FloatValueType)
    // the value the sensor board gives back (a written value keeps its own, older timestamp)
    def readBack(condition: VariableValue[Float] => Boolean): Boolean = {
      // Captured before waiting, so only a value stamped after this moment can satisfy the
      // condition.
      val since = DateTime.now
      device.awaitCondition(device.readValue(tCompPV).exists(vv => vv.timestamp.isAfter(since) && condition(vv)))
    }
    // the start writes the bad value, then the culture broth's PV (25 °C on the board); the stop the bad value
    val compensation = system.actorOf(TemperatureCompensationActor.props(device.root, sensorPath, internal.TemperatureMeasurementPaths.Right.tmPath))
    assertTrue(readBack(vv => vv.value == 25f && vv.quality.isGood))
    // Stopping the actor is what should lead to the bad value, so the NaN check has to come after
    // the stop.
    system.stop(compensation)
    assertTrue(readBack(_.value.isNaN))
  }

  @Test def aDisconnectedTemperatureSensorGivesABadCompensationValue(): Unit = {
    val im = TestProbe()
    val sns = Path.empty / ChildReference("SNS")
    val tm = Path.empty / ChildReference("TM")
    // Every message the actor sends to the model reaches this probe, so the expectations below
    // must match the actor's order exactly.
    val compensation = system.actorOf(TemperatureCompensationActor.props(im.ref, sns, tm))
    val tCompPath = sns / InternalElements.SensorSystemElement / InternalElements.TCompPVElement
    val connection = tm / InternalElements.CultureBrothElement / ChildReference("Connection")
    val pv = tm / InternalElements.CultureBrothElement / ChildReference("PV")
    // The backticks compare against the existing tCompPath value; a bare name would bind any path
    // instead.
    def expectWrite(): VariableValue[_] = im.expectMsgPF() { case AddressedV2(`tCompPath`, _, Write(vv)) => vv }
    def connectionChanged(c: SensorConnection.Symbol) = compensation ! Changed(connection, None, VariableValue(c)(SensorConnection.ValueType))
    // Before any connection state is known, the first write already carries BadSensorFailure, and
    // only then does the Connection subscription follow.
    assertEquals(Quality.BadSensorFailure, expectWrite().quality)
    im.expectMsgPF() { case AddressedV2(`connection`, _, _: Subscribe) => }
    connectionChanged(SensorConnection.Connected)
    // The PV subscription appears only after the Connected change.
    im.expectMsgPF() { case AddressedV2(`pv`, _, _: Subscribe) => }
    compensation ! Changed(pv, None, VariableValue(30.5f)(ValueType.FloatValueType))
    assertEquals(30.5f, expectWrite().value)
    connectionChanged(SensorConnection.Disconnected)
    // On a Disconnected change the actor drops the PV subscription before it writes the bad value
    // again.
    im.expectMsgPF() { case AddressedV2(`pv`, _, Unsubscribe) => }
    assertEquals(Quality.BadSensorFailure, expectWrite().quality)
    // a late temperature is no longer copied
    compensation ! Changed(pv, None, VariableValue(31f)(ValueType.FloatValueType))
    // Waits the full 300 ms; any write caused by the late PV fails the test.
    im.expectNoMessage(300.millis)
    system.stop(compensation)
  }

  @Test def aVesselKitChangeSetsTheTemperingVariablesAndIsLogged(): Unit = {
    val im = TestProbe()
    val before = device.events.size
    // The probe plays the model for the right unit, and the event count taken before is expected
    // to grow by exactly one at the end.
    val actor = system.actorOf(VesselKitChangeActor.props(im.ref, BpcRightUnitRealm, device.vesselVariants, device.eventSink))
    val processRun = BpcRightUnitRealm.processRun.path
    im.expectMsgPF(10.seconds) { case AddressedV2(`processRun`, _, _: Subscribe) => }
    val run: Path = Path.empty / ChildReference("Run1")
    // Naming a process run makes the actor subscribe to that run's vessel-kit order number.
    actor ! Changed(processRun, None, VariableValue(run)(ValueType.PathValueType))
    val orderNumber = run / VesselKitElement / OrderNumberElement
    im.expectMsgPF() { case AddressedV2(`orderNumber`, _, _: Subscribe) => }
    def kit(n: String) = VariableValue(n)(ValueType.StringValueType)
    // The change from 1000000009 to 1000000001 must lead to exactly three writes: the
    // constellation and the heater and cooling actuator classes.
    actor ! Changed(orderNumber, Some(kit("1000000009")), kit("1000000001"))
    // receiveN takes the next three messages of any kind; collect drops any message that isn't a
    // Write, and the key-set check then fails.
    val writes = im.receiveN(3).collect { case AddressedV2(path, _, Write(vv)) => path -> vv.value }.toMap
    assertEquals(Set(TemperatureControlPaths.Right.Constellation.path, BpcRightUnitRealm.heaterActuatorClassPath.path, BpcRightUnitRealm.coolingActuatorClassPath.path), writes.keySet)
    // For this kit the heater actuator class must be TemperingWell.
    assertEquals(TemperingActuatorClass.TemperingWell, writes(BpcRightUnitRealm.heaterActuatorClassPath.path))
    assertTrue(device.awaitCondition(device.events.size == before + 1))
    system.stop(actor)
  }

  @Test def theWatchdogStartsTheMainBoardsFirmwareWatchdog(): Unit = {
    // as the start creates it: the main board (DM bus, unit 1); the board turns its watchdog on at Start
    val watchDog = BpcDeviceRealm.BusPath.DM / PathElement("1") / ChildReference("WatchDog")
    val state = TypedPath(watchDog / ChildReference("State"))(State.ValueType)
    // the boards' stand-in lives as long as the test JVM: the program's own test may have left the watchdog on
    device.write(TypedPath(watchDog / ChildReference("Cmd"))(Cmd.ValueType), Cmd.Stop)
    // Waiting for Off first means the later On can only come from the actor started below.
    assertTrue(device.await(state)(_ == State.Off))
    // The actor gets the main board's base path on the DM bus; starting it should switch the
    // board's watchdog state to On.
    val actor = system.actorOf(WatchDogActor.props(device.root, BpcDeviceRealm.BusPath.DM / PathElement("1"))(device.loggerFactory))
    assertTrue(device.await(state)(_ == State.On))
    system.stop(actor)
  }

  @Test def aPumpsCalibrationVolumeGoesToItsRecentlyUsedValues(): Unit = {
    val pump = PumpPaths(Position.Right, 3, 2)
    val calibration = pump.imAccess.Extensions.Pump.Extensions.Calibration
    device.write(calibration.VSP.typedPath(pump.basePath), 42.0)
    // The written volume of 42.0 must become the first entry of the pump's recently-used
    // calibration volumes.
    assertTrue(device.await(calibration.RecentlyUsedVSPs.typedPath(pump.basePath))(_.headOption.contains(42.0)))
  }

  @Test def aNewStirrerSetPointGoesToTheTopOfTheRecentlyUsedList(): Unit = {
    val im = TestProbe()
    // Built on the probe, so the logic actors it creates talk to the probe instead of the device.
    val logic = new BpcLogic(im.ref, BpcRightUnitRealm)(device.loggerFactory)
    val stirrer = Path.empty / ChildReference("Units") / ChildReference("Right") / ChildReference("Functions") / ChildReference("Stirrer")
    // Given only the stirrer function path, the logic must offer exactly one actor, keyed by its
    // name.
    val props = logic.logicActorProps(Seq(stirrer.canonicalized))
    assertEquals(Set("RecentlyUsedStirrer_Right"), props.keySet)
    val actor = system.actorOf(props("RecentlyUsedStirrer_Right"))
    val recentlyUsed = stirrer / RecentlyUsedSPElement
    val sp = stirrer / SPElement
    // fishForMessage skips unrelated messages until the actor reads its stored list, which the
    // reply then fills with 100 and 300.
    im.fishForMessage() { case AddressedV2(`recentlyUsed`, _, Read) => true; case _ => false }
    actor ! ReadResponse(recentlyUsed, VariableValue(Seq(100.0, 300.0))(ValueType.seqValueTypeOf(ValueType.DoubleValueType)))
    im.fishForMessage() { case AddressedV2(`sp`, _, _: Subscribe) => true; case _ => false }
    // A new set point of 300 that is already in the list moves to the front without a duplicate:
    // (100, 300) becomes (300, 100).
    actor ! Changed(sp, None, VariableValue(300.0)(ValueType.DoubleValueType))
    val written = im.fishForMessage() { case AddressedV2(`recentlyUsed`, _, _: Write[_]) => true; case _ => false }
    // The cast reaches the sequence inside the Write operation of the matched message.
    assertEquals(Seq(300.0, 100.0), written.asInstanceOf[AddressedV2[Write[Seq[Double]]]].operation.value.value)
    system.stop(actor)
  }
}

object DeviceLogicTest {
  @AfterClass def stop(): Unit = Device.stop()
}
