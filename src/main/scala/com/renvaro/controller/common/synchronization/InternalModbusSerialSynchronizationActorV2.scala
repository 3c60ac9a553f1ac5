/*
 * Starts one device information reader per serial bus, then waits for per-bus start requests and
 * completion notices. Each StartSyncActor message creates that bus's synchronization child plus,
 * for each slave in the reported device infos, children that sum, reset and alarm on its
 * communication error counts. The parent gets InternalSyncInitialized once every bus path has
 * reported InternalBusInitialized, or at once when there are no busses. Children failing with
 * FatalErrorException are stopped after the exception is published on the event stream; any other
 * failure restarts the child. The companion's startSync only wraps the StartSyncActor send.
 */
package com.renvaro.controller.common.synchronization

import akka.actor.SupervisorStrategy.{ Restart, Stop }
import akka.actor._
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events.LocalizerFromMetadata
import com.renvaro.controller.common.informationmodel.internalmodel.InternalElements.{ CommunicationElement, CommunicationElements }
import com.renvaro.controller.common.informationmodel.internalmodel.events.DeviceInfo
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.InternalSyncInitialized
import com.renvaro.controller.common.informationmodel.logic.alarm.ComQualityAlarmMonitor
import com.renvaro.controller.common.informationmodel.logic.SumUpActor
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.variables.ValueType.LongValueType
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, VariableMetadata, ValueType}
import com.renvaro.controller.common.synchronization.Implicits.UnitAddressAwarePath
import com.renvaro.controller.common.synchronization.bus.{ DeviceInfoSupport, DeviceInfoReader, ErrorCountResetActor }
import com.renvaro.controller.modbus.api.serial.BusData
import com.renvaro.controller.modbus.api.UnitAddress
import com.renvaro.controller.utils.akka.{ ActorNamespacedConfigComponent, AkkaLogging }
import com.renvaro.controller.utils.environment.FatalErrorException
import java.io.File

/**
 * This actor initializes the synchronization of internal modbus busses:
 *   - starts a device information reader for every bus
 *   - starts sub-actors for synchronization, when requested
 *     - bus synchronization for a internal modbus bus
 *     - calculation, reset and observation of the communication error counts
 *   - notifies the parent, when all busses are initialized
 *
 * @param informationModel root node of the information model
 * @param usbModbusXmlFiles alternative modbus xml files
 * @param busses bus data by bus root path
 * @param deviceInfoMapper postprocessing for the device information read from the device
 * @param symbolListByInternalName symbol lists by their internal name
 * @param modbusMasterProps factory for props of the modbus master of a bus
 */
