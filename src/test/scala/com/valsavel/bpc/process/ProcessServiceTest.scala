/*
 * Runs ProcessServiceActor on the shared Device: for the left unit through prepare, conditioning,
 * start, pause, resume and stop, and for the right unit through a preparation that fails. The step
 * helper sends one message and awaits the process state, a new event and the derived active
 * program and unit states. The second test turns the process records path into a plain file so
 * that recording setup fails. It then checks the functions domain version and that the unit is
 * back to Idle with an Unknown template.
 */
package com.valsavel.bpc.process

import java.io.File

import akka.pattern.ask
import com.renvaro.controller.common.informationmodel.binding.PathWithTyped
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, UnitElements}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Browse, BrowseResponse, DomainInfo, SessionData}
import com.renvaro.controller.common.informationmodel.patterns.ExtensionCollection
import com.renvaro.controller.common.informationmodel.structure.Path
import com.valsavel.bpc.Device
import com.valsavel.bpc.conversions.BpcConversions._
import com.valsavel.bpc.fbs.patterns.FunctionBlockPattern
import com.valsavel.bpc.process.api.ProcessServiceMessage.{PrepareTemplate, Process}
import com.valsavel.bpc.process.api.template.TemplateReference
import com.valsavel.bpc.realm.BpcGenericElements._
import com.valsavel.bpc.realm.{BpcLeftUnitRealm, BpcRightUnitRealm}
import com.valsavel.bpc.symbollists.{ProcessState, TemplateType}
import org.junit.Assert._
import org.junit.{AfterClass, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

class ProcessServiceTest {
  private[this] val device = Device.start()

  @Test def preparesStartsAndStopsAProcess(): Unit = {
    // Each test creates its own service actor on the shared device's actor system.
    val service = device.system.actorOf(ProcessServiceActor.props(BpcLeftUnitRealm, device.root, device.processRecords,
      device.applicationConfig, device.vesselVariants)(device.eventSink))
    // the unit's active program state and unit state follow the process state, as the start joins them
    unitStateMappings(BpcLeftUnitRealm).foreach(mapping => device.system.actorOf(mapping.pathMappingActorProps(device.root)))
    val state = BpcLeftUnitRealm.processStatePath
    // each step ends with its event (setup, conditioning, process started / paused / resumed / stopped)
    def step(message: Any, expected: ProcessState.Symbol): Unit = {
      // The event count is taken before the message is sent, so a growing size proves this step
      // logged at least one event.
      val events = device.events.size
      service ! message
      assertTrue(s"$message should lead to $expected", device.await(state, 60.seconds)(_ == expected))
      assertTrue(device.awaitCondition(device.events.size > events))
      assertTrue(device.await(BpcLeftUnitRealm.activeProgramState)(_ == processStateToActiveProgramState(expected)))
      assertTrue(device.await(BpcLeftUnitRealm.unitStatePath)(_ == processStateToUnitState(expected)))
      Thread.sleep(500)
    }
    // A def, so every poll by awaitCondition loads the metadata afresh.
    def recordedStates = Await.result(device.processRecords.loadRecentMetadata(), 10.seconds).processRecordsMetadata.map(_.processState)
    // the template's function blocks are mounted below the unit, then the process is in setup
    step(PrepareTemplate(SessionData.defaultSystem, TemplateReference.Valsavel(TemplateType.Microbial)), ProcessState.Setup)
    // the antifoam function's extensions collection holds its function block
    def pattern(path: String) = Await.result(device.root.ask(AddressedV2(Path(path), SessionData.defaultSystem, Browse))(10.seconds), 10.seconds) match {
      case BrowseResponse(_, DomainInfo(_, _, patternType)) => patternType
    }
    assertEquals(ExtensionCollection, pattern("Units/Left/Functions/Antifoam/Extensions"))
    assertEquals(FunctionBlockPattern, pattern("Units/Left/Functions/Antifoam/Extensions/FunctionBlock"))
    step(Process.Conditioning(turnOnTempDOPH = true), ProcessState.Conditioning)
    step(Process.Start(turnOnAllFunctions = true, resetTotalizer = true), ProcessState.Running)
    step(Process.Pause, ProcessState.Paused)
    step(Process.Resume, ProcessState.Running)
    // After the resume the recent records must hold exactly one process, and it must be in the
    // Running state.
    assertTrue("the record runs again: " + recordedStates, device.awaitCondition(recordedStates == Seq(ProcessState.Running)))
    step(Process.Stop, ProcessState.Finished)
  }

  @Test def aFailedPreparationUnmountsItsFunctionsAndLeavesTheUnitIdle(): Unit = {
    val service = device.system.actorOf(ProcessServiceActor.props(BpcRightUnitRealm, device.root, device.processRecords,
      device.applicationConfig, device.vesselVariants)(device.eventSink))
    // The functions domain version, read as Int, rises each time a function is mounted or
    // unmounted below the unit.
    val functionsVersion = PathWithTyped(BpcRightUnitRealm.resolvePath(UnitElements.FunctionsElement) / BaseElements.DomainVersionElement).typed[Int]
    val versionBefore = device.read(functionsVersion).get
    // the process records' folder cannot be made, so the recording's setup fails after the template's functions were mounted
    val records = device.applicationConfig.storage.processRecordsPath
    val aside = new File(records.getPath + ".aside")
    // The && short-circuits, so a plain file takes the folder's place only if the rename worked; a
    // false result fails before anything is sent.
    assertTrue(records.renameTo(aside) && records.createNewFile())
    try {
      service ! PrepareTemplate(SessionData.defaultSystem, TemplateReference.Valsavel(TemplateType.Microbial))
      // each of the seven functions is added and removed again
      assertTrue(device.await(functionsVersion, 60.seconds)(_ == versionBefore + 14))
      assertTrue(device.await(BpcRightUnitRealm.processStatePath)(_ == ProcessState.Idle))
      assertTrue(device.await(BpcRightUnitRealm.templateTypePath)(_ == TemplateType.Unknown))
    } finally { records.delete(); aside.renameTo(records) }
  }
}

object ProcessServiceTest {
  /**
   * Stops the shared device once, after both tests of this class.
   */
  @AfterClass def stop(): Unit = Device.stop()
}
