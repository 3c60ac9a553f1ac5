/*
 * Runs a component firmware update across several serial buses. On start it spawns one watched
 * scanner per bus and loads the available bootloadable entries on a background future. Once every
 * scanner has terminated and the entries (or their failure) have arrived, it works out which
 * scanned units need an update and sends the component list to the hook receiver. When the hook
 * answers, it spawns one watched programming actor per bus and folds their messages into an
 * aggregated progress that goes to the progress observer until the last actor terminates. Each
 * phase keeps its state in the parameters of a `context.become` behaviour, and a per-actor cache
 * of parsed bootloadables is shared by the progress model and actor creation.
 */
package com.valsavel.bpc.modbus.bootloader

import akka.actor.{Terminated, _}
import akka.pattern.pipe
import com.renvaro.controller.common.serial.SerialPortId
import com.renvaro.controller.modbus.api.UnitAddress
import com.renvaro.controller.modbus.api.serial.BusData
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.collection.mutable.MemoCache
import com.renvaro.controller.utils.progress.Progress
import com.renvaro.controller.utils.progress.Progress.Aggregated.FailedFatally
import com.renvaro.controller.utils.progress.Progress.Reason
import com.valsavel.bpc.modbus.bootloader.Api.Internal.{ConnectionFailed, ProgrammingFailed, ProgrammingProgressed, ProgrammingSuccess}
import com.valsavel.bpc.modbus.bootloader.Api.{BootloaderIdentifier, BootloaderPreProcessingHook, ComponentInfo, ContinueProgramming}
import com.valsavel.bpc.modbus.bootloader.BootloaderManager._

import scala.collection.immutable.Seq
import scala.concurrent.{Future, blocking}
import scala.util.{Failure, Success, Try}