class InternalModbusSerialSynchronizationActorV2(
  informationModel: ActorRef,
  usbModbusXmlFiles: scala.collection.immutable.Seq[File],
  busses: Map[CanonicalPath, BusData],
  deviceInfoMapper: DeviceInfo ⇒ DeviceInfo,
  symbolListByInternalName: Map[String, SymbolList],
  modbusMasterProps: BusData ⇒ Props) extends Actor with AkkaLogging with InformationmodelConfigComponent with ActorNamespacedConfigComponent {

  /**
   * Config view resolved in this actor's namespace; its import supplies the timeout used for the
   * alarm monitors' information model asks.
   */
  object informationmodelConfig extends InformationmodelConfig with ActorNamespacedConfig

  import informationmodelConfig._

  /**
   * One-for-one, so only the failing child is stopped or restarted and its siblings keep running.
   */
  final override def supervisorStrategy: SupervisorStrategy = OneForOneStrategy() {
    case fatal: FatalErrorException ⇒
      context.system.eventStream.publish(fatal)
      Stop
    case _ ⇒ Restart
  }

  /**
   * Reader children are unnamed, so Akka generates unique names and busses whose root paths share
   * a last element cannot clash here.
   */
  override def preStart() {
    for((busRoot, busData) ← busses) {
      context.actorOf(
        DeviceInfoReader.props(
          informationModel,
          modbusMasterProps(busData),
          busRoot,
          busData.slaves.toList,
          symbolListByInternalName,
          new DeviceInfoSupport(deviceInfoMapper, usbModbusXmlFiles)
        )
      )
    }
    // With no busses the parent is notified at once; otherwise it is notified when the last
    // InternalBusInitialized arrives.
    if (busses.isEmpty) context.parent ! InternalSyncInitialized
    else context.become(initializing(busses.keys.toSeq))
  }

  /**
   * Empty behavior handles nothing; the actor is only active while the initializing behavior set
   * in preStart is in place.
   */
  final def receive: Receive = Map.empty

  /**
   * pendingBusses shrinks per completion; e.g. with busses A and B, InternalBusInitialized(A)
   * leaves [B], then B leaves none, the parent is notified and unbecome falls back to the empty
   * receive, so later messages go unhandled.
   */
  protected[this] def initializing(
    pendingBusses: scala.collection.Seq[CanonicalPath]): Receive = {
    case InternalApi.StartSyncActor(busRoot, busActorProps, deviceInfos: Set[DeviceInfo]) ⇒
      val communicationQualityProps = comQualityProps(busRoot, deviceInfos)
      // Sibling names must be unique, so a second StartSyncActor for a bus with the same last path
      // element makes actorOf throw.
      context.actorOf(busActorProps, name = "BusSynchActor-" + busRoot.last)
      communicationQualityProps.foreach {
        case (name, actorProps) ⇒ context.actorOf(actorProps, name = name)
      }
    case InternalApi.InternalBusInitialized(busPath) ⇒
      // filterNot drops every match; a path not pending leaves the list unchanged and the same
      // behavior is installed again.
      val remaining = pendingBusses.filterNot(_ == busPath)
      if (remaining.nonEmpty) context.become(initializing(remaining))
      else {
        context.parent ! InternalSyncInitialized
        context.unbecome()
      }
  }

  /**
   * Builds three children per slave, keyed by actor name; for a bus whose last element is bus1 and
   * slave address id, the names are ComErrorSumLogic_bus1_id, ComErrorResetLogic_bus1_id and
   * ComErrorObserver_bus1_id.
   */
  private[this] def comQualityProps(busRoot: Path, infos: Set[DeviceInfo]): Map[String, Props] = {
    // The timeout, response and CRC counters under busRoot/address/Communication, which feed the
    // total and are cleared by the reset actor.
    def specificErrorCountPaths(id: UnitAddress) = {
      val idElement = PathElement(id.toString)
      Seq(
        busRoot /
          idElement /
          CommunicationElement /
          CommunicationElements.TimeoutErrorCountElement,
        busRoot /
          idElement /
          CommunicationElement /
          CommunicationElements.ResponseErrorCountElement,
        busRoot /
          idElement /
          CommunicationElement /
          CommunicationElements.CRCErrorCountElement
      )
    }

    // Total error count: the sum actor's output and the value the reset actor watches.
    def totalErrorCountPath(id: UnitAddress) = {
      busRoot /
        PathElement(id.toString) /
        CommunicationElement /
        CommunicationElements.ErrorCountElement
    }

    // Addresses come from the device infos, not the configured slave list, so only slaves with
    // device info get these children; equal addresses collapse in the set.
    val actualSlaveIds = infos.map(_.contextPath.toUnitAddress)
    val errorCountSumProps: Map[String, Props] =
      // breakOut builds the Map directly from the set mapping without an intermediate set of
      // pairs.
      actualSlaveIds.map { id ⇒
        s"ComErrorSumLogic_${busRoot.last}_$id" -> SumUpActor.props(informationModel,
          specificErrorCountPaths(id),
          totalErrorCountPath(id))(LongValueType)
      }(scala.collection.breakOut)

    val errorCountResetProps: Map[String, Props] =
      actualSlaveIds.map { id ⇒
        s"ComErrorResetLogic_${busRoot.last}_$id" -> ErrorCountResetActor.props(informationModel,
          totalErrorCountPath(id),
          specificErrorCountPaths(id),
          timeStampPath = busRoot /
            PathElement(id.toString) /
            CommunicationElement /
            CommunicationElements.LastResetElement)(LongValueType)
      }(scala.collection.breakOut)

    val askTimeout = timeout.informationModelAsk
    val errorCountPvMonitorProps: Map[String, Props] =
      actualSlaveIds.map { id ⇒
        s"ComErrorObserver_${busRoot.last}_$id" -> ComQualityAlarmMonitor.props(informationModel,
          busRoot /
            PathElement(id.toString) /
            CommunicationElement,
          s"Communication quality for bus slave $id",
          VariableMetadata[Double]()(ValueType.DoubleValueType))(
          ValueType.DoubleValueType,
          LocalizerFromMetadata.DoubleLocalizerFromMetadata,
          askTimeout)
      }(scala.collection.breakOut)

    // The three name prefixes differ, so no key is overwritten by the merge.
    errorCountSumProps ++
      errorCountResetProps ++
      errorCountPvMonitorProps
  }

}

object InternalModbusSerialSynchronizationActorV2 {

  /**
   * The implicit sender becomes the message's sender, so the sync actor sees the caller as origin.
   */
  def startSync(syncActor: ActorRef, busRoot: Path, busSynchProps: Props, deviceInfos: Set[DeviceInfo]
  )(implicit sender: ActorRef) {
    syncActor ! InternalApi.StartSyncActor(busRoot, busSynchProps, deviceInfos)
  }

}
