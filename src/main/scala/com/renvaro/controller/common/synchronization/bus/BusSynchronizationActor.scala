/*
 * Keeps the shadow variables of a Modbus bus in step with the information model, through one
 * Modbus master child that handles one request at a time. At start it connects, browses the
 * information model from busRoot, and builds the shadows, per-slave pause timings and quality
 * records. It then queues the initial reads and the writes of master-persisted values; once
 * initial reads are done, it starts the polling manager and subscribes to changes. Every device
 * access is a PrioritizedTransaction in a re-evaluating priority queue, and processNextRequest
 * sends them one by one. Their response handlers call back into this actor as a
 * ResponseHandlerProvider, and errors lead to disconnect, re-enqueue and reconnect.
 */
package com.renvaro.controller.common.synchronization.bus

import java.io.IOException

import akka.actor.{ActorRef, Cancellable, ExtendedActorSystem, ExtensionId, ExtensionIdProvider, FSM, OneForOneStrategy, Props, SupervisorStrategy}
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements.CmdElement
import com.renvaro.controller.common.informationmodel.constants.device.CommonInternalElements.{EventsElement, IdElement, SystemTimeElement, WatchDogElement}
import com.renvaro.controller.common.informationmodel.internalmodel.InternalElements.CommunicationElements._
import com.renvaro.controller.common.informationmodel.internalmodel.InternalElements.DeviceInfoInfoElements.InternalTransactionDelayTime
import com.renvaro.controller.common.informationmodel.internalmodel.Persistency
import com.renvaro.controller.common.informationmodel.internalmodel.events.DeviceInfo
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Browse, BrowseResponse, Changed, DomainInfo, Increase, ItemHasNoValue, SessionData, Subscribe, SubscriptionProperties, Unsubscribe, VariableInfo, Write, WriteResponse}
import com.renvaro.controller.common.informationmodel.structure.{*::, ChildReference, Path, PathElement}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{InternalVariableMetadata, ValueOnly, ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.common.synchronization.InternalApi.InternalBusInitialized
import com.renvaro.controller.common.synchronization.config.InternalsynchronizationConfigComponent
import com.renvaro.controller.common.synchronization.{NicenessKeys, Shadow}
import com.renvaro.controller.modbus.api.{Connect, Connected, ConnectionFailed, Disconnect, Disconnected, ErrorResponse, ExceptionCode, ExceptionResponse, ReadHoldingRegistersRequest, ReadHoldingRegistersResponse, RegisterAddress, RegisterValue, Request, Response, SendingFailed, UnitAddress, WriteMultipleRegistersRequest, WriteMultipleRegistersResponse, WriteSingleRegisterRequest, WriteSingleRegisterResponse}
import com.renvaro.controller.utils.RetryOrThrowFatal
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging}
import com.renvaro.controller.utils.collection.RichTraversableLike
import com.renvaro.controller.utils.collection.mutable.ReEvaluatingPriorityQueue
import com.renvaro.controller.utils.environment.FatalErrorException
import com.renvaro.controller.utils.math.CompositeOrdering.OrderingOps
import com.renvaro.controller.utils.math.NumericPrecision
import com.renvaro.controller.utils.unsigned.{SignedIntOps, UInt}
import com.typesafe.config.Config

import scala.collection.{immutable, mutable}
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.runtime.AbstractPartialFunction

/**
  * This actor has a Modbus Master as child and synchronizes a set of shadows to the modbus devices
  * which sit on the bus "behind" the Modbus Master. It gets all information it needs to do that from
  * the information model, propagates values read from the devices to the information model and
  * writes changes of the information model to the devices.
  *
  * This actor is structured as an FSM with the following states:
  *
  * <ul>
  *   <li>
  *     [[BusSynchronizationActor.Connecting]]:
  *     This is the initial state where the actor waits for the modbus connection requested by sending
  *     the message [[Connect]] to the ModbusMasterActor.
  *   </li>
  *   <li>
  *     [[BusSynchronizationActor.Initializing]]:
  *     After the connection has been established the actor starts browsing for all available variables to be
  *     synchronized. The modbus-network-specific meta information
  *     is taken from the [[com.renvaro.controller.common.informationmodel.variables.InternalVariableMetadata]] of the variable.
  *   </li>
  *   <li>
  *     [[BusSynchronizationActor.IdleWaitingForDisconnected]]:
  *     Waits for the message `Disconnected` from the ModbusMasterActor and then reconnects.
  *   </li>
  *   <li>
  *     [[BusSynchronizationActor.Reconnecting]]:
  *     Indicates that this actor awaits the message `Connected` from the ModbusMasterActor.
  *   </li>
  *   <li>
  *     [[BusSynchronizationActor.WaitingForFreeSlave]]:
  *     Waits until no slave is within its inter transaction pause any more.
  *   </li>
  *   <li>
  *     [[BusSynchronizationActor.IdleAndReady]]:
  *     This actor waits in this state until either it receives changes from the information model or
  *     a poll group from the polling manager.
  *   </li>
  *   <li>
  *     [[BusSynchronizationActor.Busy]]:
  *     Awaits the response from the modbus. Timeouts and retries are handled by this actor.
  *   </li>
  * </ul>
  *
  * Every confirmed write to the Modbus Device is followed by reading the values again.
  *
  */
