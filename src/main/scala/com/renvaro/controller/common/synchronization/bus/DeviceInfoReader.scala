/*
 * Reads a device-info register block from each Modbus slave on one bus, one slave at a time, then
 * hands the collected infos to a child internal-model builder and asks its parent to start bus
 * synchronization. Control moves through `become` states: `gatheringSlaves` waits for a
 * connection, `queryNextSlave` sends a read and arms a timeout, `queryingSlave` handles the reply
 * or failure, `retryRead` reconnects and requeues, and `onDeviceInfosComplete` and
 * `awaitInternalModelCreated` finish. The mutable `timeoutCancellable` is shared by these states
 * and is cancelled whenever a read ends. A read is sent only after the modbus child answers
 * `Connected`.
 */
package com.renvaro.controller.common.synchronization.bus

import java.io.File

import scala.collection.immutable.Seq

import akka.actor.SupervisorStrategy._
import akka.actor._

import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelBuilder
import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelBuilder.InternalModelCreated
import com.renvaro.controller.common.informationmodel.internalmodel.events.{DeviceInfo, InternalEventMapperActor}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.common.synchronization.InternalApi.{InternalBusInitialized, StartSyncActor}
import com.renvaro.controller.common.synchronization.bus.BusSynchronizationActor.ResponseTimeout
import com.renvaro.controller.common.synchronization.config.InternalsynchronizationConfigComponent
import com.renvaro.controller.modbus.api._
import com.renvaro.controller.utils.RetryOrThrowFatal
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging}

/**
  * Reads the [[DeviceInfo]] for each of the given `slaveIds` and starts building
  * the internal model from the result.
  */
