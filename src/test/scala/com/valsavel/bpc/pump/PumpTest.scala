package com.valsavel.bpc.pump

import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Quality}
import com.valsavel.bpc.Device
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.symbollists.PumpState
import com.valsavel.bpc.symbollists.PumpSymbollists.{Cmd => PrimingCmd, State => PrimingState}
import com.valsavel.bpc.synch.paths.internal
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.duration._

class PumpTest {
  private[this] val device = Device.start()

  @Test def startsAndStopsThePump(): Unit = {
    val pump = PumpPaths(Position.Left, 1, 1)
    // the pump's state machine takes over its commands once its board state is mirrored into the model
    device.await(pump.State)(_ == PumpState.Off)
    device.write(pump.Cmd, Cmd.Start)
    assertTrue(device.await(pump.State)(_ == PumpState.Continuous))
    device.write(pump.Cmd, Cmd.Stop)
    assertTrue(device.await(pump.State)(_ == PumpState.Off))
  }

  @Test def primesThePumpWithAVolume(): Unit = {
    val pump = PumpPaths(Position.Left, 1, 1)
    val priming = pump.imAccess.Extensions.Pump.Extensions.Calibration
    def step(cmd: PrimingCmd.Symbol, expected: PrimingState.Symbol) = this.step(pump, cmd, expected)
    device.await(pump.calState)(_ == PrimingState.Idle)
    awaitBoardSetPoints(pump)
    device.write(priming.FSP.typedPath(pump.basePath), 60.0)
    device.write(priming.VSP.typedPath(pump.basePath), 2.0)
    step(PrimingCmd.Priming.Setup, PrimingState.Priming.Setup)
    // the board dispenses the volume in volume mode and stops by itself
    step(PrimingCmd.Priming.Start, PrimingState.Priming.Finished)
    assertEquals(Some(2.0), device.read(pump.VolumePV))
    step(PrimingCmd.Priming.DismissFinished, PrimingState.Idle)
  }

  @Test def calibratesThePumpFromTheWeighedVolume(): Unit = {
    val pump = PumpPaths(Position.Left, 1, 1)
    val calibration = pump.imAccess.Extensions.Pump.Extensions.Calibration
    def step(cmd: PrimingCmd.Symbol, expected: PrimingState.Symbol) = this.step(pump, cmd, expected)
    device.await(pump.calState)(_ == PrimingState.Idle)
    // the dispensing phase runs at the pump's regular flow set point
    device.write(pump.FlowSP, 60.0)
    awaitBoardSetPoints(pump)
    val fCal = device.read(pump.FCal).get
    step(PrimingCmd.Calibration.Start, PrimingState.Calibration.CollectingTubingAndMediumData)
    device.write(calibration.MediumDensity.typedPath(pump.basePath), 1.25)
    step(PrimingCmd.Calibration.ContinueToPrepareSetupPriming, PrimingState.Calibration.SetupPriming)
    device.write(calibration.VSP.typedPath(pump.basePath), 1.0)
    step(PrimingCmd.Calibration.StartPriming, PrimingState.Calibration.PrimingDone)
    step(PrimingCmd.Calibration.ContinueToInitialWeight, PrimingState.Calibration.SetupInitialWeight)
    device.write(calibration.InitialWeight.typedPath(pump.basePath), 100.0)
    step(PrimingCmd.Calibration.ContinueToSetupDispensing, PrimingState.Calibration.SetupDispensing)
    device.write(calibration.VSP.typedPath(pump.basePath), 2.0)
    step(PrimingCmd.Calibration.StartDispensing, PrimingState.Calibration.DispensingDone)
    step(PrimingCmd.Calibration.ContinueToFinish, PrimingState.Calibration.Finishing)
    device.write(calibration.FinalWeight.typedPath(pump.basePath), 103.0)
    step(PrimingCmd.Calibration.Finish, PrimingState.Idle)
    // 3 g of a 1.25 g/mL medium are 2.4 mL where the pump counted 2 mL: the factor grows by 2.4 / 2
    val expected = fCal * (103.0 - 100.0) / 1.25 / 2.0
    assertTrue(s"calibration result ${device.read(pump.CalRes)}, expected $expected",
      device.await(pump.CalRes)(result => math.abs(result - expected) < 1e-4))
    assertEquals(expected, device.read(pump.FCal).get, 1e-4)
  }

  private[this] def step(pump: PumpPaths, cmd: PrimingCmd.Symbol, expected: PrimingState.Symbol): Unit = {
    device.write(pump.imAccess.Extensions.Pump.Extensions.Calibration.Cmd.typedPath(pump.basePath), cmd)
    assertTrue(s"$cmd should lead to $expected", device.await(pump.calState, 30.seconds)(_ == expected))
  }

  /**
   * The device's start sends the model's set points to the pump's board (with a bad quality until the board's
   * read-back confirms them). A priming run writes the same registers and takes any other write in between for
   * a failure, so it starts once they are confirmed and have stayed unchanged for a second.
   */
  private[this] def awaitBoardSetPoints(pump: PumpPaths): Unit = {
    val board = internal.PumpPaths(pump.position, pump.drawerIndex, pump.pumpIndex)
    def setPoints = Seq(board.FSP, board.VSP, board.Mode).map(device.readValue(_))
    var previous = setPoints
    assertTrue(device.awaitCondition({
      Thread.sleep(1000)
      val current = setPoints
      try current == previous && current.forall(_.exists(_.quality == Quality.Good)) finally previous = current
    }, 30.seconds))
  }
}

object PumpTest {
  @AfterClass def stop(): Unit = Device.stop()
}