class BusSynchronizationActor(informationModel : ActorRef
                             ,busRoot : Path
                             ,modbusProps : Props
                             ,eventMapperProps : scala.collection.Map[DeviceInfo, Props])
    extends FSM[BusSynchronizationActor.State, BusSynchronizationActor.Data] with ResponseHandlerProvider
    with AkkaLogging with ActorNamespacedConfigComponent with InternalsynchronizationConfigComponent {

  import BusSynchronizationActor._
  /**
   * Supplies modBusTimeout for the connect and response timers and errorHandling.maxRetries for
   * reconnect attempts; it is also passed to the quality calculator.
   */
  object internalsynchronizationConfig extends InternalsynchronizationConfig with ActorNamespacedConfig

  /**
   * Turns a situation (success, timeout, CRC or response error) and the current quality into the
   * next quality value; only updateCommunicationQuality uses it.
   */
  val communicationQualityCalculation = new CommunicationQualityCalc(internalsynchronizationConfig)

  /**
   * Every child failure is escalated. An IOException while a request is on the bus is first
   * counted as a CRC error for that request's unit.
   */
  override val supervisorStrategy =
    OneForOneStrategy() {
      case e: FatalErrorException => SupervisorStrategy.Escalate
      case e: IOException =>
        // stateData is a Handler only in Busy, so the CRC error is charged to the slave whose
        // request is currently on the bus.
        stateData match {
          case Handler(transaction) =>
            updateCommunicationQuality(CommunicationQualityCalc.CrcError, transaction.request().unit)
            SupervisorStrategy.Escalate
          case _ =>
            SupervisorStrategy.Escalate
        }
      case _ => SupervisorStrategy.Escalate
    }

  /*
   * QUEUEING AND SENDING
   */
  private[this] val pausedOrdering: Ordering[PrioritizedTransaction] = {
    // Uses slaves' apply, so every unit that is queued must have a Slave entry from its
    // inter-transaction delay node, or comparing throws.
    def isPaused(slaveId : UnitAddress): Boolean =
      slaves(slaveId).isInPause(System.nanoTime())

    // Boolean keys order false before true, so transactions split into unpaused and paused slaves.
    // The key depends on System.nanoTime, so the same two transactions can compare differently
    // later.
    Ordering.by(
      (transaction: PrioritizedTransaction) => isPaused(transaction.request().unit)
    )
  }
  /**
   * Pause state decides first, and the transaction's own niceness ordering breaks ties; being
   * implicit, it is in scope for the queue built below.
   */
  implicit val prioOrdering = pausedOrdering orElse PrioritizedTransaction.transactionOrdering

  /**
   * One entry per unit, added while browsing quality indicator nodes; updateCommunicationQuality
   * looks units up with apply and needs that entry to exist.
   */
  private[this] val communicationQualityInfos = mutable.Map[UnitAddress, CommunicationInfo]()

  /**
   * Niceness values per kind of transaction, read once per actor system from the Akka extension at
   * the end of this file.
   */
  private val settings = BusSynchronizationActorSettings(context.system)

  /**
   * Pending transactions; processNextRequest dequeues exactly one per send, and error paths put
   * the failed one back.
   */
  private val queue = ReEvaluatingPriorityQueue[PrioritizedTransaction]()

  /**
    * Shadows of the synchronized variables by their path.
    */
  private val shadows = mutable.Map[Path, Shadow]()

  /**
   * Paths with a write queued or on the bus whose read-back has not yet confirmed the shadow's
   * value. Their register may differ from the shadow even where it is clean (a value that went back
   * to the reference while the write was on the bus), so polls leave them alone.
   */
  private val pendingWrites = mutable.Set[Path]()

  /** modbusMasterActor this is the modbus master */
  private val modbusMasterActor = context.actorOf(modbusProps)

  /**
   * Receives the full poll list in startPolling and replies with PollGroup messages, which are
   * queued as read transactions.
   */
  private val pollManagerActor = context.actorOf(Props(new PollingManagerActor(self)), "PollingManager")

  /**
   * Paths still waiting for their first value from the device; entries leave as the information
   * model acknowledges writes to them, and the empty buffer marks the bus as initialized.
   */
  private val initialReads = mutable.ArrayBuffer[Path]()

  /**
   * One event mapper per device, keyed by the unit derived from the device's context path;
   * checkForNewEvent sends decoded events here.
   */
  private val eventMappers: scala.collection.Map[UnitAddress, ActorRef] = for ((deviceId, props) <- eventMapperProps)
    yield SlaveId(deviceId.contextPath) -> context.actorOf(props)

  /**
   * Immutable map replaced on each change; a Slave's lastResponseTimestamp moves forward with
   * every response, restarting that slave's pause.
   */
  private var slaves: scala.collection.Map[UnitAddress, Slave] = scala.collection.Map.empty

  /**
   * Largest remaining pause over all slaves in nanoseconds, or 0 with no slaves. Example: delay 50
   * ms, last response 20 ms ago gives 30 ms; a finished pause is negative, and processNextRequest
   * treats anything not above 0 as free.
   */
  @inline private def currentMaxSlavePause: Long = {
    val now = System.nanoTime()
    (slaves.values.view map (_.remainingPause(now))).maxOpt getOrElse 0L
  }

  /**
   * After the default restart handling, cancels the response timer and unsubscribes every shadow
   * path from the information model.
   */
  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    super.preRestart(reason, message)
    cleanup()
  }

  /**
   * A request cut off while on the bus is rebuilt as a new transaction with the same niceness,
   * decay rate, request, retries and handler, and queued before the master is told to disconnect.
   */
  override def postStop(): Unit = {
    super.postStop()
    stateData match {
      case Handler(transaction) =>
        enqueueTransaction(
          PrioritizedTransaction(
            transaction.initialNiceness,
            transaction.patienceDecayRate,
            transaction.request,
            transaction.maxRetries
          )(
            transaction.handleResponse
          )
        )
      case _ =>
    }
    modbusMasterActor ! Disconnect
    cleanup()
  }

  /**
   * Shared by restart and stop: no ResponseTimeout may arrive afterwards, and the information
   * model stops sending changes for the shadows.
   */
  private def cleanup(): Unit = {
    cancelResponseTimeout()
    shadows.keys.foreach (informationModel ! AddressedV2(_, SessionData.defaultSystem, Unsubscribe))
  }

  /**
   * The reply (Connected, ConnectionFailed or nothing) is handled in the initial Connecting state.
   */
  override def preStart(): Unit = {
    super.preStart()
    modbusMasterActor ! Connect
  }

  /*
   * STARTUP
   */
  startWith(Connecting, ConnectRetries())

  /*
   * ERROR HANDLING INSIDE NON-IDLE STATES
   */

  private[this] def retryRequestAfterReconnect(request: Request, transaction :PrioritizedTransaction, causeOpt: Option[Throwable]) = {
    // Reached from Busy when sending failed or no response came within modBusTimeout; the stale
    // timer is cancelled before anything else.
    cancelResponseTimeout()
    logger.debug(
      s"No Response received for $request in modbus timeout${causeOpt.map(t => s" due to $t").getOrElse("")}. Trying the re-enqueue transaction..."
    )
    // A send failure is recorded as a timeout too, raising the slave's timeout counter.
    updateCommunicationQuality(CommunicationQualityCalc.Timeout, request.unit)
    // The transaction goes back into the queue unchanged, so it is sent again once the connection
    // is back.
    enqueueTransaction(transaction)

    modbusMasterActor ! Disconnect
    // The reconnect chain waits for Disconnected first; meanwhile justEnqueue keeps queuing
    // changes and poll groups.
    goto(IdleWaitingForDisconnected) using Empty
  }

  /*
   * HELPER METHODS
   */
  private[this] def enqueueTransaction(transaction: PrioritizedTransaction): Unit = {
    // The transaction's onEnqueued hook runs only after it is in the queue.
    queue.enqueue(transaction)
    transaction.onEnqueued()
  }

  /**
   * Fallback chained after a transaction's handler: any response the handler does not define
   * becomes an IOException, which the actor's parent must handle.
   */
  private def unexpected(request: Request): PartialFunction[Response,Unit] = new AbstractPartialFunction[Response, Unit] {
    override def apply(x: Response): Unit = throw new IOException(
      s"Received unexpected modbus response $x for a request $request."
    )
    override def isDefinedAt(x: Response): Boolean = true
  }

  /**
   * Removes the path just answered (every copy of it) from the pending browse list. Example:
   * pending [bus] and bus has children d1, d2, so the caller passes [bus, bus/d1, bus/d2] and
   * [bus/d1, bus/d2] stays pending.
   */
  private def processPaths(paths: Seq[Path], path: Path): (BusSynchronizationActor.State, BusSynchronizationActor.Data) = {
    paths.filterNot(_ == path) match {
      case Seq() =>
        /*
         * No more paths. Start synching.
         */
        logger.debug("No more paths to browse, start synching...")
        logger.debug("Starting to read generic device info ...")
        // All browse answers are in, so shadows are complete and the first transactions can be
        // queued and sent.
        initializeShadows()
        processNextRequest()
      case x =>
        // Browsing is not finished yet; further BrowseResponses are matched in Initializing.
        logger.debug("Still more paths to evaluate: " + x)
        (Initializing, PendingPaths(x))
    }
  }

  /**
    * Begin synchronizing shadowed values
    */
  private[this] def startPolling(): Unit = {
    // Gives the polling manager one entry per shadow with its unit, start register, register
    // count, update-rate bounds and path; breakOut builds the target collection directly from the
    // map.
    pollManagerActor ! PollingManagerActor.AllValues( // START POLLING
      shadows.map {
        case (shadowPath, shadow) =>
          PollingManagerActor.PollValue(
            SlaveId(shadowPath), RegisterAddress(shadow.metaData.index.toUShort), shadow.formatter.numRegisters, shadow.metaData.minUpdateRate, shadow.metaData.maxUpdateRate, shadowPath
          )
      }(collection.breakOut)
    )
    // Count subscriptions for all shadows are set up before value subscriptions for the writeable
    // ones.
    initSubscriptionsMonitoring()
    initSubscriptions()
  }

  /**
   * Used by states that may not send: changes and poll groups are only queued, and
   * processNextRequest picks them up later. Changed with Some old value is a real change; the
   * first report after subscribing has None and is handled in whenUnhandled.
   */
  lazy private val justEnqueue: StateFunction = {
    case Event(Changed(path, Some(_), value: VariableValue[_]), data) =>
      processChange(path, value)
      stay() using data
    case Event(msg: PollingManagerActor.PollGroup, data) =>
      enqueueTransaction(createPollTransaction(msg))
      stay() using data
  }

  /**
   * True when the variable's parent element is the events element, e.g. root/unit/Events/Id.
   */
  private[this] def isEventPath(shadowPath : Path): Boolean = shadowPath.init.last == EventsElement

  /**
   * Writeable shadow paths, filled by initializeShadows and subscribed by initSubscriptions once
   * initial reads are done.
   */
  private[this] var subscriptions = mutable.ArrayBuffer[Path]()

  /**
   * Sorts each shadow into three kinds. Writeable ones are subscribed; writeable master-persisted
   * ones with a value are written to the device. Non-event shadows that are empty and not
   * persisted in the master are read first.
   */
  private def initializeShadows(): Unit = {
    val writes = mutable.ArrayBuffer[Path]()
    for ((shadowPath,shadow) <- shadows) {
      val isPersistedInMaster = shadow.metaData.persistency == Persistency.PersistentInMaster
      if (shadow.isWriteable) {
        subscriptions += shadowPath
        if (isPersistedInMaster && shadow.nonEmpty) writes += shadowPath
      }
      // Event paths are left out of initial reads because they are read through their poll groups.
      if (!isEventPath(shadowPath) && shadow.isEmpty && !isPersistedInMaster) initialReads += shadowPath
    }
    // Initial reads are queued (or initialization signalled) before the persisted writes are
    // queued; send order then follows the queue ordering.
    initInitialReads()
    writes.foreach { path =>
      enqueueTransaction(createWriteTransaction(settings.writeNiceness, path))
    }
  }

  /**
   * Asks for subscription counts on every shadow; the counts arrive as Changed messages with Int
   * values and adjust poll frequencies.
   */
  private def initSubscriptionsMonitoring(): Unit = {
    for {
      (path, _) <- shadows
    } informationModel ! AddressedV2(path, SessionData.defaultSystem, Subscribe(SubscriptionProperties.forSubscriptionCount()))
  }

  /**
   * Groups initial reads by slave, sorts by register index, splits into contiguous runs and queues
   * one multi-register read per run. With nothing to read, the bus is reported initialized and
   * polling starts at once; otherwise that happens once the last initial read is acknowledged.
   */
  private def initInitialReads(): Unit = if (initialReads.nonEmpty) {

    // index is a position within source, not a register address. The path before it is a neighbour
    // when it ends exactly where this one starts, e.g. previous at 100 with 2 registers and
    // current at 102.
    def isNeighbourOfPrevious(index : RegisterAddress, shadow: Shadow, source: IndexedSeq[Path]) = {
      val previous = shadows(source(index.intValue - 1))
      (previous.metaData.index + previous.formatter.numRegisters) == shadow.metaData.index
    }

    /**
      * @param current Acc
      * @param source The list of paths to check
      * @return A sequence of groups of contiguous paths from which to form read requests
      */
    def readMultipleSlices(current: Seq[IndexedSeq[Path]], source: IndexedSeq[Path]): Seq[IndexedSeq[Path]] = {
      // only contiguous entries from the start of source form the first group
      val firstGroup = source.takeWhile { path =>
        // Position 0 always passes, so every group has at least one path and the recursion always
        // shrinks source.
        val shadow = shadows(path)
        val index = RegisterAddress(source.indexOf(path).toUShort)
        index.intValue != -1 && (index.intValue == 0 || isNeighbourOfPrevious(index, shadow, source))
      }
      // Example: indices 10 (1 register), 11 (2), 13 (1), 20 (1) give groups [10, 11, 13] and
      // [20]; the first call consumes three paths, the second the rest.
      val remaining = source.drop(firstGroup.size)
      val next = current :+ firstGroup
      if (remaining.isEmpty) next
      else readMultipleSlices(next, remaining)
    }

    // Each slave's paths are sorted ascending by register index so that neighbouring variables end
    // up next to each other.
    val initialReadPathsBySlaveId =
      initialReads.groupBy(SlaveId(_)).mapValues(_.sortBy(path => shadows(path).metaData.index).toIndexedSeq)
    initialReadPathsBySlaveId.mapValues {
      readMultipleSlices(Seq.empty, _)
    }.foreach {
      case (slaveId, readSlices) =>
        readSlices.foreach { paths =>
          // Initial reads use InitialReadNiceness.
          enqueueTransaction(createMultiReadTransaction(settings.InitialReadNiceness, slaveId, paths))
        }
    }
  } else {
    /* no initial reads needed */
    context.parent ! InternalBusInitialized(busRoot.canonicalized)
    startPolling()
  }

  /**
    * Syncing Process
    */
  private[this] def createMultiReadTransaction(initialNiceness: Int,
                                               slaveId : UnitAddress,
                                               group : IndexedSeq[Path]) = PrioritizedTransaction(
    initialNiceness: Int,
    request = () => {
      // Built only when the transaction is sent. The group is contiguous, so the first index and
      // the summed sizes cover it exactly: 10 (1), 11 (2), 13 (1) read 4 registers from 10.
      val start = RegisterAddress(shadows(group.head).metaData.index.toUShort)
      val length = group.map(shadows(_).formatter.numRegisters).sum
      ReadHoldingRegistersRequest(
        slaveId, start, length
      )
    }
  )(
    handleResponse = {
      (x: ResponseHandlerProvider) => x.handleMultiReadResponse(slaveId, group)
    },
    customErrorHandler = {
      (x: ResponseHandlerProvider) => x.customExceptionHandler(slaveId)
    }
  )

  /**
   * The path is marked pending as the transaction is created, so polls stop touching it at once.
   * The request reads the shadow only when sent, so the latest value is written.
   */
  private def createWriteTransaction(initialNiceness: Int, path: Path) = {
    // Extracts the unit from the path; a path that does not match the extractor fails here with a
    // MatchError.
    val SlaveId(slaveId) = path
    pendingWrites += path
    PrioritizedTransaction(
      initialNiceness:Int,
      request = () => {
        val variableShadow = shadows(path)
        // A one-register variable uses the single-register write; every other size uses write
        // multiple registers.
        val isSingle = variableShadow.formatter.numRegisters == 1
        val regs = variableShadow.toRegisters
        logger.debug(s"""Creating ${if (isSingle) "Single" else "Multiple"} """ +
          s"""Write request for $path with $variableShadow:\n""" +
          RegisterValue.toString(variableShadow.metaData.index, variableShadow.formatter.numRegisters, regs) +
          "\n"
        )
        if (isSingle)
          regs.headOption match {
            case Some(registerValue) =>
              WriteSingleRegisterRequest(slaveId,
                RegisterAddress(variableShadow.metaData.index), registerValue
              )
            case None =>
              // Reached only when a one-register variable encodes to no registers.
              throw new IllegalStateException(s"Cannot write nothing to ${s"modbus(address:${variableShadow.metaData.index}}): $path"}")
          }
        else WriteMultipleRegistersRequest(slaveId,
          RegisterAddress(variableShadow.metaData.index),regs
        )
      }
    )(
      handleResponse = {
        (x: ResponseHandlerProvider) => x.handleWriteResponse(path)
      },
      customErrorHandler = {
        (x: ResponseHandlerProvider) => x.customExceptionHandler(slaveId)
      }
    )
  }

  /**
   * Reads back the registers just written; written is what went on the bus and is compared against
   * the shadow when the answer comes.
   */
  private def createReadTransactionFromWrite(initialNiceness: Int, path: Path, written: Seq[RegisterValue]) = {
    val SlaveId(slaveId) = path
    PrioritizedTransaction(
      initialNiceness:Int,
      request = () => {
        val shadow = shadows(path)
        ReadHoldingRegistersRequest(
          slaveId,
          RegisterAddress(shadow.metaData.index), shadow.formatter.numRegisters
        )
      }
    )(
      handleResponse = (x: ResponseHandlerProvider) => x.handleWriteConfirmReadResponse(path, written),
      customErrorHandler = {
        (x: ResponseHandlerProvider) => x.customExceptionHandler(slaveId)
    })
  }

  /**
   * Groups with subscribers use the max-frequency niceness, the rest the min-frequency one; the
   * register range comes from the group.
   */
  private def createPollTransaction(group : PollingManagerActor.PollGroup) = PrioritizedTransaction(
    if (group.hasSubscriptions) settings.maxFrequencyPollReadNiceness else settings.minFrequencyPollReadNiceness,
    request = () => {
      ReadHoldingRegistersRequest(
        group.slaveId,
        group.registerAddress, group.length
      )
    }
  )(
    handleResponse = (x: ResponseHandlerProvider) => x.handlePollResponse(group),
    customErrorHandler = (x: ResponseHandlerProvider) => x.customExceptionHandler(group.slaveId)
  )

  /**
   * Accepts only the reply type that matches the variable's size, e.g. a 2-register variable needs
   * WriteMultipleRegistersResponse with count 2. Anything else goes to the unexpected fallback and
   * raises an IOException.
   */
  private[bus] def handleWriteResponse(path: Path): PartialFunction[Response,Unit] =
    new AbstractPartialFunction[Response,Unit] {
      override def apply(x: Response): Unit = x match {
        case WriteSingleRegisterResponse(_, registerValue)
            if shadows(path).formatter.numRegisters == 1 =>
          updateCommunicationQuality(CommunicationQualityCalc.Success, SlaveId(path))
          // sentRegisters still holds this write's registers, because only one transaction is on
          // the bus and it is set when the request is sent.
          enqueueTransaction(
            createReadTransactionFromWrite(settings.writeNiceness, path, sentRegisters)
          )
          logger.debug(s"Got WriteSingleRegister response for $path: $registerValue")
        case WriteMultipleRegistersResponse(_, count)
          if count.intValue == shadows(path).formatter.numRegisters =>
          updateCommunicationQuality(CommunicationQualityCalc.Success, SlaveId(path))
          enqueueTransaction(
            createReadTransactionFromWrite(settings.writeNiceness, path, sentRegisters)
          )
          logger.debug(s"Got WriteMultipleRegisters response for $path with $count registers written")
      }

      // Must mirror apply's guards exactly, because the orElse chain in Busy relies on it to
      // choose between this handler and the fallback.
      override def isDefinedAt(x: Response): Boolean = x match {
        case WriteSingleRegisterResponse(_, _)
            if shadows(path).formatter.numRegisters == 1 =>
          true
        case WriteMultipleRegistersResponse(_, count)
            if count.intValue == shadows(path).formatter.numRegisters =>
          true
        case _ => false
      }
    }

  /**
   * The read-back passes forceImUpdate, so the confirmed device value reaches the information
   * model even when it equals the shadow. It also bypasses the pending-write check of polling.
   * A value that reached the shadow after the write was sent is not overwritten by the older one
   * read back: it is written (and read back) in turn.
   */
  private[bus] def handleWriteConfirmReadResponse(path: Path, written: Seq[RegisterValue]): PartialFunction[Response,Unit] =
    new AbstractPartialFunction[Response,Unit] {
      override def apply(x: Response): Unit = x match {
        case ReadHoldingRegistersResponse(registers) =>
          updateCommunicationQuality(CommunicationQualityCalc.Success, SlaveId(path))
          // On a match the write is confirmed, so the path leaves pendingWrites and the read value
          // is forced into the information model. Otherwise a newer value reached the shadow
          // meanwhile, e.g. 5 was written and then 7 arrived, and 7 is written with the path kept
          // pending.
          if (shadows(path).toRegisters == written) { pendingWrites -= path; updateShadowValueFromRegisters(registers, path, shadows(path), true) }
          else enqueueTransaction(createWriteTransaction(settings.writeNiceness, path))
      }

      override def isDefinedAt(x: Response) = x match {
        case ReadHoldingRegistersResponse(_) => true
        case _ => false
      }
    }

  /**
   * Answers every response: a read updates the group's shadows, and anything else is dropped
   * without reaching the unexpected fallback.
   */
  private[bus] def handleMultiReadResponse(slaveId : UnitAddress, group : IndexedSeq[Path]): PartialFunction[Response,Unit] =
    new AbstractPartialFunction[Response,Unit] {
      override def apply(x: Response): Unit = x match {
        case ReadHoldingRegistersResponse(registers) =>
          updateCommunicationQuality(CommunicationQualityCalc.Success, slaveId)
          updateShadowValuesForPaths(group, registers)
        case _ => Empty
      }

      override def isDefinedAt(x: Response) = true
    }

  /**
   * The group must start with the system time path and then the event id path, both under the
   * events element, or an IllegalArgumentException is thrown.
   */
  private[this] def checkForNewEvent(group: PollingManagerActor.PollGroup, registers: immutable.Seq[RegisterValue]): Unit = {
    val (systemTimePath, eventIdPath) = group.paths match {
      case (sysTimePath @ ((_ *:: EventsElement) *:: SystemTimeElement)) +: (idPath @ ((_ *:: EventsElement) *:: IdElement)) +: _ =>
        (sysTimePath, idPath)
      case _ =>
        throw new IllegalArgumentException(s"Expected group for 'System Symptom Codes' but got $group")
    }
    val systemTimeShadow = shadows(systemTimePath)
    val eventIdShadow = shadows(eventIdPath)
    // the event id registers follow the system time registers
    val eventIdStartIndex = systemTimeShadow.formatter.numRegisters
    val eventIdEndIndex = eventIdStartIndex + eventIdShadow.formatter.numRegisters
    val eventId = eventIdShadow.fromRegisters(registers.slice(eventIdStartIndex, eventIdEndIndex), logger)
    // An id of 0 means no new event: nothing is updated or forwarded.
    if (eventId.exists(_.value != UInt(0))) {
      val event = ModbusInternalEvent(registers)
      updateShadowValuesForPaths(group.paths, registers)
      // eventMappers' apply needs a mapper registered for this unit.
      eventMappers(SlaveId(eventIdPath)) ! event.toInternalEvent
      resetEventId(eventIdPath)
    }
  }

  /**
   * Sets the id shadow to 0 with good quality and queues a write. The write request reads the
   * shadow when sent, so 0 goes to the device and the same event is not reported again.
   */
  def resetEventId(eventIdPath : Path): Unit = {

    val eventIdShadow = shadows(eventIdPath)
    eventIdShadow.update(UInt(0), Quality.Good)
    enqueueTransaction(createWriteTransaction(settings.writeNiceness, eventIdPath))

  }

  /**
    * Handles the response to a poll read of the given group.
    */
  def handlePollResponse(group: PollingManagerActor.PollGroup): PartialFunction[Response,Unit] =
    // The poll manager is told before decoding, so a decode failure does not hold up later poll
    // groups.
    new AbstractPartialFunction[Response,Unit] {
      override def apply(x: Response): Unit =
        x match {
          case ReadHoldingRegistersResponse(registers) =>
            pollManagerActor ! PollingManagerActor.PollResponseReceived(group)
            updateCommunicationQuality(CommunicationQualityCalc.Success, group.slaveId)
            // Groups made only of event paths go through event detection, and all others decode
            // straight into their shadows.
            if (group.paths.forall (isEventPath) )
              checkForNewEvent(group, registers)
            else
              updateShadowValuesForPaths(group.paths, registers)
        }

      override def isDefinedAt(x: Response) = x match {
        case ReadHoldingRegistersResponse(_) => true
        case _ => false
      }
    }

  /**
    * Handles modbus error responses as follows:
    *
    * Slave device busy => disconnect and retry
    * CRC error => disconnect and retry
    * Unknown exception code (> 11) => disconnect and retry
    *
    * @return true if the response was handled and the transaction is to be retried
    */
  def customExceptionHandler(slaveId : UnitAddress): PartialFunction[Response,Boolean] =
    // Every case that answers true disconnects the master, and Busy then re-enqueues the
    // transaction and waits for Disconnected. Known exception codes up to 11 other than slave busy
    // are not defined here and fall to the normal handler.
    new AbstractPartialFunction[Response, Boolean] {
      override def apply(x: Response): Boolean = x match {
        case ExceptionResponse(ExceptionCode.SlaveDeviceBusy) =>
          updateCommunicationQuality(CommunicationQualityCalc.Timeout, slaveId)
          logger.info("Just retry, because slave is currently too busy.")
          modbusMasterActor ! Disconnect
          true
        // Reached for error responses that are not a slave-busy ExceptionResponse.
        case _ : ErrorResponse =>
          /* The response was received with a broken CRC, a retry with the original request is done. */
          updateCommunicationQuality(CommunicationQualityCalc.CrcError, slaveId)
          logger.debug("Just retry to eliminate CRC.")
          modbusMasterActor ! Disconnect
          true
        case ExceptionResponse(ExceptionCode(code)) if code > 11 =>
          /*
          only the codes up to 11 are known, so we reconnect.
           */
          updateCommunicationQuality(CommunicationQualityCalc.ResponseError, slaveId)
          logger.warn(s"Reconnecting, because of received unknown ExceptionResponse with code $code. The " +
            s"sync actor will retry last transaction until max retries are exhausted and then re-initialize.")
            modbusMasterActor ! Disconnect
          true
      }

      // Has to stay in line with the cases of apply, since apply has no default case.
      override def isDefinedAt(x: Response): Boolean = x match {
        case ExceptionResponse(ExceptionCode.SlaveDeviceBusy) => true
        case _ : ErrorResponse => true
        case ExceptionResponse(ExceptionCode(code)) if code > 11 => true
        case _ => false
      }
    }

  /**
   * Spreads one contiguous register block over paths sorted by ascending index, with the block
   * starting at the first path's index. Example: block r0 to r3 from 10, paths 10 (1), 11 (2), 13
   * (1) get r0, r1 and r2, then r3.
   */
  private[this] def updateShadowValuesForPaths(paths : Seq[Path], registers : immutable.Seq[RegisterValue]): Unit = {

    def updateCleanShadowValueFromRegisters(regs: immutable.Seq[RegisterValue],
                                            path: Path,
                                            shadow: Shadow): Unit = {

      // Dirty and non-empty means a change not yet written; pendingWrites covers a write queued or
      // on the bus whose read-back is outstanding.
      def hasPendingWrite() =
        shadow.isDirty && shadow.nonEmpty || pendingWrites(path)

      def isUninitializedPersisted() =
        shadow.metaData.persistency == Persistency.PersistentInMaster && shadow.isEmpty

      // A polled value must not overwrite a writeable shadow that still has to be written to the
      // device (or read back), or one persisted in the master that has no value yet.
      if (shadow.isWriteable && (hasPendingWrite() || isUninitializedPersisted())) {
        logger.debug(s"Shadow $shadow has pending write or is not yet initialized by persistence, do not interfere!")
      } else {
        updateShadowValueFromRegisters(regs, path, shadow)
      }
    }

    val startAddress = shadows(paths.head).metaData.index
    paths.foldLeft((startAddress,registers)) { case ((lastAddress,lastValueStart), path) =>
      val shadow = shadows(path)
      val currAddress = shadow.metaData.index
      // Drops the distance from the previous path's address, so gaps between variables in a poll
      // group are skipped as well.
      val currentValueStart = lastValueStart.drop(currAddress - lastAddress)
      updateCleanShadowValueFromRegisters(currentValueStart.take(shadow.formatter.numRegisters), path, shadow)
      (currAddress,currentValueStart)
    }
  }

  /**
   * Decodes the registers, makes the value the shadow's new clean state, and forwards it to the
   * information model when needed. Decoding that yields nothing is logged as an error, and an
   * IllegalArgumentException is logged as a warning.
   */
  private[this] def updateShadowValueFromRegisters(regs: immutable.Seq[RegisterValue],
                                                   path: Path,
                                                   shadow: Shadow,
                                                   forceImUpdate : Boolean = false): Unit = try {
      shadow.fromRegisters(regs, logger) match {
        case Some(newVal) =>
          shadow.update(newVal.value, Quality.Good)
          // The information model is written only when forced or when the shadow reports dirty or
          // empty after the update, so unchanged polled values are not sent again.
          if (forceImUpdate || shadow.isDirty || shadow.isEmpty) {
            logger.debug(
              s"Updating value at $path to ${newVal.value}, read from:\n" +
                RegisterValue.toString(shadow.metaData.index, shadow.formatter.numRegisters, regs) +
                "\n"
            )
            informationModel ! AddressedV2(path, SessionData.defaultSystem, Write(newVal))
          }
          // Runs whether or not the information model was written, marking the decoded device
          // value as the shadow's reference with good quality.
          shadow.reset(newVal.value, Quality.Good)
        case None => logger.error(
          s"Unexpected registers for ${(shadow.metaData: VariableMetadata[_]).valueType} @ $path: $regs"
        )
      }
    } catch {
      case iae: IllegalArgumentException =>
        logger.warn(
          s"Updating shadow for path $path from registers $regs " +
            s"with value type ${(shadow.metaData: VariableMetadata[_]).valueType} failed due to $iae",
          iae
        )
    }

  /**
   * Each writeable shadow subscribes with its own properties; the first report arrives as Changed
   * with no old value and seeds the shadow.
   */
  private def initSubscriptions() = {
    for (path <- subscriptions) {
      val shadow = shadows(path)
      logger.debug("Sending Subscribe to " + path)
      informationModel ! AddressedV2(path, SessionData.defaultSystem, Subscribe(shadow.subscriptionProperties))
    }
  }

  /**
   * A write is queued only when the shadow was clean or empty before this change. A change to an
   * already dirty shadow relies on the queued write reading it when sent, or on the read-back
   * mismatch.
   */
  private def processChange(path: Path, changedValue : VariableValue[_]): Unit = {
    val currentShadow = shadows(path)
    logger.debug(s"Value at $path changed to ${changedValue.value} (dirty: ${currentShadow.isDirty})")
    // Evaluated before update, because update changes the dirty state.
    val enqueue = !currentShadow.isDirty || currentShadow.isEmpty
    currentShadow.update(changedValue.value, changedValue.quality)
    if (enqueue) {
      logger.debug(s"Enqueue modbus write transaction for $path with value ${changedValue.value}")
      enqueueTransaction(createWriteTransaction(settings.writeNiceness, path))
    }
  }

  /**
   * Only 1 to 2 or more adds and 2 to 1 removes; e.g. 2 to 3 or 3 to 2 sends nothing to the
   * polling manager.
   */
  private def processSubscriptionChange(oldCount: Int, newCount: Int, path: Path) = {
    if (oldCount == 1 && newCount >= 2) {
      logger.debug("Subscription was added while idle, update poll group for " + path)
      pollManagerActor ! PollingManagerActor.AddSubscription(path)
    } else if (oldCount == 2 && newCount == 1) {
      logger.debug("Subscription was removed while idle, update poll group for " + path)
      pollManagerActor ! PollingManagerActor.RemoveSubscription(path)
    }
  }

  /**
   * Hands the attempt count, the configured maxRetries, the message and the cause to
   * RetryOrThrowFatal, with reconnect as the retry action.
   */
  private[this] def stayRetryingOrThrowFatal[Ex <: Throwable](amount: Int, msg: => String, exOpt : Option[Ex] = None) = {
    RetryOrThrowFatal(
      amount,
      internalsynchronizationConfig.errorHandling.maxRetries,
      s"$msg", exOpt
    ) {
      retryAmount =>
        reconnect(retryAmount)
    }
  }

  /**
   * Sends Connect again and stays in the current state with the attempt counter raised by one; the
   * state timeout restarts for the next try.
   */
  private[this] def reconnect(amount : Int) = {
    modbusMasterActor ! Connect
    stay using ConnectRetries(amount + 1)
  }

  /**
   * At most one timer: it is cancelled before a new one is scheduled and whenever a response,
   * failure or stop ends the wait.
   */
  private var responseTimeoutTask: Option[Cancellable] = None

  /** The registers of the write on the bus, for the read-back that follows it. */
  private var sentRegisters: Seq[RegisterValue] = Seq.empty

  private def cancelResponseTimeout(): Unit = {
    responseTimeoutTask foreach (_.cancel())
    responseTimeoutTask = None
  }

  private def scheduleResponseTimeout(): Unit = {
    // The scheduled closure sends to this captured reference.
    val synch = self
    cancelResponseTimeout()
    responseTimeoutTask = Some(
      context.system.scheduler.scheduleOnce(
        internalsynchronizationConfig.duration.modBusTimeout
      ) {
        synch ! ResponseTimeout
      }(ExecutionContext.Implicits.global)
    )
  }

  /**
   * Restarts the slave's pause from now; an unknown unit is added with zero delay, so it never
   * pauses.
   */
  private[this] def addResponseForSlave(slaveId : UnitAddress): Unit = {
    val now = System.nanoTime()
    val slaveSpeed = slaves.getOrElse(slaveId, Slave(0,now))
    slaves = slaves.updated(slaveId,
      slaveSpeed.copy(
        lastResponseTimestamp = now
      )
    )
  }

  /**
    * @param unit of the modbus device
    * @param address of the register
    * @return true if the register is the watchdog command register of the device
    */
  private[this] def isWatchdogRegister(unit : UnitAddress,address : RegisterAddress): Boolean = {
    // Matches when the device has a watchdog command shadow at busRoot/unit/WatchDog/Cmd whose
    // index equals the address.
    shadows.get(busRoot / PathElement(unit.toString) / WatchDogElement / CmdElement).exists(_.metaData.index == address.intValue)
  }

  /**
    * This method determines the next step after an operation has completed or when in IdleAndReady state:
    * <ol>
    * <li> If a slave is still within its inter transaction pause, wait for the pause to finish.</li>
    * <li> If there is pending work, send the request of the next transaction in the queue.</li>
    * <li> If there is no pending work, go IDLE.</li>
    * </ol>
    *
    * @return A tuple `(newState,newData)` to be used as a parameter for the '''`goto(newState) using newData`''' DSL.
    */
  private def processNextRequest(): (BusSynchronizationActor.State, BusSynchronizationActor.Data) = {
    // Any paused slave blocks sending, not only the slave of the next transaction. PauseFinished
    // arrives after the longest remaining pause, and the check runs again.
    val delay = currentMaxSlavePause
    if (delay > 0) {
      val busSynch = self // avoid closing over changing current synchronizer, so we take a copy
      context.system.scheduler.scheduleOnce(
        delay.nanos
      ) {
        busSynch ! PauseFinished
      }(ExecutionContext.Implicits.global)
      (WaitingForFreeSlave,Empty)
    }
    else if (queue.nonEmpty) {
      val transaction = queue.dequeue()
      // Builds the request now, so writes carry the shadow's current value.
      val modbusRequest = transaction.request()
      // Write registers are kept for the read-back; reads leave it empty.
      sentRegisters = modbusRequest match {
        case WriteSingleRegisterRequest(_, _, value) => Seq(value)
        case WriteMultipleRegistersRequest(_, _, values) => values
        case _ => Seq.empty
      }
      modbusRequest match {
        // Only logs the watchdog start command (value 2 to the watchdog command register); the
        // request is sent like any other.
        case WriteSingleRegisterRequest(unit, address, RegisterValue(2)) if isWatchdogRegister(unit, address) =>
          logger.debug("Sending watchdog timer start command to firmware!")
        case _ =>
      }
      modbusMasterActor ! modbusRequest
      (Busy, Handler(transaction))
    } else {
      (IdleAndReady,Empty)
    }
  }

  /**
   * Publishes the new quality when it moved more than the epsilon and raises the error counter for
   * that situation; the unit needs a quality record from browsing.
   */
  private[this] def updateCommunicationQuality(situation : CommunicationQualityCalc.Situation, slaveId : UnitAddress): Unit = {

    def increment(base : Path, element : ChildReference): Unit = informationModel ! AddressedV2(
      base / element,
      SessionData.defaultSystem,
      Increase(VariableValue(1L))
    )

    def updateSlaveQuality(id : UnitAddress, comInfo: CommunicationInfo): Unit = {
      val currentQualityValue = communicationQualityCalculation.updated(situation,comInfo.quality)
      // Example: 0.95 moving to 0.950000004 is within 0.00001, so nothing is written.
      if (!NumericPrecision(qualityIndicatorEpsilon).closeTo(currentQualityValue, comInfo.quality)) {
        // Stored only when published, so the next calculation starts from the last value sent.
        communicationQualityInfos(id) = communicationQualityInfos(id).copy(quality = currentQualityValue)
        informationModel ! AddressedV2(
          comInfo.slaveCommunicationPath / QualityIndicationElement,
          SessionData.defaultSystem,
          Write(VariableValue(currentQualityValue))
        )
      }
    }

    val comInfo = communicationQualityInfos(slaveId)
    updateSlaveQuality(slaveId, comInfo)
    situation match {
      case CommunicationQualityCalc.ResponseError => increment(comInfo.slaveCommunicationPath, ResponseErrorCountElement)
      case CommunicationQualityCalc.Timeout => increment(comInfo.slaveCommunicationPath, TimeoutErrorCountElement)
      case CommunicationQualityCalc.CrcError => increment(comInfo.slaveCommunicationPath, CRCErrorCountElement)
      case CommunicationQualityCalc.Success => // NOP
    }
  }

  /* DEFINITION OF STATES */

  when(Connecting, internalsynchronizationConfig.duration.modBusTimeout) {
    // No connect reply within modBusTimeout counts as a failed attempt, like ConnectionFailed.
    case Event(StateTimeout, ConnectRetries(amount)) =>
      stayRetryingOrThrowFatal(amount,"Unable to initially connect to Modbus due to a connection timeout.")
    case Event(ConnectionFailed(ex), ConnectRetries(amount)) =>
      stayRetryingOrThrowFatal(amount,"Unable to initially connect to Modbus.", Some(ex))
    // Browsing starts at busRoot, which is also the first pending path.
    case Event(Connected, _) =>
      informationModel ! AddressedV2(busRoot, SessionData.defaultSystem, Browse)
      goto(Initializing) using PendingPaths(Seq(busRoot))
  }

  when(Initializing) {
    // A path without a value is removed from the pending list directly.
    case Event(ItemHasNoValue(canonicalPath), PendingPaths(paths)) =>
      logger.debug(s"Tried to read a domain $canonicalPath? That should not have happened!")
      stay() using PendingPaths(paths.filterNot(_ == canonicalPath))
    /*
     * BROWSE RESPONSES
     */
    case Event(BrowseResponse(domainPath, DomainInfo(_, children, _)), PendingPaths(paths)) =>
      logger.debug(s"Got domain '$domainPath', check children...")
      // Children are browsed and added to the pending list before the domain itself is removed, so
      // the list never runs empty early.
      children.foreach { pathElement =>
        informationModel ! AddressedV2(domainPath / pathElement, SessionData.defaultSystem, Browse)
      }
      val (nextState,nextData) = processPaths(paths ++ (children map (domainPath / _)), domainPath)
      goto(nextState) using nextData
    // Cases are tried in order: any variable with internal metadata becomes a shadow, created once
    // per path. It is seeded only when the information model holds real data.
    case Event(BrowseResponse(path, VariableInfo(metaData : InternalVariableMetadata[_], variable @ ValueOnly(value))), PendingPaths(paths)) =>
      logger.debug(s"Browse response for variable at $path, with ${paths.size} remaining paths")
      val shadow = shadows.getOrElseUpdate(path,Shadow.fromUnknownType(metaData))
      if (variable.quality != Quality.BadWaitingForInitialData) {
        shadow.reset(value,Quality.Good)
      }
      val (nextState,nextData) = processPaths(paths,path)
      goto(nextState) using nextData
    // Creating the slave with its last response one delay in the past gives a remaining pause of
    // 0, e.g. 20 ms becomes 20,000,000 ns, so it can be used at once.
    case Event(BrowseResponse(path @ (_ *:: InternalTransactionDelayTime), VariableInfo(_: VariableMetadata[_], ValueOnly(delay: Int))), PendingPaths(paths)) =>
      logger.debug(s"Found inter transaction delay config node: $path with value $delay, start the slave")
      val id = SlaveId(path)
      val pause = delay.millis.toNanos
      slaves = slaves + (id -> Slave(pause, System.nanoTime() - pause))
      val (nextState,nextData) = processPaths(paths,path)
      goto(nextState) using nextData
    case Event(BrowseResponse(path @ (_ *:: QualityIndicationElement), VariableInfo(_, ValueOnly(ValueType.DoubleValueType(value)))), PendingPaths(paths)) =>
      // The parent of the quality node holds the error counters that updateCommunicationQuality
      // increments.
      communicationQualityInfos += (SlaveId(path) -> CommunicationInfo(value, path.init))
      val (nextState,nextData) = processPaths(paths,path)
      goto(nextState) using nextData
    // Any other variable is only removed from the pending list.
    case Event(BrowseResponse(path, VariableInfo(_: VariableMetadata[_], ValueOnly(value))), PendingPaths(paths)) =>
      logger.debug(s"Ignoring config node: $path with value $value, just remove from batch")
      val (nextState,nextData) = processPaths(paths,path)
      goto(nextState) using nextData
  }

  when(IdleWaitingForDisconnected) ( justEnqueue orElse {
    // The master confirmed the disconnect, so connecting starts again with a fresh attempt
    // counter.
    case Event(Disconnected, Empty) =>
      modbusMasterActor ! Connect
      goto(Reconnecting) using ConnectRetries()
  })

  when(Reconnecting, internalsynchronizationConfig.duration.modBusTimeout) ( justEnqueue orElse {
    case Event(StateTimeout, ConnectRetries(amount)) =>
      stayRetryingOrThrowFatal(amount,"Unable to connect to Modbus as failure recovery due to a connection timeout.")
    case Event(ConnectionFailed(ex), ConnectRetries(amount)) =>
      stayRetryingOrThrowFatal(amount,"Unable to connect to Modbus as failure recovery.", Some(ex))
    // Reconnected: processNextRequest sends the transaction that was re-enqueued on failure.
    case Event(Connected, _) =>
      val (nextState, nextData) = processNextRequest()
      goto(nextState) using nextData
  })

  when(WaitingForFreeSlave) ( justEnqueue orElse {
    // Another slave may still be paused, so processNextRequest may return here.
    case Event(PauseFinished,Empty) =>
      val (nextState,nextData) = processNextRequest()
      goto(nextState) using nextData
  })

  when(IdleAndReady) {
    // Unlike justEnqueue, a change or poll group here starts sending at once.
    case Event(Changed(path, Some(_), value: VariableValue[_]), _) =>
      processChange(path, value)
      val (nextState,nextData) = processNextRequest()
      goto(nextState) using nextData
    case Event(pollGroup: PollingManagerActor.PollGroup, Empty) =>
      /*
       * This is one of the groups of variables which need to be read periodically.
       */
      enqueueTransaction(createPollTransaction(pollGroup))
      val (nextState,nextData) = processNextRequest()
      goto(nextState) using nextData
  }

  when(Busy) {
    justEnqueue orElse {
      case Event(SendingFailed(request, cause), Handler(transaction)) =>
        retryRequestAfterReconnect(request, transaction, Some(cause))
      case Event(ResponseTimeout, Handler(transaction)) =>
        retryRequestAfterReconnect(transaction.request(), transaction, None)
      case Event(response : Response, Handler(transaction)) =>
        /*
          handles responses with the handlers of the transaction.
        */
        cancelResponseTimeout()
        // The response time starts this slave's inter-transaction pause, whatever the reply
        // contains.
        addResponseForSlave(transaction.request().unit)
        // The transaction's error handler looks first; when it answers true it has already sent
        // Disconnect, so the transaction goes back into the queue.
        if (transaction.handleExceptionResponse(this)(response)) {
          // handled. The transaction is retried after reconnecting
          enqueueTransaction(transaction)
          goto(IdleWaitingForDisconnected) using Empty
        } else {
          // Uses the transaction's handler, with the unexpected fallback for responses that
          // handler does not define.
          transaction.handleResponse(this) orElse unexpected(transaction.request()) apply response
          val (nextState,nextData) = processNextRequest()
          goto(nextState) using nextData
        }
    }
  }

  whenUnhandled {

    /*
      HANDLE COMMON SUCCESSES
     */
    case Event(Changed(path, None, newCount : Int), data) =>
      // The first count report has no old value and is treated as coming from 1, e.g. 3 adds a
      // subscription in the polling manager.
      logger.debug(s"Received first change after subscription to subscriptions for $path with $newCount")
      if (newCount > 1) {
        processSubscriptionChange(1, newCount, path)
      }
      stay() using data
    case Event(Changed(path, Some(oldCount : Int), newCount : Int), data) =>
      logger.debug(s"Received subscription count change for path: $path")
      processSubscriptionChange(oldCount, newCount, path)
      stay() using data
    case Event(Changed(path, None, value @ ValueOnly(initialValue)), data) =>
      /*
       * This catches an initial change reported because of a subscription.
       */
      logger.debug(s"Received first change with value $initialValue after subscription for $path")
      // Only real data resets the shadow; a value still waiting for initial data leaves it empty.
      if (value.quality != Quality.BadWaitingForInitialData) {
        shadows(path).reset(initialValue, Quality.Good)
      }
      stay() using data
    // Acknowledgements for paths not in initialReads remove nothing; the last initial one reports
    // the bus initialized and starts polling.
    case Event(WriteResponse(writtenPath, _, _, _), data) if initialReads.nonEmpty =>
      initialReads -= writtenPath
      if (initialReads.isEmpty) {
        context.parent ! InternalBusInitialized(busRoot.canonicalized)
        startPolling()
      }
      stay() using data
    case Event(WriteResponse(writtenPath, _, _, _), _) =>
      // since we do writes we'll get acknowledgements for them which we may ignore.
      logger.debug(s"Ignoring write response for path: $writtenPath")
      stay()

    /*
      CATCH ALL
     */
    case e =>
      // Anything else, in any state, is logged and ignored.
      logger.debug(
        s"Within state $stateName with data $stateData there was an unhandled message in BusSynchronizationActor:" +
        s""" ${e.toString} from ${sender()}"""
      )
      stay()

  }

  onTransition {
    // Every entry into Busy, including a goto from Busy back to Busy, schedules a fresh response
    // timeout.
    case _ -> Busy =>
      scheduleResponseTimeout()
  }

}

