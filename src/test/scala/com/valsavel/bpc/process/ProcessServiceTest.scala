package com.valsavel.bpc.process

import com.renvaro.controller.common.informationmodel.messages.SessionData
import com.valsavel.bpc.Device
import com.valsavel.bpc.process.api.ProcessServiceMessage.{PrepareTemplate, Process}
import com.valsavel.bpc.process.api.template.TemplateReference
import com.valsavel.bpc.realm.BpcGenericElements._
import com.valsavel.bpc.realm.BpcLeftUnitRealm
import com.valsavel.bpc.symbollists.{ProcessState, TemplateType}
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.duration._

class ProcessServiceTest {
  private[this] val device = Device.start()

  @Test def preparesStartsAndStopsAProcess(): Unit = {
    val service = device.system.actorOf(ProcessServiceActor.props(BpcLeftUnitRealm, device.root, device.processRecords,
      device.applicationConfig, device.vesselVariants)(device.eventSink))
    val state = BpcLeftUnitRealm.processStatePath
    // each step ends with its event (setup, conditioning, process started / stopped)
    def step(message: Any, expected: ProcessState.Symbol): Unit = {
      val events = device.events.size
      service ! message
      assertTrue(s"$message should lead to $expected", device.await(state, 60.seconds)(_ == expected))
      assertTrue(device.awaitCondition(device.events.size > events))
      Thread.sleep(500)
    }
    // the template's function blocks are mounted below the unit, then the process is in setup
    step(PrepareTemplate(SessionData.defaultSystem, TemplateReference.Valsavel(TemplateType.Microbial)), ProcessState.Setup)
    step(Process.Conditioning(turnOnTempDOPH = true), ProcessState.Conditioning)
    step(Process.Start(turnOnAllFunctions = true, resetTotalizer = true), ProcessState.Running)
    step(Process.Stop, ProcessState.Finished)
  }
}

object ProcessServiceTest {
  @AfterClass def stop(): Unit = Device.stop()
}
