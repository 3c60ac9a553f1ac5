package com.valsavel.bpc.pump

import com.renvaro.controller.common.informationmodel.symbollists.Cmd
import com.valsavel.bpc.Device
import com.valsavel.bpc.pump.api.paths.PumpPaths
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.symbollists.PumpState
import org.junit.Assert._
import org.junit.{AfterClass, Test}

class PumpTest {
  private[this] val device = Device.start()

  @Test def startsAndStopsThePump(): Unit = {
    val pump = PumpPaths(Position.Left, 1, 1)
    device.write(pump.Cmd, Cmd.Start)
    assertTrue(device.await(pump.State)(_ == PumpState.Continuous))
    device.write(pump.Cmd, Cmd.Stop)
    assertTrue(device.await(pump.State)(_ == PumpState.Off))
  }
}

object PumpTest {
  @AfterClass def stop(): Unit = Device.stop()
}