object BusSynchronizationActor {

  /**
   * quality is the last value published, and slaveCommunicationPath is the domain holding that
   * slave's counters.
   */
  private case class CommunicationInfo(quality: Double, slaveCommunicationPath: Path)

  /**
   * Both fields are in nanoseconds on the System.nanoTime clock.
   */
  private case class Slave(interTransactionDelay : Long, lastResponseTimestamp: Long) {
    def remainingPause(referenceInstant : Long): Long =
      // Example: delay 30 ms, last response 10 ms ago gives 20 ms; negative once the delay has
      // passed.
      interTransactionDelay - (referenceInstant-lastResponseTimestamp)

    def isInPause(referenceInstant : Long): Boolean = remainingPause(referenceInstant) > 0
  }

  /**
   * Quality changes of this size or less are not written to the information model.
   */
  val qualityIndicatorEpsilon = 0.00001D

  private[synchronization] sealed trait Message
  private[synchronization] object Init extends Message
  /**
   * Sent by the scheduled timer when a response does not arrive within modBusTimeout.
   */
  private[synchronization] object ResponseTimeout extends Message
  /**
   * Sent by the scheduler once the longest slave pause is over.
   */
  private[synchronization] object PauseFinished extends Message

  private[synchronization] case class SystemSymptomCodesLoaded(sscMap: Any)

