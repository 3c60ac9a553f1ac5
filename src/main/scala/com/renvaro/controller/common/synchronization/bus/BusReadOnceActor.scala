/*
 * Browses the information-model subtrees of a set of bus units, collects the variables a filter
 * accepts, reads each one from a Modbus child actor as holding registers, and writes every decoded
 * value back into the information model before stopping itself. Browsing starts in
 * onDelaysRetrieved, which receives a map of inter-transaction delays per unit. WithDelays holds
 * that map and moves the actor through browsing, connecting, reading, writing, reconnecting and
 * disconnecting with context.become, so the progress lives in the parameters of each Receive
 * rather than in fields. A value that still fails after the configured retries is reported to the
 * parent as FailedToRead.
 */
package com.renvaro.controller.common.synchronization.bus

import akka.actor.SupervisorStrategy.Escalate
import akka.actor.{Actor, ActorRef, OneForOneStrategy, Props, SupervisorStrategy}
import com.renvaro.controller.common.informationmodel.internalmodel.events.DeviceInfo
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.{InternalVariableMetadata, ValidationReport}
import com.renvaro.controller.common.synchronization.config.InternalsynchronizationConfigComponent
import com.renvaro.controller.common.synchronization.{Implicits, Shadow}
import com.renvaro.controller.common.synchronization.Implicits._
import com.renvaro.controller.modbus.api._
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging}

import scala.concurrent.duration.{Duration, FiniteDuration, _}

object BusReadOnceActor {
  /** Creates the props of a BusReadOnceActor.
    *
    * The informationModelRoot should be the actor representing the root of the information model.
    *
    * The busRoot parameter controls which part of the information model is read, all devices in `deviceInfos`
    * must be connected to the bus at `busRoot`. Only variables accepted by `filter` are read.
    *
    * If failFast is true this actor will stop as soon as there is a single value that can't be read for whatever
    * reason. Otherwise the actor will do its best to read as many values as possible. For every value that
    * can't be read a FailedToRead is sent to the parent.
    *
    * The actor starts on its own and terminates itself once all values have been read and written to the
    * information model.
    **/
  def props(informationModelRoot: ActorRef,
            busRoot: CanonicalPath,
            deviceInfos: Set[DeviceInfo],
            modbusProps: Props,
            filter: (Path, InternalVariableMetadata[_]) => Boolean,
            failFast: Boolean = true): Props = {
    // Checked when the Props are built, not when the actor starts; if any device's context path
    // does not contain busRoot, require throws IllegalArgumentException to the caller.
    require(deviceInfos.forall(_.contextPath.contains(busRoot)), s"Only slaves of the bus $busRoot associated to this actor can be backed up. ($deviceInfos)")
    // The constructor block is by-name, so each actor created from these Props gets a fresh
    // BusReadOnceActor.
    Props {
      new BusReadOnceActor(
        informationModelRoot = informationModelRoot,
        busRoot = busRoot,
        deviceInfos = deviceInfos,
        modbusProps = modbusProps,
        filter = filter,
        failFast = failFast
      )
    }
  }

  /** A variable to read from the bus.
    *
    * @param path   the path of the variable
    * @param shadow the shadow of the variable, contains metadata and typed information
    */
  private[bus] case class ReadValue[A](path: Path, shadow: Shadow) {
    /**
     * The start register comes from the metadata index and the register count from the formatter;
     * together they form the ReadHoldingRegistersRequest for this variable.
     */
    val register = RegisterAddress(shadow.metaData.index)

    def length = shadow.formatter.numRegisters

    /**
     * The unit path is the key for looking up the inter-transaction delay of the device that owns
     * this variable.
     */
    val unitPath = Implicits.UnitAddressAwarePath(path).toUnitPath
  }

  /**
   * reasonOp is Some only when sending to the bus failed; for exception responses and unexpected
   * replies it is None.
   */
  case class FailedToRead(path: Path, reasonOp: Option[Throwable])

}