class BootloaderManager(bussesToCheck: Seq[BusData],
                        modbusMasterActorPropsFactory: SerialPortId => Props,
                        hookReceiver: ActorRef,
                        progressObserver: ActorRef,
                        optionalIdentifiers: Set[BootloaderIdentifier]) extends Actor with AkkaLogging {

  override def preStart(): Unit = {
    logger.info(s"Starting component update by checking ${bussesToCheck.mkString(", ")}")
    // Watching each scanner makes its stop arrive as `Terminated`, which is how the scanning phase
    // knows that bus is done.
    val children = bussesToCheck.map(startAndWatchScanner).toSet
    // The result comes back to `self` later, as `Entries` on success or `Status.Failure` from
    // `pipeTo`.
    retrieveBootloadableEntries()
    // The phase starts with entries unknown (None) and no scan results.
    context.become(scanning(children, None, Set.empty))
  }

  override def postStop(): Unit = {
    BootloadableCache.clear()
  }

  /**
   * `preStart` switches behaviour before any message is processed, so this base behaviour never
   * needs to match anything.
   */
  override def receive: Receive = Map.empty

  private[this] def scanning(runningScanners: Set[ActorRef],
                             entries: Option[Either[Throwable, Set[BootloadableEntry]]],
                             collectedResults: Set[BusScanner.PSoCScanResult]): Receive = {
    // Only the piped entry-loading future produces this. The scanners are told to stop, and their
    // `Terminated` messages still empty `runningScanners`, after which the `Left` branch stops the
    // manager.
    case Status.Failure(reason) =>
      logger.error("Could not read available bootloadables", reason)
      runningScanners.foreach(_ ! PoisonPill)
      startUpdatingOrContinueScanning(runningScanners, Some(Left(reason)), collectedResults)

    case result: BusScanner.PSoCScanResult =>
      startUpdatingOrContinueScanning(runningScanners, entries, collectedResults + result)

    case Entries(newEntries) =>
      startUpdatingOrContinueScanning(runningScanners, Some(Right(newEntries)), collectedResults)

    // Removing the scanner may leave the set empty, which together with known entries ends the
    // scanning phase.
    case Terminated(deceased) =>
      startUpdatingOrContinueScanning(runningScanners - deceased, entries, collectedResults)
  }

  private[this] def updating(bootloaderActors: Set[ActorRef],
                             currentAggregated: Progress.Aggregated.Default[BootloaderIdentifier]): Receive = {

    // Reports each new aggregate and rebinds the behaviour, so the next message updates this value
    // and not the old one.
    def continueUpdating(progress: Progress.Aggregated.Default[BootloaderIdentifier]): Unit = {
      sendProgressUpdate(progress)
      context.become(updating(bootloaderActors, progress))
    }

    locally[Receive] {
      case ProgrammingSuccess(bus, slave, overallData) =>
        continueUpdating(currentAggregated.update(
          Progress.Detail.Success(BootloaderIdentifier(bus, slave), overallData)))

      case ProgrammingProgressed(bus, slave, sentData, overallData) =>
        continueUpdating(currentAggregated.update(
          Progress.Detail.Updating(BootloaderIdentifier(bus, slave), sentData, overallData)))

      case ProgrammingFailed(bus, slave) =>
        continueUpdating(currentAggregated.fail(BootloaderIdentifier(bus, slave), Reason.Unknown))

      // A bus-level failure marks every identifier on that bus as failed, whatever its current
      // state.
      case ConnectionFailed(bus) =>
        continueUpdating(currentAggregated.failItemsMatching({
          case ident => ident.bus == bus
        }, Reason.Unknown))

      // The phase ends only when the last watched bootloader actor is gone. Any item still
      // updating at that point is turned into a failure by `withUpdatingFailed` before the final
      // report.
      case Terminated(deceased) =>
        val remaining = bootloaderActors - deceased
        if (remaining.isEmpty) {
          val newAggregateProgress = currentAggregated.withUpdatingFailed
          logger.info(s"All component updates are complete: $newAggregateProgress")
          finish(newAggregateProgress)
        } else {
          context.become(updating(remaining, currentAggregated))
        }
    }
  }

  /**
   * The final progress is sent before stopping. `postStop` then clears the bootloadable cache.
   */
  private def finish(finalAggregateProgress: Progress.Aggregated.Default[BootloaderIdentifier]): Unit = {
    sendProgressUpdate(finalAggregateProgress)
    context.stop(self)
  }

  /**
   * Builds one detail per planned update. Its total units are the summed data lengths of all
   * arrays, e.g. arrays of 1000 and 24 give 1024. An unreadable bootloadable becomes a Failed
   * detail with 100 units. `breakOut` builds the `Seq` directly, so equal details from different
   * updates are not merged the way mapping into a `Set` would merge them.
   */
  private[this] def aggregatedProgressModel(updates: Set[NecessaryUpdate], missingPsocs: Seq[BootloaderIdentifier] ): Progress.Aggregated.Default[BootloaderIdentifier] = {
    val componentUpdates = updates.map {
      case NecessaryUpdate(busId, slave, bootloadableEntry) =>
        val bootloaderIdentifier = BootloaderIdentifier(busId, slave)
        BootloadableCache.tryBootloadable(bootloadableEntry) match {
          case Success(bootloadable) =>
            val totalData = bootloadable.arrays.values.map(_.dataLength).sum
            Progress.Detail.Updating(bootloaderIdentifier, processedUnits = 0L, overallUnits = totalData)
          case Failure(reason) =>
            logger.error(
              s"Unable to read ${bootloadableEntry.resource.toString} for slave $slave on bus $busId.",
              reason)
            Progress.Detail.Failed(bootloaderIdentifier, overallUnits = 100L, Reason.Unknown)
        }
    }(collection.breakOut): Seq[Progress.Detail[BootloaderIdentifier]]

    Progress.Aggregated.Default.withDetails(componentUpdates)
  }

  private[this] def startUpdatingOrContinueScanning(runningScanners: Set[ActorRef],
                                                    entriesResult: Option[Either[Throwable, Set[BootloadableEntry]]],
                                                    collectedResults: Set[BusScanner.PSoCScanResult]): Unit = {
    // Both conditions must hold: all scanners have terminated and the entry load has finished.
    // Otherwise the current state is only stored.
    if (runningScanners.isEmpty && entriesResult.isDefined) {
      entriesResult.get match {
        case Right(entries) =>
          val updates = determineNecessaryUpdates(collectedResults, entries)
          // identifiers that are neither optional nor answered by a scanner
          val missingPsocs = bussesToCheck.flatMap { bus =>
            BootloaderIdentifierAwareBusData(bus).identifiers.filter { identifier =>
              !optionalIdentifiers.contains(identifier) && !collectedResults.exists(_.identifier == identifier)
            }
          }
          triggerPreProcessingHook(updates, collectedResults, missingPsocs)
        // Without a manifest nothing can be planned, so the observer gets a fatal failure and the
        // manager stops.
        case Left(reason) =>
          progressObserver ! new FailedFatally()
          logger.error(s"Unable to read bootloadable manifest. $reason", reason)
          context.stop(self)
      }
    } else {
      context.become(scanning(runningScanners, entriesResult, collectedResults))
    }
  }

  private[this] def triggerPreProcessingHook(updates: Set[NecessaryUpdate],
                                             collectedResults: Set[BusScanner.PSoCScanResult],
                                             missingPsocs: Seq[BootloaderIdentifier] ): Unit = {
    // This is the only message handled while the hook is working. Scanners have all terminated by
    // now, so no `Terminated` is expected here.
    val waitForPreProcessing: Receive = {
      case ContinueProgramming(componentsFailedInPreProcessing) =>
        val failedBtldIds = componentsFailedInPreProcessing.map(_.bootloaderIdentifier)
        // Updates whose identifier the hook reported as failed are passed on separately so they
        // are marked failed and not programmed.
        startProgramming(updates, updates.filter(update => failedBtldIds.contains(update.identifier)), missingPsocs)
    }

    import Api.InternalComponentDescriptor

    // One descriptor per scanned unit, flagged by whether a necessary update exists for its bus
    // and slave.
    hookReceiver ! BootloaderPreProcessingHook(collectedResults.map { result =>
      InternalComponentDescriptor(
        BootloaderIdentifier(result.busId, result.slave),
        ComponentInfo(result.pSoCDescriptor.deviceId, result.pSoCDescriptor.iimVersion, result.pSoCDescriptor.siliconId, result.pSoCDescriptor.state),
        updates.exists(update => update.busId == result.busId && update.slave == result.slave),
        result.pSoCDescriptor.isInBootloaderMode)
    })
    context.become(waitForPreProcessing)
  }

  private[this] def startProgramming(updates: Set[NecessaryUpdate], preProcessingFailed: Set[NecessaryUpdate], missingPsocs: Seq[BootloaderIdentifier] ): Unit = {
    val progress = aggregatedProgressModel(updates, missingPsocs )
    // Each pre-processing failure is applied to the model with the `PreProcessingFailed` reason.
    val progressWithEarlyFailures = preProcessingFailed.foldLeft(progress)((progress, failure) =>
      progress.fail(failure.identifier, PreProcessingFailed)
    )

    sendProgressUpdate(progressWithEarlyFailures)
    // Only the `Unknown` result spawns bootloader actors. Every other result stops the manager
    // after the progress report above.
    progressWithEarlyFailures.result match {
      case Progress.Result.Success =>
        logger.info("Nothing to update.")
        context.stop(self)
      case Progress.Result.Canceled =>
        logger.info("Update has been canceled.")
        context.stop(self)
      case Progress.Result.Failure =>
        logger.warn("No updating components and at least one bootloadable could not be read.")
        context.stop(self)
      case Progress.Result.Unknown =>

        logger.info("Updates are required and all needed data is available. Starting bootloader actors ...")
        // Updates that failed pre-processing or whose bootloadable cannot be read are left out,
        // since the model already marks them as Failed. The rest are grouped so each bus gets one
        // actor with a slave-to-bootloadable map.
        val bootloaderActors: Set[ActorRef] = (updates -- preProcessingFailed)
          .filter(ud => BootloadableCache.tryBootloadable(ud.bootloadableEntry).isSuccess)
          .groupBy(_.busId).map {
          case (busId, slaveUpdates) =>
            val name = s"Bootloader_${actorNameForBusId(busId)}"
            val props = BootloaderActor.props(
              busId,
              self,
              modbusMasterActorPropsFactory(busId),
              slaveUpdates.map(ud => ud.slave -> BootloadableCache(ud.bootloadableEntry))(collection.breakOut)
            )
            val actor: ActorRef = context.actorOf(props, name)
            // Watching is what lets `updating` detect completion through `Terminated`.
            context.watch(actor)
            actor
        }(collection.breakOut)
        context.become(updating(bootloaderActors, progressWithEarlyFailures))
    }
  }

  private[this] def startAndWatchScanner(busData: BusData): ActorRef = {
    // Each scanner gets its own Modbus master, built from the factory for that bus.
    val modbusMasterActor = modbusMasterActorPropsFactory(busData.busId)
    val actor = context.actorOf(
      props = BusScanner.props(modbusMasterActor, busData, self),
      name = s"BusScanner_${actorNameForBusId(busData.busId)}"
    )
    context.watch(actor)
    actor
  }

  private[this] def retrieveBootloadableEntries(): Unit = {
    import context.dispatcher
    // `blocking` tells the dispatcher the reading may block. `pipeTo` delivers either `Entries` or
    // `Status.Failure` to this actor.
    Future(blocking(Entries(BootloadableUtils.availableBootloadables))).pipeTo(self)
  }

  private[this] def sendProgressUpdate(progress: Progress.Aggregated.Default[BootloaderIdentifier]): Unit = {
    progressObserver ! progress
  }

  private[this] object BootloadableCache {
    /**
     * Stores a `Try`, so a failed parse is memoised just like a successful one. It is created with
     * 32 as its size argument.
     */
    private[this] val cache = new MemoCache[BootloadableEntry, Try[Bootloadable]](32, { entry =>
      Try(Bootloadable(entry))
    })

    def tryBootloadable(bootloadableEntry: BootloadableEntry): Try[Bootloadable] = cache(bootloadableEntry)

    /**
     * Throws the stored exception when the entry could not be parsed; callers here first check
     * `tryBootloadable`.
     */
    def apply(bootloadableEntry: BootloadableEntry): Bootloadable = cache(bootloadableEntry).get

    def clear(): Unit = cache.clear()
  }

}

