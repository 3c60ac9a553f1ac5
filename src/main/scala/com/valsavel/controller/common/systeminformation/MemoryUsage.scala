/*
 * Periodically samples the JVM's heap figures from Runtime and writes max, free and total memory
 * into the information model under the module's internal memory element. The companion starts one
 * actor on the IO dispatcher with the chosen tick interval. Each synchronize call reads the three
 * values and sends one Write per value, keeping no state between runs.
 */
package com.valsavel.controller.common.systeminformation

import akka.actor._
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, DeviceElements}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write}
import com.renvaro.controller.common.informationmodel.patterns.OSElements._
import com.renvaro.controller.common.informationmodel.patterns.MemoryElemets
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka._

import scala.concurrent.duration._
import scala.language.postfixOps

private class MemoryUsage(informationModelRoot: ActorRef, aiModulePath: Path, val tickInterval: FiniteDuration) extends ActorWithTimer {

  private[this] val sessionData = SessionData.defaultSystem
  /**
   * All three variables sit directly under this one memory element, with no per-item subtree.
   */
  private[this] val basePath = aiModulePath / DeviceElements.ComponentsElement / OSElement / BaseElements.InternalElement / MemoryElement

  override def synchronize(): Unit = synchronizeMemoryUsage()

  private def synchronizeMemoryUsage(): Unit = {

    def writeMemoryEntries(item: ChildReference, value: VariableValue[Long]): Unit = {
      informationModelRoot !<- AddressedV2(basePath / item, sessionData, Write(value))
    }

    // These describe this JVM process's heap, not the device's physical memory. maxMemory is
    // Long.MaxValue when the JVM has no limit, and totalMemory is the heap currently reserved,
    // which can grow up to maxMemory.
    val maxMemory = Runtime.getRuntime.maxMemory
    val freeMemory = Runtime.getRuntime.freeMemory
    val totalMemory = Runtime.getRuntime.totalMemory

    ((MemoryElemets.maxMemory, maxMemory) ::
      (MemoryElemets.freeMemory, freeMemory) ::
      (MemoryElemets.totalMemory, totalMemory) ::
      Nil) foreach (f => writeMemoryEntries(f._1, VariableValue(f._2)(valueType = ValueType.LongValueType)))
  }
}


object MemoryUsage {

  /**
   * Default sampling period, a third of the filesystem default, used when callers pass no tick
   * duration.
   */
  private val defaultTickDuration = 10 seconds

  def synchronizeMemoryUsage(actorSystem: ActorSystem, informationModelRoot: ActorRef,aiModulePath: Path, tickDuration: FiniteDuration = defaultTickDuration): Unit = {
    startMemoryUsageActor(actorSystem,informationModelRoot,aiModulePath, tickDuration)
  }

  private def startMemoryUsageActor(actorSystem: ActorSystem, informationModelRoot: ActorRef,aiModulePath: Path, tickInterval: FiniteDuration ): Unit = {
    val props = Props(new MemoryUsage(informationModelRoot,aiModulePath,tickInterval)).withDispatcher(DispatcherKeys.IODispatcher)
    // The ActorRef is dropped, so callers get no handle to the actor.
    actorSystem.actorOf(props)
  }
}
