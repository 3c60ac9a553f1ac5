package com.valsavel.bpc.hal

import com.valsavel.bpc.Device
import com.valsavel.bpc.hal.api.paths.SCPaths
import com.valsavel.bpc.realm.Position
import com.valsavel.bpc.synch.paths.internal.{SCPaths => InternalSCPaths}
import org.junit.Assert._
import org.junit.{AfterClass, Test}

class HalTest {
  private[this] val device = Device.start()

  @Test def setPointReachesTheBoardAndThePVComesBack(): Unit = {
    val hal = SCPaths(Position.Left)
    device.write(hal.SP, 123.0)
    // the mapping narrows the set-point into the board's register, the board echoes it to its PV
    assertTrue(device.await(InternalSCPaths(Position.Left).SP)(_ == 123.0f))
    assertTrue(device.await(hal.PV)(_ == 123.0))
    // the other unit's stirrer is a board of its own
    assertFalse(device.read(SCPaths(Position.Right).PV).contains(123.0))
  }
}

object HalTest {
  @AfterClass def stop(): Unit = Device.stop()
}