object BootloaderManager {

  /**
   * A hook receiver that does no pre-processing: it confirms at once with no failed components and
   * then stops itself.
   */
  class NoOpPreProcessingHookActor extends Actor {

    override def receive: Receive = {
      case BootloaderPreProcessingHook(_) =>
        sender() ! ContinueProgramming(Set.empty)
        context.stop(self)
    }
  }


  /**
   * Reason codes attached to failed progress items.
   */
  val PreProcessingFailed = Reason(1)
  val PSoCIsMissing = Reason(2)

  type ProgressObserver = ActorRef

  def props(bussesToCheck: Seq[BusData],
            modbusMasterActorPropsFactory: SerialPortId => Props,
            hookReceiver: ActorRef,
            progressObserver: ProgressObserver,
            optionalIdentifiers: Set[BootloaderIdentifier]
           ): Props = {
    Props(new BootloaderManager(bussesToCheck, modbusMasterActorPropsFactory, hookReceiver, progressObserver, optionalIdentifiers))
  }

  /**
   * A value class that adds the list of bootloader identifiers for every configured slave on a
   * bus.
   */
  private implicit class BootloaderIdentifierAwareBusData(private val underlying: BusData) extends AnyVal {
    def identifiers: IndexedSeq[BootloaderIdentifier] = {
      underlying.slaves.map(unit => BootloaderIdentifier(underlying.busId, unit))
    }
  }