class DeviceInfoReader(informationModel: ActorRef,
                       modbusProps: Props,
                       busRoot: Path,
                       slaveIds: Seq[UnitAddress],
                       symbolListByInternalName: Map[String, SymbolList],
                       deviceInfoSupport: DeviceInfoSupport)
  extends Actor
    with AkkaLogging
    with InternalsynchronizationConfigComponent
    with InformationmodelConfigComponent
    with ActorNamespacedConfigComponent {

  object informationmodelConfig extends InformationmodelConfig with ActorNamespacedConfig

  object internalsynchronizationConfig extends InternalsynchronizationConfig with ActorNamespacedConfig

  import internalsynchronizationConfig._

  /**
   * Any failure of a child, including the modbus child, is passed on to this actor's own
   * supervisor instead of being handled here.
   */
  override val supervisorStrategy = OneForOneStrategy() {
    case _ => Escalate
  }

  private[this] val modbus: ActorRef = context.actorOf(modbusProps)

  // kept so that a pending timeout can be cancelled
  private[this] var timeoutCancellable: Option[Cancellable] = None

  /**
   * Tells the current modbus child to disconnect before the default `preRestart` stops child
   * actors; the new instance then creates a fresh child and starts again from all `slaveIds`.
   */
  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    modbus ! Disconnect
    context.become(gatheringSlaves(slaveIds))
    super.preRestart(reason, message)
  }

  /**
   * Connecting starts the whole flow; `gatheringSlaves` sends the first read when `Connected`
   * arrives.
   */
  override def preStart(): Unit = {
    modbus ! Connect
  }

  /**
   * Cancels the pending timeout so that no `ResponseTimeout` arrives after the actor has stopped.
   */
  override def postStop(): Unit = {
    timeoutCancellable.foreach(_.cancel())
  }

  override def receive: Receive = gatheringSlaves(slaveIds)

  /**
   * `readRetries` carries the current slave's failure count across a reconnect, while
   * `connectRetryAmount` counts only failed connects.
   */
  private[this] def gatheringSlaves(pendingSlaves: Seq[UnitAddress],
                                    infos: List[DeviceInfo] = Nil,
                                    connectRetryAmount: Int = 0,
                                    readRetries: Int = 0): Receive = {
    // `retryRead` usually leads here: it sends `Disconnect`, the answer `Disconnected` triggers
    // `Connect`, and `Connected` then re-sends the read.
    case Disconnected =>
      modbus ! Connect

    case e: ConnectionFailed =>
      // Each failed connect re-sends `Connect` and stores `retries + 1` in the new state, with
      // `errorHandling.maxRetries` given as the limit.
      RetryOrThrowFatal(connectRetryAmount, errorHandling.maxRetries,
        s"Unable to connect to Modbus for $connectRetryAmount tries.", Some(e.cause)) { retries =>
        modbus ! Connect
        context.become(gatheringSlaves(pendingSlaves, infos, retries + 1, readRetries))
      }

    case Connected =>
      queryNextSlave(pendingSlaves, infos, readRetries)
  }

  /**
   * `pendingSlaves` here already excludes `slaveId`, because `queryNextSlave` passes its tail.
   */
  private[this] def queryingSlave(slaveId: UnitAddress, pendingSlaves: Seq[UnitAddress],
                                  infos: List[DeviceInfo], readRetries: Int): Receive = {
    val slaveContextPath = busRoot / ChildReference(slaveId.toString)

    locally {
      case Disconnected =>
        logger.error(s"Querying slave $slaveContextPath was interrupted during a blocking write. " +
          s"This may indicate severe hardware issues.")
        // The link is already down, so `Connect` is sent directly instead of the default
        // `Disconnect`.
        retryRead(slaveId, pendingSlaves, infos, readRetries, Connect)

      case ReadHoldingRegistersResponse(registers) =>
        timeoutCancellable.foreach(_.cancel())
        val info = ModbusDeviceInfo(slaveContextPath, registers)
        // Also drops repeated ids: with `slaveIds` [1, 2, 1], reading 1 leaves [2, 1], which
        // filters to [2], so each slave is read only once.
        val remaining = pendingSlaves.filterNot(_ == slaveId)
        // Infos are prepended, so the list is newest first until `onDeviceInfosComplete` reverses
        // it.
        val newInfos = info :: infos
        if (remaining.isEmpty) {
          onDeviceInfosComplete(newInfos)
        } else {
          queryNextSlave(remaining, newInfos)
        }

      case ExceptionResponse(code) =>
        timeoutCancellable.foreach(_.cancel())
        logger.error(s"Received exception code $code while trying to read device info.")
        retryRead(slaveId, pendingSlaves, infos, readRetries)

      case SendingFailed(request, reason) =>
        logger.debug(s"Querying slave $slaveContextPath with $request failed due to $reason.")
        retryRead(slaveId, pendingSlaves, infos, readRetries)

      case ResponseTimeout =>
        logger.debug(s"Querying slave $slaveContextPath timed out after ${duration.modBusTimeout}.")
        retryRead(slaveId, pendingSlaves, infos, readRetries)
    }
  }

  // pre: pendingSlaves must not be empty
  private def queryNextSlave(pendingSlaves: Seq[UnitAddress], infos: List[DeviceInfo],
                             readRetries: Int = 0): Unit = {
    val slaveId = pendingSlaves.head
    modbus ! ReadHoldingRegistersRequest(slaveId,
      ModbusDeviceInfo.DeviceIdStartAddress, ModbusDeviceInfo.DeviceInfoLength)
    scheduleTimeout()
    context.become(queryingSlave(slaveId, pendingSlaves.tail, infos, readRetries))
  }

  /**
   * Overwrites any earlier handle, so callers cancel the previous timeout first.
   */
  private[this] def scheduleTimeout() = {
    import context.dispatcher
    timeoutCancellable = Some(context.system.scheduler.scheduleOnce(
      duration.modBusTimeout, self, ResponseTimeout))
  }

  /**
   * With `maxRetries` = 3, failures give counts 1, 2 and 3, which retry, and the fourth failure
   * gives 4 > 3, which dismisses the slave after four reads in total.
   */
  private[this] def retryRead(slaveId: UnitAddress, pendingSlaves: Seq[UnitAddress],
                              infos: List[DeviceInfo],
                              readRetries: Int, connectOrDisconnect: Message = Disconnect): Unit = {
    timeoutCancellable.foreach(_.cancel())
    val newRetryCount = readRetries + 1
    if (newRetryCount > errorHandling.maxRetries) {
      logger.info(s"Slave at $slaveId on $busRoot is unresponsive and probably not connected. Dismissing...")
      // The next slave starts with `readRetries` reset to 0 by the default argument of
      // `gatheringSlaves`.
      val remaining = pendingSlaves.filterNot(_ == slaveId)
      if (remaining.isEmpty) {
        onDeviceInfosComplete(infos)
      } else {
        // The connect cycle runs again before the next slave is queried, because only `Connected`
        // in `gatheringSlaves` sends a read.
        modbus ! connectOrDisconnect
        context.become(gatheringSlaves(remaining, infos))
      }
    }
    else {
      logger.debug(s"Read attempt no. $readRetries failed. " +
        s"Starting retry for read of 'DeviceInfo' of $slaveId on $busRoot no. $newRetryCount.")

      modbus ! connectOrDisconnect

      // The failed slave is put back at the front, so it is retried before any other pending
      // slave.
      context.become(gatheringSlaves(
        slaveId +: pendingSlaves, infos, readRetries = newRetryCount))
    }
  }

  /**
   * Disconnects once reading ends; if no slave answered, the parent is told the bus is initialized
   * and no builder is started.
   */
  private[this] def onDeviceInfosComplete(infos: Seq[DeviceInfo]): Unit = {
    modbus ! Disconnect
    if (infos.nonEmpty) {
      logger.info(s"Device infos $infos have been retrieved for bus $busRoot. Starting Internal model builder.")
      // `reverse` restores the order in which slaves were read, and the child name is derived from
      // the last element of `busRoot`.
      context.actorOf(props = InternalModelBuilder.props(
        informationModel,
        infos.reverse,
        symbolListByInternalName,
        deviceInfoSupport.altModbusXmlFiles),
        name = s"InternalModelBuilder_${busRoot.last.toString}")
      context.become(awaitInternalModelCreated(infos))
    } else {
      logger.info(s"No slaves are connected to $busRoot.")
      context.parent ! InternalBusInitialized(busRoot.canonicalized)
      context.stop(self)
    }
  }

  /**
   * `diff` compares the lists as multisets, so the newest-first order of `infos` does not matter.
   */
  private[this] def awaitInternalModelCreated(infos: Seq[DeviceInfo]): Receive = {
    case InternalModelCreated(infosForActuallyCreatedNodes) =>
      val diff = infos.diff(infosForActuallyCreatedNodes)
      if (diff.nonEmpty) {
        logger.warn(s"Some slave nodes could not be created: $diff")
      }

      // If no node was created, the actor ends the same way as when no slave answered.
      if (infosForActuallyCreatedNodes.isEmpty) {
        context.parent ! InternalBusInitialized(busRoot.canonicalized)
        context.stop(self)
      } else {
        sendSyncActorProps(infosForActuallyCreatedNodes)
      }
  }

  /**
   * Each created info goes through `deviceInfoMapper`, and the mapped info is paired with its
   * event mapper props; the parent still receives the unmapped infos as a set.
   */
  private[this] def sendSyncActorProps(infos: Seq[DeviceInfo]): Unit = {
    val busActorProps = BusSynchronizationActor.props(informationModel, busRoot, modbusProps,
      infos.map { deviceInfo =>
        val mappedDeviceInfo = deviceInfoSupport.deviceInfoMapper(deviceInfo)
        mappedDeviceInfo -> InternalEventMapperActor.props(informationModel, mappedDeviceInfo)
      }(collection.breakOut))

    context.parent ! StartSyncActor(busRoot, busActorProps, infos.toSet)
    context.stop(self)
  }
}

/**
 * Builds the reader's `Props` with its constructor arguments unchanged, for use within the
 * synchronization package.
 */
object DeviceInfoReader {
  private[synchronization] def props(informationModel: ActorRef,
                                     modbusProps: Props,
                                     busRoot: Path,
                                     slaveIds: Seq[UnitAddress],
                                     symbolListByInternalName: Map[String, SymbolList],
                                     deviceInfoSupport: DeviceInfoSupport): Props =
    Props(new DeviceInfoReader(
      informationModel, modbusProps, busRoot, slaveIds, symbolListByInternalName, deviceInfoSupport))
}

/**
  * Optional mapping of read device infos and alternative Modbus XML files for the internal model builder.
  */
class DeviceInfoSupport(val deviceInfoMapper: DeviceInfo => DeviceInfo = identity,
                        val altModbusXmlFiles: Seq[File] = Seq.empty)
