/*
 * Coordinates a bootloader firmware update of PSoC units across serial buses. It stops running
 * units, builds their internal models, reads and backs up persistent values, lets the update
 * continue, then restores values and starts bus synchronization. The actor moves through a chain
 * of become states, each a Receive that closes over the accumulated state (pending children,
 * failed descriptors, restoring and restored buses) instead of keeping mutable fields. Child
 * actors do the work (stoppers, an InternalModelBuilder, read-once readers, a backup/restore
 * service and one restore actor per bus), and their replies trigger the next step. Progress is
 * adjusted so buses not yet restored never look finished, is forwarded to the UI observer, and the
 * actor stops itself on overall success, failure or a fatal failure.
 */
package com.valsavel.bpc.sync

import com.renvaro.controller.common.informationmodel.constants.BaseElements.DomainVersionElement
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements}
import com.renvaro.controller.common.informationmodel.constants.device.{CommonInternalElements, ComponentElements, InternalDeviceElements}
import com.renvaro.controller.common.informationmodel.internalmodel.{InternalModelBuilder, Persistency}
import com.renvaro.controller.common.informationmodel.internalmodel.events.{DeviceInfo, InternalEventMapperActor}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Browse, BrowseResponse, Destroy, DomainInfo, SessionData}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.{InternalVariableMetadata, VariableMetadata}
import com.renvaro.controller.common.serial.SerialPortId
import com.renvaro.controller.common.synchronization.Implicits._
import com.renvaro.controller.common.synchronization.InternalModbusSerialSynchronizationActorV2
import com.renvaro.controller.common.synchronization.bus.{BusReadOnceActor, BusSynchronizationActor}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.codequality.assertImpossible
import com.renvaro.controller.utils.collection.RichTraversableLike
import com.renvaro.controller.utils.performance.Maybe
import com.renvaro.controller.utils.progress.Progress
import com.renvaro.controller.utils.progress.Progress.{Aggregated, Reason, Result}
import com.valsavel.bpc.app.BpcSerialModbusSettings
import com.valsavel.bpc.informationmodel.datamigration.api
import com.valsavel.bpc.informationmodel.datamigration.api.response.{BackedUp, BackupFailed}
import com.valsavel.bpc.informationmodel.BpcInternalElements
import com.valsavel.bpc.modbus.bootloader.Api
import com.valsavel.bpc.modbus.bootloader.Api.BootloaderIdentifier
import com.valsavel.bpc.modbus.bootloader.actorNameForBusId
import com.valsavel.bpc.persistence.api.Uid
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.realm.BpcDeviceRealm.BusPathBySerialPortId
import akka.actor.{Actor, ActorRef, Props, Terminated}
import akka.pattern.ask
import akka.util.Timeout
import com.valsavel.bpc.sync.BpcInternalSerialSynchronizationActor.Skip

import scala.collection.breakOut
import scala.concurrent.duration.DurationInt
import scala.concurrent.Future
import scala.language.{implicitConversions, postfixOps}
import scala.util.{Failure, Success}

object BpcInternalBackupAndRestoreManagerActor {
  def props(informationModelRoot: ActorRef, imBackupRestoreService: ActorRef => Props, uiProgressObserver: ActorRef, internalSynch: ActorRef, expectedBussesToSync: Set[SerialPortId]) =
    Props(new BpcInternalBackupAndRestoreManagerActor(informationModelRoot, imBackupRestoreService, uiProgressObserver, internalSynch, expectedBussesToSync))

  /**
   * Matches the IIM version and the two silicon-id elements; ReadOnceFilter combines it with
   * ValueFilter so readers fetch these header values together with the persisted ones.
   */
  private[sync] val HeaderFilter: ProcessingFilter = { case (path, _) => path.endsWith(CommonInternalElements.IimVersionElement) || path.endsWith(BpcInternalElements.SiliconIdLowElement) || path.endsWith(BpcInternalElements.SiliconIdHighElement) }

  /**
   * Matches variables whose direct parent element ends with the Device element; BackupFilter uses
   * it to exclude such variables.
   */
  private[sync] val DeviceFilter: ProcessingFilter = { case (path, _) => path.init.endsWith(InternalDeviceElements.Device) }

  /**
   * Only internal variables persisted in the slave qualify, except the PSoC state element; any
   * other metadata type yields false. Restore actors receive this filter.
   */
  private[sync] val ValueFilter: ProcessingFilter = {
    case (path, internal: InternalVariableMetadata[_]) =>
      internal.persistency == Persistency.PersistentInSlave && !path.endsWith(ComponentElements.PSoCElement / FunctionSubElements.StateElement)
    case (_, _) =>
      false
  }

  private[sync] val ReadOnceFilter: ProcessingFilter = { case (path, metadata) => HeaderFilter(path, metadata) || ValueFilter(path, metadata) }

