/*
 * Periodically samples the per-interface byte counters in /proc/net/dev and writes the change
 * since the last sample for each configured interface into an information model. The actor keeps
 * no mutable fields: the previous absolute counters travel inside the UpdateSeq message it
 * schedules to itself. Construction takes a baseline sample and sends it to itself. Each later
 * tick parses fresh counters, subtracts the stored ones, reports the difference and reschedules
 * with the new counters. If no configured interface can be read, the actor logs an error and
 * stops.
 */
package com.valsavel.controller.common.systeminformation

import scala.concurrent.duration.{FiniteDuration, _}
import scala.util.Try

import akka.actor.{Actor, ActorRef, ActorSystem, Props}

import com.renvaro.controller.common.informationmodel.constants.{BaseElements, DeviceElements}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write}
import com.renvaro.controller.common.informationmodel.patterns.{NetworkInterfaceElemets, OSElements}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka.RichActorRef
import com.renvaro.controller.utils.logging.Logger

/**
  * Class for Tracking Network Interface Usage via /proc/net/dev
  *
  */
private[systeminformation] class NetworkInterfaceUsage(informationModelRoot: ActorRef, aiModulePath: Path, val tickInterval: FiniteDuration, val syncItems: Map[String, ChildReference])(implicit logger: Logger)  extends Actor {
  import NetworkInterfaceUsage._

  private[this] val sessionData = SessionData.defaultSystem

  import context.dispatcher
  private val BasePath = aiModulePath / DeviceElements.ComponentsElement / OSElements.OSElement / BaseElements.InternalElement / OSElements.NetworkElement

  /**
   * Returns None for any malformed line, because Try catches index and number errors. The colon is
   * padded so "eth0:123" splits into "eth0:" and "123". Field 1 is then the receive-bytes counter
   * and field 9 the transmit-bytes counter of the kernel format.
   */
  private def parseProcNetLine(line: String): Option[InterfaceUsage] = Try {
    val ar = line.replace(":", ": ").split(" ").filterNot(_ == "")
    val Name = ar(0).toString.dropRight(1) // remove : at the end
    val RX = ar(1).toLong
    val TX = ar(9).toLong
    InterfaceUsage(Name, RX, TX)
  } toOption

  /**
   * Names not listed in syncItems are skipped silently; otherwise one write goes to each of the
   * two delta elements under the interface's element.
   */
  private def reportDelta(newStats: InterfaceUsage): Unit = {
    syncItems.get(newStats.Name).foreach{ ifc ⇒
      val path = BasePath / ifc / NetworkInterfaceElemets.deltaTX
      informationModelRoot !<- AddressedV2(path, sessionData, Write(VariableValue(newStats.TxBytes)(ValueType.LongValueType)))

      val path1 = BasePath / ifc / NetworkInterfaceElemets.deltaRX
      informationModelRoot !<- AddressedV2(path1, sessionData, Write(VariableValue(newStats.RxBytes)(ValueType.LongValueType)))
    }
  }

  /**
   * Subtracts field by field: an old value of 1000 and a new value of 1500 give 500.
   */
  private def calculateBandwidth(newStats: InterfaceUsage, oldStats: InterfaceUsage): InterfaceUsage = {
    InterfaceUsage(newStats.Name, newStats.RxBytes - oldStats.RxBytes, newStats.TxBytes - oldStats.TxBytes)
  }

  /**
   * Returns the absolute counters rather than the deltas, so they serve as the baseline for the
   * next call. A configured interface whose line is missing or fails to parse is dropped. For each
   * name, the first line containing it as a substring is used.
   */
  private def updateUsage(state: UpdateSeq): UpdateSeq = {
    val oldStats = state.updates
    val allIFC = Utils.readLines(ProcFilePath, 10)
    val newStats = syncItems.flatMap { case (key, value) ⇒
      allIFC.find(_.contains(key)).flatMap(parseProcNetLine).map((key, _))
    }

    //Now calculate delta
    newStats.foreach { case (key, value) ⇒
      // Deltas are reported only for interfaces present in both samples, so the first sample after
      // start reports nothing.
      oldStats.get(key).foreach{ old ⇒ reportDelta(calculateBandwidth(value, old)) }
    }
    UpdateSeq(newStats)
  }
  // Runs during construction with an empty baseline, so this first message carries counters only
  // and no deltas.
  self  ! updateUsage(UpdateSeq(Map.empty))

  override def receive = {
    case upTime: UpdateSeq =>
      val update = updateUsage(upTime)
      // An empty result means no configured interface was readable, which ends sampling instead of
      // retrying.
      if (update.updates.nonEmpty) {
      context.system.scheduler.scheduleOnce(tickInterval, self, update)
      } else {
        logger.error("unable to get Network Usage information -- terminating")
        context.stop(self)
      }
    case _ => //ignore
  }
}

object NetworkInterfaceUsage{
  val ProcFilePath = "/proc/net/dev"

  /**
    * Data for one Interface
    * @param Name  Name of the Interface
    * @param RxBytes received bytes
    * @param TxBytes transmitted bytes
    */
  case class InterfaceUsage(Name: String, TxBytes: Long, RxBytes: Long)
  case class UpdateSeq(updates: Map[String, InterfaceUsage])
  /**
    * map a interface name to an information model element
    * @param InterfaceName name as it appears on /proc/net/dev e.g. "eth0" or "vlan0"
    * @param ImElement information model child reference
    */
  case class InterfaceSyncItem(ImElement: ChildReference, InterfaceName: String)

  val SyncItems = Map(
    "eth0" → NetworkInterfaceElemets.eth0,
    "vlan0" → NetworkInterfaceElemets.vlan0
  )

  def startInterfaceUsageSampling(actorSystem: ActorSystem, informationModelRoot: ActorRef,
                           aiModulePath: Path, tickInterval: FiniteDuration = 10L.seconds)(implicit logger: Logger): Unit = {
    // Uses the IO dispatcher because each tick reads a file. The returned ActorRef is discarded,
    // so the actor runs only through its own scheduled messages.
    actorSystem actorOf (Props(new NetworkInterfaceUsage(informationModelRoot, aiModulePath, tickInterval, SyncItems)(logger)).withDispatcher(DispatcherKeys.IODispatcher))
  }
}
