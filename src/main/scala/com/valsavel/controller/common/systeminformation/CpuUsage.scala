/*
 * Samples system CPU usage at a fixed interval and writes it as a percentage into an information
 * model. The actor starts by sending itself a zero sample. Each UsageSample it receives triggers a
 * read of the first line of /proc/stat and a write of the usage since the previous sample. It then
 * schedules the new sample back to itself after tickInterval. A failed read or parse stops the
 * actor, which ends the loop.
 */
package com.valsavel.controller.common.systeminformation

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, DeviceElements}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write}
import com.renvaro.controller.common.informationmodel.patterns.{CpuElements, OSElements}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka._
import com.renvaro.controller.utils.logging.Logger

import scala.concurrent.duration._
import scala.util.Try

private[systeminformation] class CpuUsage(informationModelRoot: ActorRef,
                                          aiModulePath: Path,
                                          val tickInterval: FiniteDuration
                                         )(implicit logger: Logger) extends Actor {
  import CpuUsage._
  import context._

  private[this] val sessionData = SessionData.defaultSystem
  private[this] val cpuUsagePath =
    aiModulePath / DeviceElements.ComponentsElement / OSElements.OSElement / BaseElements.InternalElement / OSElements.CpuElement / CpuElements.CpuUsageElement

  // start the self actor loop
  self ! UsageSample(0, 0)
  override def receive: Receive = {

    // The message carries the previous reading, so the first tick, compared against zeros, reports
    // average usage over the whole counter history.
    case sample: UsageSample =>
      updateUsage(sample) match {
        case Some(update) =>
          system.scheduler.scheduleOnce(tickInterval, self, update)
        case None =>
          logger.error("unable to get Cpu Usage information -- terminating")
          stop(self)
      }
    // Any other message is ignored.
    case _ =>
  }

  private def updateUsage(old: UsageSample): Option[UsageSample] = {
    // parses the aggregated "cpu" line; the fourth time value is the idle time
    def readFromProc(firstLine: String): Option[UsageSample] = Try{
      // For a line such as "cpu  10 2 5 80", the split yields "cpu", an empty token and the
      // counters, so drop(2) leaves 10, 2, 5, 80, with idle at index 3 and a total of 97.
      val all = firstLine.split(" ").drop(2).toList
      val idle = all(3)
      val total = all.map(_.toLong).sum
      UsageSample(total,idle.toLong)
    }.toOption

    val reading = Utils.readLines(ProcFilePath, 1)
    val update = reading.headOption.flatMap(readFromProc)
    update.foreach(x => synctoIm(calculateUsage(x, old)))
    update
  }

  /**
   * Percentage of non-idle time between two samples: old (1000, 800) and update (1200, 950) give 1
   * - 150/200 = 0.25, so the result is 25.0.
   */
  def calculateUsage(update: UsageSample, old: UsageSample): Double = {
    val deltaIdleTime: Double = update.idleTime - old.idleTime
    val deltaTotalTime: Double = update.totalTime - old.totalTime
    (1.0 - deltaIdleTime / deltaTotalTime) * 100.0

  }

  private def synctoIm(value: Double): Unit = {
    informationModelRoot !<- AddressedV2(cpuUsagePath, sessionData, Write(VariableValue(value.toFloat)(valueType = ValueType.FloatValueType)))
  }

}

object CpuUsage {

  case class UsageSample(totalTime: Long, idleTime: Long)

  val ProcFilePath = "/proc/stat"

  def startCpuUsageSampling(actorSystem: ActorSystem, informationModelRoot: ActorRef, aiModulePath: Path, tickInterval: FiniteDuration = 10 seconds)
                           (implicit logger: Logger): Unit = {
    val props = Props(new CpuUsage(informationModelRoot, aiModulePath, tickInterval)).withDispatcher(DispatcherKeys.IODispatcher)
    actorSystem.actorOf(props)
  }

}