  private[sync] val BackupFilter: ProcessingFilter = { case (path, metadata) => ValueFilter(path, metadata) && !DeviceFilter(path, metadata) }

  /**
   * Extractor used in Backup.readValues to turn descriptors into DeviceInfo inside a collect
   * pattern.
   */
  private[sync] object DeviceInfoFromComponentDescriptor {
    def unapply(descriptor: Api.InternalComponentDescriptor): Maybe[DeviceInfo] =
      Maybe( toDeviceInfo(descriptor) )
  }

  /**
   * The context path is the bus root plus a numbered element for the slave address, e.g. slave 3
   * on a bus gives busRoot / numberedElement(3); the last two DeviceInfo fields are left empty.
   */
  private[sync] def toDeviceInfo(descriptor: Api.InternalComponentDescriptor): DeviceInfo = {
    val busRoot: CanonicalPath = BpcDeviceRealm.BusPathBySerialPortId(descriptor.bootloaderIdentifier.bus.value)
    val unitName: Short = descriptor.bootloaderIdentifier.slave.shortValue
    DeviceInfo(busRoot / BaseElements.numberedElement(unitName), descriptor.info.deviceId, descriptor.info.iimVersion.asVersionString, "", "")
  }

  /**
   * Handled in awaitRestoreComplete when a bus has finished restoring: the bus root, its restored
   * device infos, per-unit states (used for backup cleanup) and the units whose restore failed.
   */
  private[sync] case class RestoredBusModel(busRoot: CanonicalPath, infos: Set[DeviceInfo], states: Set[ImRestoreAndModbusWriteActor.UnitState], failed: Set[DeviceInfo])

  private type ProcessingFilter = (Path, VariableMetadata[_]) => Boolean

  final implicit private[sync] class PathWithActorNameSupport(private val path: Path) extends AnyVal {

    // Formats the path as an actor name by replacing / with __
    def toActorNameString: String = path.toString.replace("/", "__")

  }

  final implicit private[sync] class RichProgress(private val progress: Aggregated.Default[BootloaderIdentifier]) extends AnyVal {
    // successful details of the given busses are reported as still updating
    def keepIncomplete(id: Set[SerialPortId]): Aggregated.Default[BootloaderIdentifier] =
      // Example: a Success detail with overallUnits 100 on one of the given buses becomes
      // Updating(id, 99, 100), so the aggregate cannot read as complete while that bus still
      // awaits its restore.
      Aggregated.Default.withDetails(progress.details.mapMatching {
        case success: Progress.Detail.Success[BootloaderIdentifier] if id.contains(success.identifier.bus) =>
          Progress.Detail.Updating(success.identifier, success.overallUnits - 1, success.overallUnits)
      }(breakOut))
  }
}

/**
 * The sender of the bootloader pre-processing hook is later told to continue programming;
 * internalSynch receives either a sync start or a Skip for the buses this actor deals with.
 */