  private case class NecessaryUpdate(busId: SerialPortId, slave: UnitAddress, bootloadableEntry: BootloadableEntry){
    /**
     * Computed once per instance and used to match hook failures and progress items.
     */
    val identifier = BootloaderIdentifier(busId, slave)
  }

  private case class Entries(entries: Set[BootloadableEntry])

  // an entry applies if it targets the scanned PSoC and is newer, or the PSoC is stuck in bootloader mode
  private[this] def needsUpdate(scanned: BusScanner.PSoCScanResult, entry: BootloadableEntry): Boolean = {
    import Ordering.Implicits._

    // For example, an entry of version 1.3 for the same PSoC id as a unit reporting 1.2 applies. A
    // 1.2 entry applies to that unit only if it reports bootloader mode.
    entry.psocId == scanned.pSoCId &&
      (entry.version > scanned.swVersion || scanned.pSoCDescriptor.isInBootloaderMode)
  }

  private def determineNecessaryUpdates(scanResults: Set[BusScanner.PSoCScanResult], entries: Set[BootloadableEntry]): Set[NecessaryUpdate] = {
    // Each scan result contributes at most one update, taken from the first entry `find` returns
    // that passes `needsUpdate`. Results with no matching entry contribute nothing.
    scanResults.flatMap {
      case scanned =>
        entries.find(needsUpdate(scanned, _)).map {
          case entry => NecessaryUpdate(scanned.busId, scanned.slave, entry)
        }
    }
  }
}
