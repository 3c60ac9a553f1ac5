/*
 * Writes set points and commands through the model-side paths of the right unit, then awaits them
 * on the internal board paths and awaits the board's echo back in the model's PV or State. Each
 * test instance calls Device.start(), and the companion's @AfterClass stops the device once after
 * all tests have run.
 */
package com.valsavel.bpc.hal

import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.valsavel.bpc.Device
import com.valsavel.bpc.hal.api.paths.{EGCPaths, MFCPaths, TemperatureControlPaths}
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.synch.paths.internal
import org.junit.Assert._
import org.junit.{AfterClass, Test}

/** Temperature, gas flow / mixer and condenser control (agitation: HalTest): values written in the model reach the boards. */
class ControlThroughModelTest {
  private[this] val device = Device.start()

  @Test def temperatureSetPointAndCondenserCommandReachTheBoard(): Unit = {
    val hal = TemperatureControlPaths.Right
    device.write(hal.SP, 37.5)
    // The board register holds a Float, so it is compared with 37.5f, while the model PV is a
    // Double compared with 37.5; both are exact for this value.
    assertTrue(device.await(internal.TemperatureControlPaths.Right.SP)(_ == 37.5f))
    assertTrue(device.await(hal.PV)(_ == 37.5))
    device.write(hal.condenser.Cmd, Cmd.Start)
    assertTrue(device.await(internal.TemperatureControlPaths.Right.condenser.State)(_ == State.On))
    assertTrue(device.await(hal.condenser.State)(_ == State.On))
  }

  @Test def mixerIsStartedByAFlowSetPointAndStoppedWhenAllSetPointsAreZero(): Unit = {
    val mixer = MFCPaths.Right.submerse.mixer
    // Same mixer on the internal board side, used to see what actually reached the board.
    val board = internal.MFCPaths.Right.submerse.mixer
    device.write(mixer.FSP, 1.5)
    assertTrue(device.await(board.FSP)(_ == 1.5f))
    // the forwarder starts the mixer on its own, the board echoes the command to its state
    assertTrue(device.await(mixer.State)(_ == State.On))
    assertTrue(device.await(mixer.FPV)(_ == 1.5))
    // All three set points (flow, O2 and CO2) go to zero, and the Off state is awaited on the
    // board path rather than in the model.
    Seq(mixer.FSP, mixer.XO2SP, mixer.XCO2SP).foreach(device.write(_, 0.0))
    assertTrue(device.await(board.State)(_ == State.Off))
  }

  @Test def exhaustGasCondenserSetPointAndCommandReachTheBoard(): Unit = {
    val egc = EGCPaths(Position.Right)
    // The internal EGC paths are built with new, while the model-side ones come from the
    // companion's apply.
    val board = new internal.EGCPaths(Position.Right)
    device.write(egc.SP, 6.0)
    assertTrue(device.await(board.SP)(_ == 6.0f))
    assertTrue(device.await(egc.PV)(_ == 6.0))
    device.write(egc.Cmd, Cmd.Start)
    assertTrue(device.await(board.State)(_ == State.On))
    assertTrue(device.await(egc.State)(_ == State.On))
  }
}

object ControlThroughModelTest {
  @AfterClass def stop(): Unit = Device.stop()
}
