/*
 * Drives a DO sensor's calibration state machine on the device: each step writes a calibration
 * command and waits up to 30 seconds for the expected calibration state. One test walks the whole
 * 100 % calibration and checks that finishing adds exactly one event. The other starts a
 * calibration, cancels it and checks that the slope is unchanged.
 */
package com.valsavel.bpc.sensor

import com.renvaro.controller.common.informationmodel.symbollists.Availability
import com.valsavel.bpc.Device
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.sensor.api.paths.DOPaths
import com.valsavel.bpc.symbollists.DOCalibration.{Cmd, State}
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.duration._

class DOSensorCalibrationTest {
  /**
   * JUnit 4 builds a new instance for each test method, so this runs once per test, while
   * Device.stop runs only once, after the whole class.
   */
  private[this] val device = Device.start()

  @Test def calibratesTheHundredPercentPoint(): Unit = {
    val sensor = DOPaths(Position.Left, DOPaths.universalSensorIndex)
    // Fails with a message naming both symbols when the command's state isn't reached within 30
    // seconds.
    def step(cmd: Cmd.Symbol, expected: State.Symbol): Unit = {
      device.write(sensor.CalCmd, cmd)
      assertTrue(s"$cmd should lead to $expected", device.await(sensor.CalState, 30.seconds)(_ == expected))
    }
    // calibrating needs the sensor plugged in, as the board reports it
    assertTrue(device.await(sensor.Available)(_ == Availability.Installed))
    step(Cmd.StartCalibration, State.PhysicalSetup)
    // the state machine writes the manufacturer and the reference value to the board
    step(Cmd.ContinueToInitializeCalibrateHundred, State.CalibrateHundred)
    // the board calibrates its 100 % point
    step(Cmd.CalibrateHundred, State.PointHundredCalibrated)
    step(Cmd.ContinueToFinishing, State.Finishing)
    // Taken just before the finishing step, so the awaited increase counts only the event from
    // finishing.
    val before = device.events.size
    step(Cmd.FinishCalibration, State.Idle)
    // one SensorCalibrated event for the finished calibration
    assertTrue(device.awaitCondition(device.events.size == before + 1))
  }

  @Test def cancellingRestoresTheOldFactors(): Unit = {
    val sensor = DOPaths(Position.Right, DOPaths.universalSensorIndex)
    assertTrue(device.await(sensor.Available)(_ == Availability.Installed))
    // Read before the calibration starts, so the last assertion shows that cancelling brought back
    // this exact slope.
    val slope = device.read(sensor.Slope)
    device.write(sensor.CalCmd, Cmd.StartCalibration)
    assertTrue(device.await(sensor.CalState, 30.seconds)(_ == State.PhysicalSetup))
    device.write(sensor.CalCmd, Cmd.CancelCalibration)
    assertTrue(device.await(sensor.CalState, 30.seconds)(_ == State.Idle))
    assertEquals(slope, device.read(sensor.Slope))
  }
}

object DOSensorCalibrationTest {
  @AfterClass def stop(): Unit = Device.stop()
}