class BusReadOnceActor private[bus](val informationModelRoot: ActorRef,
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

  import BusReadOnceActor._

  object internalsynchronizationConfig extends InternalsynchronizationConfig with ActorNamespacedConfig

  /**
   * Created in the constructor as a child, so the supervisorStrategy below applies to it.
   */
  private[this] val modbusActor = context.actorOf(modbusProps)

  /**
   * These unit context paths are the roots of the browse and the keys expected in the delay map.
   */
  protected[this] val unitPaths = deviceInfos.map(_.contextPath)

  /**
   * Any failure of the Modbus child is passed to this actor's parent instead of restarting the
   * child.
   */
  override def supervisorStrategy: SupervisorStrategy = OneForOneStrategy() {
    case _ => Escalate
  }

  override def preStart(): Unit = {
    retrieveInterTransactionDelays()
  }

  /**
   * Nothing is handled until onDelaysRetrieved installs the browsing behaviour, so earlier
   * messages go unhandled.
   */
  override def receive: Receive = {
    Map.empty
  }

  protected[this] def onDelaysRetrieved(delays: Map[Path, FiniteDuration]): Unit = {
    unitPaths.foreach { path =>
      informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Browse)
    }
    // Browsing starts with every unit path pending and nothing yet to read; with no unit it
    // connects at once.
    WithDelays(delays).continueBrowsingOrConnect(Set.empty, unitPaths, Set.empty)
  }

  /**
   * Closes over the delay map, so every state below can compute waiting times without keeping
   * mutable fields.
   */
  private[this] class WithDelays(delays: Map[Path, FiniteDuration]) {

    private[BusReadOnceActor] def browsing(remaining: Set[Path], valuesToRead: Set[ReadValue[_]]): Receive = {
      case BrowseResponse(path, DomainInfo(_, children, _)) =>
        val pathsToBrowse = children.map {
          path / _
        }
        // Parses as (remaining - path) ++ pathsToBrowse; e.g. remaining {u1, u2} and u1 answering
        // with children a, b gives {u2, u1/a, u1/b}.
        val remainingPaths = remaining - path ++ pathsToBrowse
        pathsToBrowse.foreach { childPath =>
          informationModelRoot ! AddressedV2(childPath, SessionData.defaultSystem, Browse)
        }
        continueBrowsingOrConnect(valuesToRead, remainingPaths, valuesToRead)

      case BrowseResponse(path, VariableInfo(metadata, _)) =>
        val remainingPaths = remaining - path
        val newValuesToRead = metadata match {
          // Only internal metadata the filter accepts becomes a ReadValue; any other variable is
          // dropped from the pending paths without being read.
          case internalMetadata: InternalVariableMetadata[_] if filter(path, internalMetadata) =>
            val shadow = Shadow.fromUnknownType(internalMetadata, None)
            valuesToRead + ReadValue(path, shadow)
          case _ =>
            valuesToRead
        }
        continueBrowsingOrConnect(valuesToRead, remainingPaths, newValuesToRead)

      // A path that no longer exists is removed so browsing can still finish.
      case PathNotFound(path, _, _) =>
        continueBrowsingOrConnect(valuesToRead, remaining - path, valuesToRead)
    }

    private[BusReadOnceActor] def continueBrowsingOrConnect(valuesToRead: Set[ReadValue[_]], remainingPaths: Set[Path], newValuesToRead: Set[ReadValue[_]]): Unit = {
      // Browsing ends only when every requested path has been answered; the collected set,
      // possibly empty, is then read.
      if (remainingPaths.nonEmpty) {
        context become browsing(remainingPaths, newValuesToRead)
      } else {
        connect(newValuesToRead)
      }
    }

    private[this] def connect(valuesToRead: Set[ReadValue[_]]): Unit = {
      modbusActor ! Connect
      val connecting: Receive = {
        case Connected =>
          // The connection instant counts as the last response, so the first read waits out each
          // unit's full delay.
          val lastResponseInstantNanos = System.nanoTime()
          mirrorNextOrStop(valuesToRead, lastResponseInstantNanos, attempt = 1)
      }
      context become connecting
    }

    // The configured inter-transaction delay of the unit minus the time passed since the last response.
    private[this] def remainingDelay(path: Path, lastResponseInstantNanos: Long): FiniteDuration = {
      // A unit without an entry waits zero; with a 50 ms delay and 20 ms elapsed the result is 30
      // ms, and it turns negative once the delay has passed.
      delays
        .get(path)
        .map(delay => delay - (System.nanoTime() - lastResponseInstantNanos).nanos)
        .getOrElse(Duration.Zero)
    }

    private[this] def mirrorNextOrStop(remainingValuesToRead: Set[ReadValue[_]], lastResponseInstantNanos: Long, attempt: Int): Unit = {
      if (remainingValuesToRead.nonEmpty) {
        // Picks the value whose unit is ready soonest, so reads can go to another unit while one
        // unit is still waiting out its delay.
        val valueToRead = remainingValuesToRead.minBy(value => remainingDelay(value.unitPath, lastResponseInstantNanos))
        val nextRemaining = remainingValuesToRead - valueToRead
        val request = ReadHoldingRegistersRequest(valueToRead.path.toUnitAddress, valueToRead.register, valueToRead.length)
        // The request is sent after that remaining delay with self as the sender, so the Modbus
        // reply arrives in the reading state set below.
        context.system.scheduler.scheduleOnce(remainingDelay(valueToRead.unitPath, lastResponseInstantNanos), modbusActor, request)(context.dispatcher, self)
        context become reading(currentValue = valueToRead,
          remainingValuesToRead = nextRemaining,
          lastResponseInstantNanos = lastResponseInstantNanos,
          attempt = attempt)
      } else {
        // With nothing left to read, the bus is disconnected and the actor stops.
        disconnect()
      }
    }

    private[this] def disconnect(): Unit = {
      def disconnecting: Receive = {
        case Disconnected =>
          context stop self
      }

      modbusActor ! Disconnect
      // Only Disconnected is handled here; the actor stops once the Modbus actor confirms.
      context become disconnecting
    }

    /**
     * Sends nothing itself: it waits for Disconnected to request a new connection, or for
     * Connected to resume reading.
     */
    private[this] def onReconnect(remainingValuesToRead: Set[ReadValue[_]], lastResponseInstantNanos: Long, attempt: Int): Unit = {
      val reconnecting: Receive = {
        case Disconnected =>
          modbusActor ! Connect
        case Connected =>
          mirrorNextOrStop(remainingValuesToRead, lastResponseInstantNanos, attempt)
      }
      context become reconnecting
    }

    private[this] def retry(currentValue: ReadValue[_],
                            remainingValuesToRead: Set[ReadValue[_]],
                            lastResponseInstantNanos: Long,
                            attempt: Int,
                            op: (Set[ReadValue[_]], Long, Int) => Unit,
                            reasonOpt: Option[Throwable]): Unit = {
      // Attempts start at 1, so with maxRetries 3 a value is tried four times; the failure on
      // attempt 4 gives up.
      if (attempt <= internalsynchronizationConfig.errorHandling.maxRetries) {
        // The value goes back into the set, but the incremented attempt goes with whichever value
        // mirrorNextOrStop picks next.
        op(remainingValuesToRead + currentValue, lastResponseInstantNanos, attempt + 1)
      } else {
        logger.error(s"Unable to restore ${currentValue.path} after ${internalsynchronizationConfig.errorHandling.maxRetries} retries. Giving up.")
        context.parent ! FailedToRead(currentValue.path, reasonOpt)
        if (failFast) {
          disconnect()
        } else {
          // When failFast is false, the failed value is dropped and reading continues with a fresh
          // attempt count.
          op(remainingValuesToRead, lastResponseInstantNanos, 1)
        }
      }
    }

    private[this] def reading(currentValue: ReadValue[_], remainingValuesToRead: Set[ReadValue[_]], lastResponseInstantNanos: Long, attempt: Int): Receive = {
      case ReadHoldingRegistersResponse(registers) =>
        logger.debug(s"Got a modbus read response for $currentValue")
        // A successful decode leads to a write, and the actor waits for its confirmation before
        // the next read.
        currentValue.shadow.fromRegisters(registers, logger) match {
          case Some(value) =>
            informationModelRoot ! AddressedV2(currentValue.path, SessionData.defaultSystem, Write(value))
            // Taken when the Modbus response arrives, not when the write is acknowledged, so the
            // bus delay is counted from the bus reply.
            val nextInstant = System.nanoTime()
            context become writing(currentValue, remainingValuesToRead, nextInstant)

          case _ =>
            logger.error(s"Unable to parse $registers for $currentValue. Skipping")
            // A parse failure skips the value without retrying and without sending FailedToRead to
            // the parent.
            mirrorNextOrStop(remainingValuesToRead, System.nanoTime(), attempt = 1)
        }
      case ExceptionResponse(exceptionCode) =>
        logger.error(s"$currentValue cannot be read from Modbus due to $exceptionCode.")
        retry(
          currentValue = currentValue,
          remainingValuesToRead = remainingValuesToRead,
          lastResponseInstantNanos = System.nanoTime(),
          attempt = attempt,
          op = mirrorNextOrStop,
          reasonOpt = None
        )
      case SendingFailed(_, reason) =>
        logger.error(s"Unable to read $currentValue from modbus.", reason)
        // A failed send goes through onReconnect, which waits for the connection to come back
        // before the next read.
        retry(
          currentValue = currentValue,
          remainingValuesToRead = remainingValuesToRead,
          lastResponseInstantNanos = System.nanoTime(),
          attempt = attempt,
          op = onReconnect,
          reasonOpt = Some(reason)
        )
      // Any other message, including unrelated ones, counts as a failed read and uses up an
      // attempt.
      case other =>
        logger.error(s"Got an unexpected response trying to read $currentValue from modbus: $other.")
        retry(
          currentValue = currentValue,
          remainingValuesToRead = remainingValuesToRead,
          lastResponseInstantNanos = System.nanoTime(),
          attempt = attempt,
          op = mirrorNextOrStop,
          reasonOpt = None
        )
    }

    private[this] def writing(currentValue: ReadValue[_], remainingValuesToRead: Set[ReadValue[_]], lastResponseInstantNanos: Long): Receive = {
      // The guard compares paths, so replies for other paths fall through to the catch-all case.
      case found@PathNotFound(path, _, _) if path == currentValue.path =>
        logger.error(s"Missing Migration? $currentValue cannot be written as the path does not seem to exist: $found.")
        mirrorNextOrStop(remainingValuesToRead, lastResponseInstantNanos, attempt = 1)
      case WriteResponse(path, _, _, ValidationReport.Accepted) if path == currentValue.path =>
        logger.debug(s"Got a write response for $currentValue")
        mirrorNextOrStop(remainingValuesToRead, lastResponseInstantNanos, attempt = 1)
      // A rejected write or an unrelated message is logged, and reading moves on without reporting
      // FailedToRead to the parent.
      case other =>
        logger.error(s"Got an unexpected response trying to write $currentValue to information model: $other")
        mirrorNextOrStop(remainingValuesToRead, lastResponseInstantNanos, attempt = 1)
    }
  }

  private[this] object WithDelays {

    /**
     * Lets WithDelays(delays) be written without new, as onDelaysRetrieved does.
     */
    def apply(delays: Map[Path, FiniteDuration]): WithDelays = new WithDelays(delays)
  }

}
