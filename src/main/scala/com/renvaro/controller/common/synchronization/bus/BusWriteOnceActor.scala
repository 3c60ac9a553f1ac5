/*
 * Browses the information model below each device's context path and collects every writable
 * variable with Good quality that passes the filter, each as a shadow holding its current value.
 * It then connects a child Modbus actor and writes each collected value once, as a single- or
 * multiple-register request. Each write waits out the delay configured for its unit, counted from
 * the last response. Control moves through behaviours switched by context.become: idle until the
 * delays are known, browsing, connecting, one syncing step per value, reconnecting after a send
 * failure, and disconnecting, which stops the actor. The pending paths and values live in those
 * behaviours' closures, not in fields.
 */
package com.renvaro.controller.common.synchronization.bus

import akka.actor._
import com.renvaro.controller.common.informationmodel.internalmodel.events.DeviceInfo
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Browse, BrowseResponse, DomainInfo, PathNotFound, SessionData, VariableInfo}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.InternalVariableMetadata
import com.renvaro.controller.common.synchronization.{Shadow, Implicits}
import com.renvaro.controller.common.synchronization.config.InternalsynchronizationConfigComponent
import com.renvaro.controller.modbus.api._
import com.renvaro.controller.utils.akka._
import scala.concurrent.duration._

/** Create by means of the companion [[BusWriteOnceActor$#props]] object. */
class BusWriteOnceActor private[bus] (
    val informationModelRoot: ActorRef,
    busRoot: CanonicalPath,
    deviceInfos: Set[DeviceInfo],
    modbusProps: Props,
    filter: (Path, InternalVariableMetadata[_]) => Boolean,
    failFast: Boolean)
    extends Actor
    with AkkaLogging
    with ActorNamespacedConfigComponent
    with InternalsynchronizationConfigComponent
    with InterTransactionDelayRetrievalSupport {
  import BusWriteOnceActor._
  import context.dispatcher

  /**
   * Supplies errorHandling.maxRetries, which retry compares the attempt counter against.
   */
  object internalsynchronizationConfig extends InternalsynchronizationConfig with ActorNamespacedConfig

  /**
   * Each device's context path is a browse root; being a set, devices sharing a path are browsed
   * once.
   */
  protected[this] val unitPaths = deviceInfos.map(_.contextPath)
  /**
   * Created during construction, so the Modbus child exists before any Connect is sent.
   */
  private[this] val modbusActor = context.actorOf(modbusProps)

  /**
   * Any failure of the Modbus child is passed upward, so this actor fails with it rather than
   * restarting the child.
   */
  override def supervisorStrategy: SupervisorStrategy = OneForOneStrategy() {
    case _ ⇒ SupervisorStrategy.Escalate
  }

  override def preStart() {
    // Start the initialization
    retrieveInterTransactionDelays()
  }

  // Nothing is handled until the inter transaction delays are known.
  override def receive: Receive = Map.empty

  /**
   * Sends a Browse for every unit path, then installs the browsing behaviour with those paths
   * pending, so their replies are counted against it.
   */
  override protected[this] def onDelaysRetrieved(
    delays: Map[Path, FiniteDuration]): Unit = {

    for (unitPath ← unitPaths) {
      informationModelRoot ! AddressedV2(unitPath, SessionData.defaultSystem, Browse)
    }

    // With no unit it connects at once.
    WithDelays(delays).continueBrowsingOrConnect(unitPaths, Set.empty)
  }

  /**
   * Binds the delay map for the rest of the run; every later behaviour is built inside this
   * instance and reads the same map.
   */
  private[this] class WithDelays(delays: Map[Path, FiniteDuration]) {

    /**
     * The remaining set holds the paths with a Browse still outstanding. A domain is replaced by
     * its children, each browsed in turn; e.g. remaining {A} and A with children x and y gives
     * {A/x, A/y}.
     */
    def browsing(remaining: Set[Path], valuesToWrite: Set[WriteValue[_]]): Receive = {
      case BrowseResponse(actualDevicePath, domainInfo: DomainInfo) ⇒
        val pathsToBrowse = domainInfo.children.map(actualDevicePath / _)
        val remainingPaths = (remaining - actualDevicePath) ++ pathsToBrowse

        for (childPath ← pathsToBrowse) {
          informationModelRoot ! AddressedV2(childPath, SessionData.defaultSystem, Browse)
        }
        continueBrowsingOrConnect(remainingPaths, valuesToWrite)

      // A variable reply finishes its path. The value is kept only if the metadata is internal,
      // writeable, accepted by the filter and of Good quality.
      case BrowseResponse(actualDevicePath, variableInfo: VariableInfo[_]) ⇒
        val remainingPaths = remaining - actualDevicePath
        val newValuesToWrite = variableInfo.metadata match {
          case metadata: InternalVariableMetadata[_] if (metadata.writeable &&
                                                         filter(actualDevicePath, metadata) &&
                                                         variableInfo.value.quality == Quality.Good) ⇒
            // The fresh shadow is loaded with the browsed value so that toRegisters later encodes
            // that value.
            val shadow = Shadow.fromUnknownType(metadata, None)
            shadow.update(variableInfo.value.value, variableInfo.value.quality)
            valuesToWrite + WriteValue(actualDevicePath, shadow)
          case _ ⇒
            valuesToWrite
        }

        continueBrowsingOrConnect(remainingPaths, newValuesToWrite)

      // A missing path is dropped so that browsing can still finish.
      case notFound: PathNotFound ⇒
        continueBrowsingOrConnect(remaining - notFound.path, valuesToWrite)
    }

    /**
     * Browsing ends only when no reply is outstanding. Until then any other message is unhandled
     * in browsing.
     */
    private[BusWriteOnceActor] def continueBrowsingOrConnect(
      remainingPaths: Set[Path],
      valuesToWrite: Set[WriteValue[_]]): Unit =
      if (remainingPaths.nonEmpty)
        context.become(browsing(remainingPaths, valuesToWrite))
      else
        connect(valuesToWrite)

    /**
     * The first write's delay is counted from the moment Connected arrives, with the attempt
     * counter at 1.
     */
    private[this] def connect(valuesToWrite: Set[WriteValue[_]]): Unit = {
      val connecting: Receive = {
        case Connected ⇒
          mirrorNextOrStop(valuesToWrite, System.nanoTime(), 1)
      }
      modbusActor ! Connect
      context.become(connecting)
    }

    // The configured delay minus the time elapsed since the last response.
    private[this] def remainingDelay(path: Path,
                                     lastResponseInstantNanos: Long): FiniteDuration =
      // For a configured 50 ms with 20 ms elapsed this gives 30 ms; the result can reach zero or
      // below once the delay has passed. A unit with no configured delay gets zero.
      delays.get(path).map(_ - (System.nanoTime() - lastResponseInstantNanos).nanos).getOrElse(Duration.Zero)

    /**
     * The by-name argument is evaluated only when Connected arrives, so no write is scheduled
     * while the link is down.
     */
    private[this] def onReconnect(remainingValuesToWrite: Set[WriteValue[_]],
                                  lastResponseInstantNanos: Long,
                                  attempt: Int): Unit =
      context.become(reconnecting(mirrorNextOrStop(remainingValuesToWrite,
                                                   lastResponseInstantNanos,
                                                   attempt)))

    /**
     * While attempt is below maxRetries, the failed value is put back into the pending set and op
     * runs with attempt + 1. With maxRetries 3, failures at attempts 1 and 2 retry and a failure
     * at attempt 3 gives up.
     */
    private[this] def retry(currentValue: WriteValue[_],
                            remainingValuesToWrite: Set[WriteValue[_]],
                            lastResponseInstantNanos: Long,
                            attempt: Int,
                            op: (Set[WriteValue[_]], Long, Int) ⇒ Unit,
                            reasonOpt: Option[Throwable]): Unit =
      if (attempt < internalsynchronizationConfig.errorHandling.maxRetries) {
        op(
          remainingValuesToWrite + currentValue,
          lastResponseInstantNanos,
          attempt + 1)
      } else {
        logger.error(
          s"Unable to read ${currentValue.path} " +
            s"after ${internalsynchronizationConfig.errorHandling.maxRetries} retries. Giving up.")
        // The parent is told which path failed. The cause is present only when a send failed.
        context.parent ! FailedToWrite(currentValue.path, reasonOpt)

        // With failFast the remaining values are abandoned; otherwise writing continues with them
        // and the counter resets to 1.
        if (failFast)
          disconnect()
        else
          op(remainingValuesToWrite, lastResponseInstantNanos, 1)
      }

    /**
     * A Disconnected here triggers a new Connect, so reconnection repeats until Connected arrives.
     */
    private[this] def reconnecting(nextOp: ⇒ Unit): Receive = {
      case Disconnected ⇒
        modbusActor ! Connect

      case Connected ⇒
        nextOp
    }

    /**
     * Picks the pending value whose unit has the least delay left, schedules its request after
     * that delay and waits in syncing. Once nothing is pending, it disconnects.
     */
    private[this] def mirrorNextOrStop(
      remainingValuesToWrite: Set[WriteValue[_]],
      lastResponseInstantNanos: Long,
      attempt: Int): Unit = {

      def syncing(currentValue: WriteValue[_],
                  remainingValuesToWrite: Set[WriteValue[_]],
                  lastResponseInstantNanos: Long): Receive = {
        // A response counts only if its register address matches the value being written. Success
        // stamps a new last-response time and resets the counter to 1.
        case WriteSingleRegisterResponse(registerAddress, _) if currentValue.register == registerAddress ⇒
          logger.debug(s"Got a modbus write response for $currentValue")
          mirrorNextOrStop(remainingValuesToWrite, System.nanoTime(), 1)

        case WriteMultipleRegistersResponse(registerAddress, _) if currentValue.register == registerAddress ⇒
          logger.debug(s"Got a modbus write response for $currentValue")
          mirrorNextOrStop(remainingValuesToWrite, System.nanoTime(), 1)

        // A Modbus exception reply is retried on the open connection, with no cause passed on.
        case ExceptionResponse(exceptionCode) ⇒
          logger.error(s"$currentValue cannot written to Modbus due to $exceptionCode")
          retry(currentValue,
                remainingValuesToWrite,
                System.nanoTime(),
                attempt,
                mirrorNextOrStop,
                None)

        // A send failure goes through onReconnect, so the retry waits until the connection is
        // back.
        case SendingFailed(_, cause) ⇒
          logger.error(s"Unable to send Write request: $cause.", cause)
          retry(currentValue,
                remainingValuesToWrite,
                System.nanoTime(),
                attempt,
                onReconnect,
                Some(cause))

        // Any other message while waiting for the write response is treated as a failure.
        case err ⇒
          logger.error(s"Got an unexpected response trying to write $currentValue to modbus: $err")
          retry(currentValue,
                remainingValuesToWrite,
                System.nanoTime(),
                attempt,
                mirrorNextOrStop,
                None)
      }

      if (remainingValuesToWrite.nonEmpty) {
        // E.g. unit A with 50 ms left and unit B with none: a B value is written first.
        val valuesWithDelay = (for {
          value ← remainingValuesToWrite
        } yield
          value ->
            remainingDelay(value.unitPath,
                           lastResponseInstantNanos)).toMap[WriteValue[_], FiniteDuration]
        val (valueToWrite, delay) = valuesWithDelay.minBy(_._2)
        val nextRemaining = remainingValuesToWrite - valueToWrite

        // One register gives a single-register write; any other count, including none, gives a
        // multiple-register write to the same start address.
        val request = valueToWrite.shadow.toRegisters match {
          case Seq(value) ⇒
            WriteSingleRegisterRequest(
              Implicits.UnitAddressAwarePath(valueToWrite.path).toUnitAddress,
              valueToWrite.register,
              value)
          case values ⇒
            WriteMultipleRegistersRequest(Implicits.UnitAddressAwarePath(valueToWrite.path).toUnitAddress,
                                          valueToWrite.register,
                                          values)
        }
        // Scheduled rather than sent at once, so the unit's inter-transaction delay is kept.
        context.system.scheduler
          .scheduleOnce(delay, modbusActor, request)
        context.become(syncing(valueToWrite, nextRemaining, lastResponseInstantNanos))
      } else {
        disconnect()
      }
    }

    /**
     * The actor stops only after the Modbus child confirms Disconnected.
     */
    private[this] def disconnect(): Unit = {
      def disconnecting: Receive = {
        case Disconnected ⇒
          context.stop(self)
      }
      modbusActor ! Disconnect
      context.become(disconnecting)
    }
  }

  private[this] object WithDelays {
    def apply(delays: Map[Path, FiniteDuration]): WithDelays = new WithDelays(delays)
  }
}