  /** state of FSM */
  private[synchronization] sealed trait State
  private[synchronization] case object Connecting extends State
  private[synchronization] case object Initializing extends State
  private[synchronization] case object Reconnecting extends State
  private[synchronization] case object IdleWaitingForDisconnected extends State
  private[synchronization] case object IdleAndReady extends State /* pendant to IDLE */
  private[synchronization] case object WaitingForFreeSlave extends State /* waiting for event to free slave from pause */
  private[synchronization] case object Busy extends State

  /**
   * ConnectRetries counts connect attempts, Handler holds the transaction on the bus, and
   * PendingPaths holds the browse paths not yet answered.
   */
  private[synchronization] sealed trait Data
  private[synchronization] case object Empty extends Data
  private[synchronization] case class DriverLoader(loader : ActorRef) extends Data
  private[synchronization] case class ConnectRetries(amount: Int = 0) extends Data
  private[synchronization] case class Handler(transaction : PrioritizedTransaction) extends Data
  private[synchronization] case class PendingPaths(paths: Seq[Path]) extends Data

  /**
   * Builds the actor with the information model, bus root, Modbus master props and event-mapper
   * props per device.
   */
  private[synchronization] def props(informationModel : ActorRef
           ,busRoot : Path
           ,modbusProps : Props
           ,eventMapperProps : scala.collection.Map[DeviceInfo, Props]): Props = Props(
    new BusSynchronizationActor(informationModel,busRoot,modbusProps,eventMapperProps)
  )

}