final class BpcInternalBackupAndRestoreManagerActor private (informationModelRoot: ActorRef, imBackupRestoreService: ActorRef => Props, uiProgressObserver: ActorRef, internalSynch: ActorRef, expectedBussesToSync: Set[SerialPortId])
  extends Actor
    with AkkaLogging {

  import BpcInternalBackupAndRestoreManagerActor._
  import context.{actorOf, become, stop, watch}

  /**
   * Created once at construction and given self, so its backup, restore and delete replies arrive
   * here; awaitResponse and awaitDeleted consume them during the restore phase.
   */
  private[this] val imMigrationService = actorOf(imBackupRestoreService(self), "IimBackupAndRestoreService")

  /**
   * Each device info is first mapped through BpcDeviceInfoMapper, and the mapped info is paired
   * with its own event-mapper props; the Modbus props are chosen by bus path.
   */
  private[this] def busSynchProps(busRoot: CanonicalPath, infos: Set[DeviceInfo]): Props =
    Props(new BusSynchronizationActor(informationModelRoot, busRoot, BpcSerialModbusSettings.modbusPropsByBusPath(busRoot), infos.map(deviceInfo => {
      val mappedDeviceInfo = BpcDeviceInfoMapper(deviceInfo)

      mappedDeviceInfo -> InternalEventMapperActor.props(informationModelRoot, mappedDeviceInfo)
    })(breakOut)))

  /**
   * The hook is accepted at start, and a fatal failure, which comes instead of the hook, is passed
   * on. Anything else arriving before the hook is unhandled.
   */
  private[this] val waitingForBootloaderPreProcessingHook: Receive = {
    // The hook's sender is kept as the manager that later receives ContinueProgramming.
    case bootloaderPreProcessingHook: Api.BootloaderPreProcessingHook =>
      stopPSoCsToProgram(sender, bootloaderPreProcessingHook.componentDescriptors)
    case fatally: Aggregated.FailedFatally =>
      uiProgressObserver forward fatally
      stop(self)
  }

  /**
   * Switching state here, before any message is processed, means the empty receive below is never
   * consulted.
   */
  override def preStart(): Unit =
    become(waitingForBootloaderPreProcessingHook)

  /**
   * An empty Map used as Receive is defined for no message.
   */
  override def receive: Receive = Map.empty

  private[this] def stopPSoCsToProgram(manager: ActorRef, descriptors: Set[Api.InternalComponentDescriptor]) {
    // Internal models are built only for units not in bootloader mode.
    val functionalFirmwares: Set[Api.InternalComponentDescriptor] = descriptors.filter { psoc => hasFunctionalFirmware(psoc)}

    // Units are stopped only when they need an update and are currently On; state values are
    // compared rather than the State objects.
    val stopperFilter = (descriptor: Api.InternalComponentDescriptor) => descriptor.requiresUpdate && descriptor.info.currentState.value == State.On.value
    // Grouping by bus gives one stopper per bus, each handling only the slaves to be updated
    // there.
    val bussesToStop: Map[SerialPortId, Set[Api.InternalComponentDescriptor]] = descriptors filter stopperFilter groupBy { descriptor => descriptor.bootloaderIdentifier.bus }

    // Waits for one UnitStates reply per stopper, keyed by the stopper's ActorRef; failures
    // accumulate across replies.
    def waitingForStoppers(remainingStoppers: Map[ActorRef, SerialPortId], failedPsocs: Set[Api.InternalComponentDescriptor]): Receive = {
      case BusUnitsStateHandler.UnitStates(stopResults) =>
        val remaining: Map[ActorRef, SerialPortId] = remainingStoppers - sender
        // Expects the sender to be one of the remaining stoppers; Map.apply throws for any other
        // sender.
        val busId: SerialPortId = remainingStoppers(sender)

        // A unit counts as not stopped when it is on the replying bus and the stopper reported a
        // state other than Off for its slave address; units with no reported state are not
        // counted.
        def busPsocsThatCouldNotBeStopped(d: Api.InternalComponentDescriptor): Boolean =
          (d.bootloaderIdentifier.bus == busId) && stopResults.exists { stopResult: BusUnitsStateHandler.UnitState => stopResult.address == d.bootloaderIdentifier.slave && stopResult.state != State.Off }

        val allFailedPsocs: Set[Api.InternalComponentDescriptor] = failedPsocs ++ descriptors.filter(busPsocsThatCouldNotBeStopped)
        if (remaining.isEmpty) {
          if (allFailedPsocs.nonEmpty) {
            logger.error("Unable to stop some PSoCs: " + allFailedPsocs.mkString("(\n", "\n", "\n)"))
          }
          // When the last stopper has answered, the internal models are built and
          // Backup.readValues runs with the created infos, the manager and every unit that failed
          // to stop.
          createInternalModelBuilders(functionalFirmwares, Backup.readValues(_, manager, descriptors, allFailedPsocs))
        } else {
          become(waitingForStoppers(remaining, allFailedPsocs))
        }
    }

    if (bussesToStop.nonEmpty) {
      logger.info("Stopping PSoCs before Backup and Update.")
      val stoppers: Map[ActorRef, SerialPortId] = bussesToStop map { case (serialPort, updateDescriptors) =>
        val stopper = actorOf(
          BusUnitsStopper.props(
            BpcSerialModbusSettings.modbusProps(BpcSerialModbusSettings.bussesBySerialPortId(serialPort)),
            updateDescriptors.map(_.bootloaderIdentifier.slave)),
          "Stopper@" + actorNameForBusId(serialPort))
        stopper -> serialPort
      }
      become(waitingForStoppers(stoppers, Set.empty))
    } else {
      // Nothing had to be stopped, so models and backups start immediately with no failures.
      createInternalModelBuilders(functionalFirmwares, Backup.readValues(_, manager, descriptors, Set.empty))
    }
  }

  /**
   * Builder input is sorted by context path string; followUp runs only after InternalModelCreated
   * arrives, with the infos the builder reports.
   */
  private[this] def createInternalModelBuilders(internalModelsToCreate: Set[Api.InternalComponentDescriptor], followUp: Seq[DeviceInfo] => Unit) {
    val awaitModelCreated: Receive = { case InternalModelBuilder.InternalModelCreated(infos) => followUp(infos) }

    actorOf(InternalModelBuilder.props(informationModelRoot, internalModelsToCreate.map(toDeviceInfo)(breakOut).sortBy(_.contextPath.toString),
                                       BpcDeviceRealm.symbolListByInternalName), "InternalModelBuilder")
    context.become(awaitModelCreated)
  }

  private[this] def hasFunctionalFirmware(psoc: Api.InternalComponentDescriptor): Boolean = !psoc.isInBootloaderMode

  /**
   * Tells the manager which units failed before the update proceeds, then waits for progress
   * reports and restores.
   */
  private[this] def continueProgramming(manager: ActorRef, descriptors: Set[Api.InternalComponentDescriptor], failed: Set[Api.InternalComponentDescriptor]): Unit = {
    // restore not only the updated PSoCs but also those that are not switched on
    val psocsToRestore = descriptors filter needsRestore
    manager ! Api.ContinueProgramming(failed)
    // Expected buses with no descriptor at all get no restore or sync started, so they are skipped
    // here right away.
    val emptyBusses: Set[SerialPortId] = expectedBussesToSync.filterNot(serialPort => descriptors.exists(_.bootloaderIdentifier.bus == serialPort))
    emptyBusses.foreach { emptyBus =>
      internalSynch ! Skip(BusPathBySerialPortId(emptyBus.value))
    }
    // The restore phase starts with nothing restoring or restored and empty progress; busesToSync
    // holds only buses with at least one unit that needs a restore, since the others were synced
    // before the update.
    become(UpdatingAndRestoring.awaitRestoreComplete(Map.empty, Map.empty, Aggregated.Default.withDetails(Seq.empty), psocsToRestore, psocsToSyncAfterUpdate(descriptors),
                                                     allBussesToRestore = psocsToRestore groupBy { descriptor => descriptor.bootloaderIdentifier.bus }, actorByUid = Map.empty, failedRestores = Set.empty))
  }

  private[this] object UpdatingAndRestoring {
    import ImRestoreAndModbusWriteActor.{BootloaderIdentifierAwarePath, UnitState}

    // starts one restore actor per bus and maps the uid of each PSoC on that bus to it
    private[this] def restoreBusses(bussesToRestore: Map[SerialPortId, Set[Api.InternalComponentDescriptor]]): Map[Uid, ActorRef] = {
      bussesToRestore.flatMap { case (port, psocs) =>
        val busRoot: CanonicalPath = BpcDeviceRealm.BusPathBySerialPortId(port.value)
        val restoreActor = actorOf(
          ImRestoreAndModbusWriteActor.props(
            informationModelRoot,
            imMigrationService,
            busRoot,
            psocs,
            BpcSerialModbusSettings.bootloaderModbusProps(BpcSerialModbusSettings.bussesByPath(busRoot)),
            ValueFilter),
          "RestoreActor@" + busRoot.toActorNameString)
        // Restore replies from the migration service are routed by uid, the hex silicon id, so
        // every PSoC on the bus maps to the same restore actor.
        psocs.map(psoc => Uid(psoc.info.siliconId.hexString) -> restoreActor)(breakOut)
      }
    }

    /**
     * Backups are deleted only for units reported On after the restore; backups of all other units
     * are kept.
     */
    private[this] def cleanupBackups(busRoot: CanonicalPath, states: Set[UnitState]) {
      states.withFilter(_.state == State.On).foreach { state =>
        imMigrationService ! api.request.Delete(state.uid)
      }
    }

    def awaitRestoreComplete(restoring: Map[SerialPortId, CanonicalPath], restored: Map[SerialPortId, CanonicalPath],
                             lastProgress: Aggregated.Default[Api.BootloaderIdentifier], psocsToRestore: Set[Api.InternalComponentDescriptor], bussesToSync: Map[SerialPortId, Set[Api.InternalComponentDescriptor]],
                             allBussesToRestore: Map[SerialPortId, Set[Api.InternalComponentDescriptor]], actorByUid: Map[Uid, ActorRef], failedRestores: Set[DeviceInfo]): Receive =
      // awaitDeleted is tried before awaitResponse, so Deleted and BackupNotAvailable are only
      // logged, not routed to a restore actor.
      awaitDeleted orElse awaitResponse(actorByUid) orElse
        awaitProgress(allBussesToRestore, restoring, restored, psocsToRestore, bussesToSync, actorByUid, failedRestores) orElse {
        case RestoredBusModel(busRoot, deviceInfos, states, failed) =>
          // The finished bus must be one of the restoring buses; .get throws otherwise.
          val (restoredPort, _) = restoring.find(_._2 == busRoot).get
          val newRestoring = restoring - restoredPort
          val newRestored = restored + (restoredPort -> busRoot)
          val newFailedRestores = failedRestores ++ failed
          // Example: with buses A and B to restore and only A restored, B's successes are shown as
          // still updating, and any unit whose context path matches a failed restore is marked
          // failed with an unknown reason.
          val adaptedProgress = lastProgress.keepIncomplete(allBussesToRestore.keySet -- newRestored.keySet).failItemsMatching(id => newFailedRestores.exists(_.contextPath.matches(id)), Reason.Unknown)
          val failedUpdates: Set[Api.BootloaderIdentifier] = adaptedProgress.details.collect { case detail if detail.result == Result.Failure => detail.identifier }(breakOut)

          cleanupBackups(busRoot, states)
          // Sync starts only for this bus, without the units whose update failed.
          startSync(busRoot, bussesToSync.mapValues(_.filterNot(psoc => failedUpdates.contains(psoc.bootloaderIdentifier))), deviceInfos)
          uiProgressObserver forward adaptedProgress
          adaptedProgress.result match {
            // Still undecided, so the state continues; the progress stored is lastProgress, and
            // the restore marks are reapplied from newFailedRestores on the next RestoredBusModel.
            case Result.Unknown => become(awaitRestoreComplete(newRestoring, newRestored, lastProgress, psocsToRestore, bussesToSync, allBussesToRestore, actorByUid, newFailedRestores))
            // A final result ends the whole process; the child actors stop with this actor.
            case Result.Failure | Result.Success => stop(self)
            case Result.Canceled => assertImpossible("Bootloader update cannot be canceled!")
          }
      }
    
    /**
     * Selects the entry whose bus path equals busRoot and prefers the restored DeviceInfo over a
     * freshly derived one when their context paths match.
     */
    private[this] def startSync(busRoot: CanonicalPath, bussesToSync: Map[SerialPortId, Set[Api.InternalComponentDescriptor]], updatedDeviceInfos: Set[DeviceInfo]): Unit = {
      startBusSynchActorsFor(bussesToSync collect { case (port, psocs) if BusPathBySerialPortId(port.value) == busRoot =>
        port -> (psocs map toDeviceInfo map { info => updatedDeviceInfos.find(_.contextPath == info.contextPath).getOrElse(info) })
      })
    }

    private[this] def awaitProgress(allBussesToRestore: Map[SerialPortId, Set[Api.InternalComponentDescriptor]], restoring: Map[SerialPortId, CanonicalPath],
                                    restored: Map[SerialPortId, CanonicalPath], psocsToRestore: Set[Api.InternalComponentDescriptor], bussesToSync: Map[SerialPortId, Set[Api.InternalComponentDescriptor]],
                                    actorByUid: Map[Uid, ActorRef], failedRestores: Set[DeviceInfo]): Receive = {

      case fatally: Aggregated.FailedFatally =>
        uiProgressObserver forward fatally
        stop(self)

      // Every progress report may start restores for buses whose update just finished, skip buses
      // that failed completely, and forward progress to the UI.
      case progress: Aggregated.Default[BootloaderIdentifier] =>
        // An empty report means no update ran, so each bus to restore is shown as successful.
        val localProgress = progressWithIncompleteFromPreviousUpdate(allBussesToRestore, progress)
        val bussesToRestore = determineBussesToRestore(allBussesToRestore, restoring, restored, progress)
          val newRestoreActors = actorByUid ++ restoreBusses(bussesToRestore)
        // Buses with at least one progress detail, none of them restoring or restored, where every
        // detail failed, get a Skip, so their sync is never started.
        determineFailedBusses(restoring, restored, progress).foreach { bus => internalSynch ! Skip(bus) }
        // Buses that have not finished restoring are shown as still updating, even if the
        // bootloader reported success.
        uiProgressObserver forward localProgress.keepIncomplete(allBussesToRestore.keySet -- restored.keySet)
        if (bussesToRestore.nonEmpty) {
            val newRestoring: Map[SerialPortId, CanonicalPath] = restoring ++ bussesToRestore.keys.map { id => id -> BpcDeviceRealm.BusPathBySerialPortId(id.value) }
            become(awaitRestoreComplete(newRestoring, restored, localProgress, psocsToRestore, bussesToSync, allBussesToRestore, newRestoreActors, failedRestores))
        } else { // keep old restoring busses
            become(awaitRestoreComplete(restoring, restored, localProgress, psocsToRestore, bussesToSync, allBussesToRestore, newRestoreActors, failedRestores))
        }
    }

    /**
     * Deletion replies for cleaned-up backups are only logged.
     */
    private[this] def awaitDeleted: Receive = {
      case api.response.Deleted(uid) => logger.debug("Backup for " + uid + " has been deleted.")
      case api.response.BackupNotAvailable(uid) =>
        logger.debug("No backup for " + uid + " has been deleted because none could be found.")
    }

    /**
     * Responses are passed to the restore actor registered for their uid; unknown uids are only
     * logged.
     */
    private[this] def awaitResponse(actorByUid: Map[Uid, ActorRef]): Receive = {
      case response: api.response.Response =>
        actorByUid get response.uid match {
          case Some(restoreActor) => restoreActor ! response
          case None => logger.debug("No RestoreSyncActor found for uid of " + response + ".")
        }
    }

    private def determineFailedBusses(restoring: Map[SerialPortId, CanonicalPath], restored: Map[SerialPortId, CanonicalPath],
                                      progress: Aggregated.Default[Api.BootloaderIdentifier]): Set[CanonicalPath] = {
      // Ignores buses that are already restoring or restored; e.g. with bus B restoring, only bus
      // A's details are grouped.
      val progressDetailsByBus = progress.details filterNot { progress => (restoring.keySet ++ restored.keySet).contains(progress.identifier.bus) } groupBy { progress => progress.identifier.bus }

      // A bus is failed only when every one of its details is Failure; one Unknown or Success
      // keeps it out.
      val failedBusses: Set[CanonicalPath] = progressDetailsByBus.collect { case (bus, progresses) if progresses forall (_.result == Result.Failure) => BpcDeviceRealm.BusPathBySerialPortId(bus.value) }(breakOut)
      failedBusses
    }

    private def determineBussesToRestore(allBussesToRestore: Map[SerialPortId, Set[Api.InternalComponentDescriptor]], restoring: Map[SerialPortId, CanonicalPath],
                                         restored: Map[SerialPortId, CanonicalPath], progress: Aggregated.Default[Api.BootloaderIdentifier]): Map[SerialPortId, Set[Api.InternalComponentDescriptor]] = {
      // An empty report means the update has not produced details yet, so every bus is restored at
      // once.
      if (progress.details.isEmpty) {
        allBussesToRestore // First round: no updates yet. Restore all busses.
      } else {
        val progressDetailsByBus = progress.details groupBy { progress => progress.identifier.bus }
        val first = progressDetailsByBus filterKeys { port => !restoring.contains(port) }

        // busses whose update is finished and that are neither restoring nor restored
        val updatedBusses = first flatMap {
          // A bus qualifies only once none of its details is still Unknown and it is neither
          // restoring nor restored; buses absent from allBussesToRestore yield nothing.
          case (port, progresses) if !restored.contains(port) && !restoring.contains(port) && progresses.forall(_.result != Result.Unknown) =>
            for (units <- allBussesToRestore.get(port)) yield {
              // Units without a detail are kept; units with a detail are kept only on Success.
              // Example: units 1 and 2 with 1 failed and 2 succeeded restore only unit 2.
              port -> units.filter(unit => progresses.find(_.identifier == unit.bootloaderIdentifier).forall(_.result == Result.Success))
            }
          case _ => None // restore in progress, restored or update not finished
        }

        updatedBusses
      }
    }
  }

  private[this] def progressWithIncompleteFromPreviousUpdate(
    allBussesToRestore: Map[SerialPortId, Set[Api.InternalComponentDescriptor]],
    progress: Aggregated.Default[BootloaderIdentifier]): Aggregated.Default[BootloaderIdentifier] =
    {
      if (progress.details.isEmpty) {
        // Example: buses A and B each yield one Success detail with 100 units, built from the
        // first descriptor on that bus.
        Aggregated.Default.withDetails((for {
          (_, descriptors)      <- allBussesToRestore
          bootloaderIdentifier  <- descriptors.headOption.map(_.bootloaderIdentifier)
        } yield Progress.Detail.Success(bootloaderIdentifier, 100L)).toSeq)
      }
      else progress // we have already some updates, so FW update already ran here: so do not complete all here!
    }

  /**
   * Reads the persistent values of units to be updated and stores them through the migration
   * service, then hands over to continueProgramming.
   */
  private[this] object Backup {
    import ImRestoreAndModbusWriteActor.BootloaderIdentifierAwarePath

    private[this] case class RequiredBackups(busRoot: CanonicalPath, infos: Set[DeviceInfo])

    def readValues(createdIims: Seq[DeviceInfo], manager: ActorRef, descriptors: Set[Api.InternalComponentDescriptor], failed: Set[Api.InternalComponentDescriptor]) {
      logger.info("PSoCs have been stopped, now starting backups.")

      // Backups are needed for units that need an update, are not in bootloader mode and did not
      // fail to stop; they are grouped into one reader per bus.
      val requiredBackups: Set[RequiredBackups] = determineRequiredBackups(descriptors.filter(psoc => needsBackup(psoc) && !failed.contains(psoc)))
      // Buses where no unit needs a restore are synced now, limited to units whose internal model
      // was actually created; a bus left with no units is skipped.
      startBusSynchActorsFor(psocsToSyncBeforeUpdate(descriptors).mapValues(_.collect({ case DeviceInfoFromComponentDescriptor(info)
        if createdIims.exists(_.contextPath == info.contextPath) => info })))

      if (requiredBackups.isEmpty) {
        logger.info("No Backups were required, continuing with update.")
        continueProgramming(manager, descriptors, failed)
      } else {
        // Each reader is watched, and termination, not a reply, marks it done.
        val pendingReaders: Map[ActorRef, RequiredBackups] = requiredBackups.map { requiredBackup => createAndStartReader(requiredBackup) -> requiredBackup }(breakOut)
        logger.info("Backups started: " + pendingReaders.keys.mkString("(\n","\n","\n)") + "}")
        become(awaitReaderTermination(pendingReaders, Set.empty, Set.empty))
      }

      def awaitReaderTermination(pendingReaders: Map[ActorRef, RequiredBackups], pendingBackups: Set[CanonicalPath], failedReads: Set[Api.InternalComponentDescriptor]): Receive = {
        // A failed read adds the matching descriptor to failedReads; waiting continues until every
        // reader has terminated.
        case BusReadOnceActor.FailedToRead(path, _) => become(awaitReaderTermination(pendingReaders, pendingBackups, failedReads ++ descriptors.find(desc => path.toUnitPath.matches(desc.bootloaderIdentifier))))
        case Terminated(deceased) =>
          val remainingReaders: Map[ActorRef, RequiredBackups] = pendingReaders - deceased
          pendingReaders.get(deceased) match {
            case Some(backups) =>
              logger.info("Read values via Modbus from " + backups.busRoot + ", now creating backup file from information model.")
              // Every unit of the finished reader's bus is queued for backup, including units
              // whose read failed.
              val newPending: Set[CanonicalPath] = pendingBackups ++ backups.infos.map(_.contextPath.canonicalized)
              if (remainingReaders.isEmpty) {
                // Read failures and earlier stop failures are combined and passed on as the failed
                // set.
                backupValues(newPending, manager, descriptors, failedReads ++ failed)
              } else {
                become(awaitReaderTermination(remainingReaders, newPending, failedReads))
              }
            case None =>
              logger.warn("Unexpected actor death: " + deceased)
          }
      }
    }

    /**
     * Requests one backup per unit path, then waits until each request has an answer.
     */
    private[this] def backupValues(backupPaths: Set[CanonicalPath], manager: ActorRef, descriptors: Set[Api.InternalComponentDescriptor], failed: Set[Api.InternalComponentDescriptor]) {
      assert(backupPaths.nonEmpty, "This code MUST NOT ne reached, if no updates are required, wich is handled in 'readValues'.")
      if (backupPaths.nonEmpty) {
        backupPaths.foreach { pathToBackup => imMigrationService ! api.request.Backup(pathToBackup) }
        become(awaitBackups(backupPaths, failed))
      }

      def awaitBackups(pendingBackups: Set[CanonicalPath], failedBackups: Set[Api.InternalComponentDescriptor]): Receive = {
        def continueWaitingOrUpdate(pendingBackups: Set[CanonicalPath], unitPath: CanonicalPath, failedBackups: Set[Api.InternalComponentDescriptor]): Unit = {
          if (pendingBackups.isEmpty) {
            continueProgramming(manager, descriptors, failedBackups)
          } else {
            become(awaitBackups(pendingBackups, failedBackups))
          }
        }

        {
          case BackupFailed(unitPath, uid, reason) =>
            logger.error(s"Unable to backup $uid at $unitPath due to: $reason.")
            // The failed unit is found by comparing its canonical bus/slave path; the pending path
            // is removed either way, so a failure does not block the update.
            continueWaitingOrUpdate(pendingBackups - unitPath, unitPath, failedBackups ++ descriptorForPath(descriptors, unitPath))
          case BackedUp(unitPath, _) =>
            logger.info(s"Successfully backed up $unitPath")
            continueWaitingOrUpdate(pendingBackups - unitPath, unitPath, failedBackups)
        }
      }
    }

    /**
     * Reads header and value variables once over the bootloader Modbus settings of the bus;
     * failFast is disabled so one failing unit does not end the read.
     */
    private[this] def createAndStartReader(requiredBackup: RequiredBackups): ActorRef = {
      val actor = actorOf(
        BusReadOnceActor.props(informationModelRoot, requiredBackup.busRoot, requiredBackup.infos, BpcSerialModbusSettings.bootloaderModbusProps(BpcSerialModbusSettings.bussesByPath(requiredBackup.busRoot)), ReadOnceFilter, failFast = false),
        "ReadOnceActor@" + requiredBackup.busRoot.toActorNameString)
      // Watching is required because awaitReaderTermination waits for Terminated.
      watch(actor)
      actor
    }

    private[this] def determineRequiredBackups(updateInfos: Set[Api.InternalComponentDescriptor]): Set[RequiredBackups] =
      updateInfos.groupBy(_.bootloaderIdentifier.bus).map {
        case (bus, infos) =>
          val busRoot: CanonicalPath = BpcDeviceRealm.BusPathBySerialPortId(bus.value)
          RequiredBackups(busRoot, infos.map(toDeviceInfo))
      }(breakOut)

    private[this] def needsBackup(psoc: Api.InternalComponentDescriptor): Boolean = psoc.requiresUpdate && !psoc.isInBootloaderMode

    /**
     * Rebuilds each descriptor's canonical bus/slave path and compares it with the path from the
     * backup reply.
     */
    private[this] def descriptorForPath(descriptors: Set[Api.InternalComponentDescriptor], path: CanonicalPath): Option[Api.InternalComponentDescriptor] =
      descriptors.find { descriptor =>
        val descriptorPath: CanonicalPath = (BpcDeviceRealm.BusPathBySerialPortId(descriptor.bootloaderIdentifier.bus.value) / BaseElements.numberedElement(descriptor.bootloaderIdentifier.slave.shortValue)).canonicalized
        descriptorPath == path
      }
  }

  /**
   * The two predicates are opposite, so every bus is synced either before or after the update,
   * never both.
   */
  private[this] def psocsToSyncBeforeUpdate(psocs: Set[Api.InternalComponentDescriptor]): Map[SerialPortId, Set[Api.InternalComponentDescriptor]] = {
    psocsToSyncByPredicate(psocs, candidates => !containsObsoleteFirmwareOrDisabled(candidates))
  }

  private[this] def psocsToSyncAfterUpdate(psocs: Set[Api.InternalComponentDescriptor]): Map[SerialPortId, Set[Api.InternalComponentDescriptor]] = {
    psocsToSyncByPredicate(psocs, containsObsoleteFirmwareOrDisabled)
  }

  private[this] def psocsToSyncByPredicate(psocs: Set[Api.InternalComponentDescriptor],
                                           predicate: Set[Api.InternalComponentDescriptor] => Boolean): Map[SerialPortId, Set[Api.InternalComponentDescriptor]] = {
    psocs
      .groupBy(_.bootloaderIdentifier.bus)
      .filter { case (_, busPsocs) => predicate(busPsocs) }
  }

  private def containsObsoleteFirmwareOrDisabled(candidates: Set[Api.InternalComponentDescriptor]): Boolean =
    candidates exists needsRestore

  /**
   * A unit needs a restore when it is to be updated or is not currently On.
   */
  private def needsRestore(psocDescriptor: Api.InternalComponentDescriptor): Boolean =
    (psocDescriptor.requiresUpdate || psocDescriptor.info.currentState.value != State.On.value)

  /**
   * Buses with no infos left are skipped instead of synced.
   */
  private[this] def startBusSynchActorsFor(updateInfos: Map[SerialPortId, Set[DeviceInfo]]) {
    updateInfos.foreach { case (port, infos) =>
      val busRoot = BpcDeviceRealm.BusPathBySerialPortId(port.value)
      if (infos.nonEmpty) {
        tearDownFailedAndStartSync(busRoot, infos)
      } else {
        internalSynch ! Skip(busRoot)
      }
    }
  }

  /**
   * Stale IIMs are destroyed first so the sync starts only with the models of the given units.
   */
  private[this] def tearDownFailedAndStartSync(busRoot: CanonicalPath, infosOfUpdatedPsocs: Set[DeviceInfo]): Unit = {
    // destroy the IIMs of all PSoCs on the bus that are not among the updated ones, then start the sync
    import actorSystem.dispatcher

    // Both the browse and each destroy are asks that fail if no reply arrives within 5 seconds.
    implicit val timeout: Timeout = 5 seconds
    val psocIimsOnBusFuture = informationModelRoot ? AddressedV2(busRoot, SessionData.defaultSystem, Browse)

    // A reply other than BrowseResponse gives a MatchError, which fails this future and leads to
    // the Skip branch.
    val destructionInfos: Future[Seq[Any]] = psocIimsOnBusFuture.flatMap {
      case BrowseResponse(_, DomainInfo(_, children, _)) =>
        // all children that do not belong to an updated PSoC are removed
        val morituri: Seq[CanonicalPath] = children collect {
          // The domain version element is kept; every other child whose path belongs to none of
          // the given units is destroyed.
          case childElement if childElement != DomainVersionElement && !infosOfUpdatedPsocs.exists(_.contextPath == busRoot / childElement) => busRoot / childElement
        }
        if (morituri.nonEmpty) {
          Future.traverse(morituri) { moriturus =>
            informationModelRoot ? AddressedV2(moriturus, SessionData.defaultSystem, Destroy)
          }
        } else {
          Future.successful(Seq.empty)
        }
    }
    // This callback runs on the dispatcher, outside this actor's message handling, so it only logs
    // and sends messages.
    destructionInfos onComplete {
      case Success(destroyed) =>
        if (destroyed.nonEmpty) {
          logger.warn("IIM's of psocs that could not be not updated were removed from the informationmodel: " + destroyed)
        } else {
          logger.debug("No IIM's needed to be removed.")
        }

        InternalModbusSerialSynchronizationActorV2.startSync(internalSynch, busRoot, busSynchProps(busRoot, infosOfUpdatedPsocs), infosOfUpdatedPsocs)
      case Failure(exception) =>
        logger.error("Unable to tear down IIM's of all psocs for which teh update failed: " + exception, exception)
        // Any failed ask or destroy skips the bus instead of starting its sync.
        internalSynch ! Skip(busRoot)
    }
  }
}