object BusWriteOnceActor {

  /** Creates a new [[BusWriteOnceActor]].
    *
    * @param informationModelRoot The information model root actor. It is browsed for the values to write.
    * @param busRoot The root path of the bus. This parameter is mostly used to consistency check the `deviceInfos`.
    * @param deviceInfos The devices to restore.
    * @param modbusProps The [[Props]] of a modbus actor. The props will be used to create a modbus actor as a child of the created [[BusWriteOnceActor]].
    * @param filter A filter to select which values should be written to the field.
    * @param failFast Controls the error handling. If set to `true` (default) the whole write request will fail with the first error, while a value set to `false` will attempt to write as many values as possible.
    * @return The [[Props]] of the new [[BusWriteOnceActor]].
    */
  def props(
    informationModelRoot: ActorRef,
    busRoot: CanonicalPath,
    deviceInfos: Set[DeviceInfo],
    modbusProps: Props,
    filter: (Path, InternalVariableMetadata[_]) ⇒ Boolean,
    failFast: Boolean = true) = {
    // Fails with IllegalArgumentException while the props are being built, before any actor
    // exists, if a device's context path does not contain busRoot.
    require(deviceInfos.forall(_.contextPath.contains(busRoot)),
            s"Only slaves of the bus $busRoot associated to this actor can be restored. ($deviceInfos)")
    Props(
      new BusWriteOnceActor(
        informationModelRoot = informationModelRoot,
        busRoot = busRoot,
        deviceInfos = deviceInfos,
        modbusProps = modbusProps,
        filter = filter,
        failFast = failFast))
  }

  /**
   * Being a case class, two values are equal when their path and shadow are equal, so the pending
   * sets hold no duplicates. The register address is the metadata index, and unitPath selects the
   * entry in the delay map.
   */
  private[bus] case class WriteValue[A](path: Path,
                                        shadow: Shadow) {
    val register = RegisterAddress(shadow.metaData.index)
    def length: Int = shadow.formatter.numRegisters
    val unitPath = Implicits.UnitAddressAwarePath(path).toUnitPath
  }

  /**
   * Sent to the parent once per value given up, whether or not failFast is set.
   */
  case class FailedToWrite(path: Path, reasonOpt: Option[Throwable])

}