/**
 * Each value is read from the config under its NicenessKeys key on first access, so a missing key
 * fails only when that niceness is first used.
 */
protected[this] class SettingsImpl(config: Config) extends akka.actor.Extension {
  lazy val singleReadNiceness = config.getInt(NicenessKeys.SingleRead)
  lazy val eventParameterReadNiceness = config.getInt(NicenessKeys.EventParameterRead)
  lazy val InitialReadNiceness = config.getInt(NicenessKeys.InitialRead)
  lazy val minFrequencyPollReadNiceness = config.getInt(NicenessKeys.MinFrequencyPollRead)
  lazy val maxFrequencyPollReadNiceness = config.getInt(NicenessKeys.MaxFrequencyPollRead)
  lazy val writeNiceness = config.getInt(NicenessKeys.Write)
}

/**
 * Akka extension id: the actor system creates one SettingsImpl per system from its config and
 * returns the same instance on each lookup.
 */
object BusSynchronizationActorSettings extends ExtensionId[SettingsImpl] with ExtensionIdProvider {

  /**
   * Returns this id, so the extension can also be loaded by the actor system's extension
   * mechanism.
   */
  override def lookup() = BusSynchronizationActorSettings

  override def createExtension(system: ExtendedActorSystem) =
    new SettingsImpl(system.settings.config)
}
