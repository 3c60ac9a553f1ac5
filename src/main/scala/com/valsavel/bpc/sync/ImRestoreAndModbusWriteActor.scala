/*
 * Restores the PSoC units of one bus in a fixed sequence of stages. It destroys their
 * information-model nodes, rescans the bus, rebuilds internal models, reads headers, requests IM
 * restores, clears EEPROMs, writes values over modbus and starts units. Each stage messages or
 * spawns a helper, swaps behaviour with become, and calls the next stage once every reply has
 * arrived or the watched child has terminated. Unit paths that failed are carried forward and left
 * out of later stages. The outcome is sent to the parent as RestoredBusModel, and then the actor
 * stops itself.
 */
package com.valsavel.bpc.sync

import akka.actor._
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.constants.BaseElements.DeviceElement
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements.PSoCElement
import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelBuilder
import com.renvaro.controller.common.informationmodel.internalmodel.InternalModelBuilder.InternalModelCreated
import com.renvaro.controller.common.informationmodel.internalmodel.events.DeviceInfo
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path, PathElement}
import com.renvaro.controller.common.informationmodel.symbollists.State
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata
import com.renvaro.controller.common.synchronization.Implicits._
import com.renvaro.controller.common.synchronization.bus.{BusReadOnceActor, BusWriteOnceActor}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.valsavel.bpc.app.BpcSerialModbusSettings
import com.valsavel.bpc.informationmodel.datamigration.api.request.Restore
import com.valsavel.bpc.informationmodel.datamigration.api.response._
import com.valsavel.bpc.modbus.bootloader.Api.InternalComponentDescriptor
import com.valsavel.bpc.modbus.bootloader.BusScanner
import com.valsavel.bpc.persistence.api.Uid
import com.valsavel.bpc.realm.BpcDeviceRealm
import com.valsavel.bpc.sync.BpcInternalBackupAndRestoreManagerActor.RestoredBusModel
import com.valsavel.bpc.sync.ImRestoreAndModbusWriteActor.BootloaderIdentifierAwarePath

object ImRestoreAndModbusWriteActor {

  /**
   * The filter is applied only in the modbus write stage, where it is OR-ed with a check for paths
   * ending in "Cmd".
   */
  def props(informationModelRoot: ActorRef, imMigrationService: ActorRef, busRoot: CanonicalPath, psocs: Set[InternalComponentDescriptor], modbusProps: Props, filter: (Path, VariableMetadata[_]) => Boolean): Props = {
    Props(new ImRestoreAndModbusWriteActor(informationModelRoot, imMigrationService, busRoot, psocs, modbusProps, filter))
  }

  /**
   * Started-unit entry reported to the parent: its canonical path, the Uid built from its silicon
   * id, and the state the unit reported.
   */
  case class UnitState(path: CanonicalPath, uid: Uid, state: State.Symbol)

  /**
   * Value-class wrapper that gives a Path the matches test used in restore to pair scanned PSoCs
   * with device infos.
   */
  implicit class BootloaderIdentifierAwarePath(private val path: Path) extends AnyVal {
    def matches(identifier: com.valsavel.bpc.modbus.bootloader.Api.BootloaderIdentifier): Boolean = {
      val pathIsOfThisBootloader: Boolean = {
        val unitPath = path.toUnitPath
        val unit = unitPath.last.toString

        // True only if the path lies under the bus path for the identifier's serial port and the
        // unit path's last element is all digits equal to the slave number. For example, unit "12"
        // with slave 12 matches, while an empty or non-numeric element never does.
        path.startsWith(BpcDeviceRealm.BusPathBySerialPortId(identifier.bus.value)) &&
          unit.nonEmpty && unit.forall(_.isDigit) && identifier.slave.shortValue == unit.toShort
      }

      pathIsOfThisBootloader
    }
  }

}

/**
 * Destroys the IIMs of the obsolete PSoCs, rescans the bus and rebuilds their internal models,
 * restores them from the IM backups, clears the EEPROMs, writes the values to modbus and starts the units.
 */
class ImRestoreAndModbusWriteActor(informationModelRoot: ActorRef, imMigrationService: ActorRef, busRoot: CanonicalPath, obsoletePsocs: Set[InternalComponentDescriptor], modbusProps: Props, filter: (Path, VariableMetadata[_]) => Boolean) extends Actor with AkkaLogging {

  import context._

  /**
   * The chain starts here, so become replaces the behaviour before any message is handled.
   */
  override def preStart(): Unit = destroyObsoleteIims()

  /**
   * Map.empty is a partial function defined for no message; it is never the active behaviour
   * because preStart swaps it out.
   */
  override def receive: Receive = Map.empty

  private[this] def destroyObsoleteIims(): Unit = {
    // Each reply type removes destroyed devices from the pending set, and the scan starts only
    // once that set is empty.
    def awaitDestroyed(pendingDestruction:Set[DeviceInfo]):Receive = {
      def restoreOrWait(newPending: Set[DeviceInfo]) = if(newPending.nonEmpty) become(awaitDestroyed(newPending)) else updatePsocDescriptors()
      locally {
        case DestroySuccess(domPath, oldDom, newDom) =>
          // Destroyed children are those in the old tree but not the new one, e.g. old {1,2,3} and
          // new {1,3} give domPath/2.
          val destroyedSlaves = (oldDom.children diff newDom.children) map ((child:PathElement) => domPath/child)
          restoreOrWait(pendingDestruction.filterNot(device => destroyedSlaves contains device.contextPath))

        // An immutable child or a missing path is treated as finished, so neither can block the
        // stage.
        case ChildrenImmutable(path, child) => restoreOrWait(pendingDestruction.filterNot(_.contextPath == path/child))

        case PathNotFound(path, _, Destroy) => restoreOrWait(pendingDestruction.filterNot(_.contextPath == path))
      }
    }

    val deviceInfos = obsoletePsocs map BpcInternalBackupAndRestoreManagerActor.toDeviceInfo
    // One Destroy goes out per obsolete PSoC, and each is tracked by its context path.
    deviceInfos foreach { info => informationModelRoot ! AddressedV2(info.contextPath, SessionData.defaultSystem, Destroy) }
    become(awaitDestroyed(deviceInfos))
  }

  private[this] def updatePsocDescriptors(): Unit = {
    def waitingForScanResults(scanResults: Set[BusScanner.PSoCScanResult]): Receive = {
      case r:BusScanner.PSoCScanResult => become(waitingForScanResults(scanResults + r))
      // The scanner's termination marks the end of the results, which is why it is watched before
      // the behaviour switches.
      case _:Terminated =>
        val psocs = scanResults  map {
          ps =>
            InternalComponentDescriptor(
              com.valsavel.bpc.modbus.bootloader.Api.BootloaderIdentifier(ps.busId, ps.slave),
              com.valsavel.bpc.modbus.bootloader.Api.ComponentInfo(ps.pSoCDescriptor.deviceId, ps.pSoCDescriptor.iimVersion, ps.pSoCDescriptor.siliconId, ps.pSoCDescriptor.state),
              requiresUpdate = false,
              ps.pSoCDescriptor.isInBootloaderMode)
        } filter {
          // A scanned PSoC is kept only if it is out of bootloader mode and its silicon id belongs
          // to an obsolete PSoC. This pairs the old units with what now answers on the bus.
          psoc => !psoc.isInBootloaderMode && (obsoletePsocs exists (_.info.siliconId == psoc.info.siliconId))
        }
        createInternalModelBuilders(psocs, psocs map BpcInternalBackupAndRestoreManagerActor.toDeviceInfo)
    }

    // The child is named "BusScanner", so only one scan can be running at a time in this actor.
    val scanner = actorOf(BusScanner.props(modbusProps, BpcSerialModbusSettings.bussesByPath(busRoot), self), "BusScanner")
    watch(scanner)
    become(waitingForScanResults(Set.empty))
  }

  private[this] def createInternalModelBuilders(psocs: Set[InternalComponentDescriptor], deviceInfos: Set[DeviceInfo]): Unit = {
    def awaitModelCreated: Receive = {
      // The device infos from the reply shadow the ones that were passed in, and only the reply's
      // set is used from here on.
      case InternalModelCreated(deviceInfos) => readHeader(psocs, deviceInfos.toSet)
    }

    // Device infos are sorted by their path string before they are handed over, which gives the
    // builder a deterministic order.
    actorOf(InternalModelBuilder.props(informationModelRoot, deviceInfos.to[scala.collection.immutable.Seq].sortBy(_.contextPath.toString), BpcDeviceRealm.symbolListByInternalName), "InternalModelBuilder")
    become(awaitModelCreated)
  }

  private[this] def readHeader(psocs: Set[InternalComponentDescriptor], deviceInfos: Set[DeviceInfo]): Unit = {
    val awaitReaderDeath: Receive = {
      case _: BusReadOnceActor.FailedToRead => // read failures are ignored, the restore goes on once the reader stops
      // Termination of the reader is the only signal that moves the flow to restore.
      case _: Terminated => restore(psocs, deviceInfos)
    }

    // Reads only variables whose parent element is the device or PSoC element, i.e. the header
    // values.
    val reader = actorOf(BusReadOnceActor.props(informationModelRoot, busRoot, deviceInfos, modbusProps, (path, _) => path.init.endsWith(DeviceElement) || path.init.endsWith(PSoCElement), failFast = false), "HeaderReader")
    watch(reader)
    become(awaitReaderDeath)
  }

  private[this] def restore(psocs: Set[InternalComponentDescriptor], deviceInfos: Set[DeviceInfo]): Unit = {
    // pending maps each awaited Uid to its unit path, and the stage ends when it is empty. Start,
    // clear and failure sets grow with each reply.
    def awaitRestored(pending: Map[Uid, Path], needToStart:Map[Path, Uid], needToClear:Map[Path, Uid], failedRestores: Set[Path]): Receive = {
      def clearEepromOrContinue(pending: Map[Uid, Path], needToStart: Map[Path, Uid], needToClear: Map[Path, Uid], path: CanonicalPath, uid: Uid, failedUnitPaths: Set[Path]): Unit = {
        val newPending = pending - uid

        if (newPending.nonEmpty) become(awaitRestored(newPending, needToStart, needToClear,  failedUnitPaths))
        else clearEeprom(needToClear, needToStart, deviceInfos, failedUnitPaths)
      }

      {
        // A successful restore marks the unit both for EEPROM clearing and for starting.
        case Restored(path, uid) => clearEepromOrContinue(pending, needToStart + (path -> uid), needToClear + (path -> uid), path, uid, failedRestores)

        case RestoreFailed(path, uid, reason) =>
          logger.error(s"Unable to restore $uid @ $busRoot due to $reason")
          clearEepromOrContinue(pending, needToStart, needToClear, path, uid, failedRestores + path)

        // With no IIM version change there is nothing to clear, so the unit is only queued for
        // start.
        case NoIimVersionChange(path, uid) => clearEepromOrContinue(pending, needToStart + (path -> uid), needToClear, path, uid, failedRestores)

        case BackupNotAvailable(uid) =>
          // The reply carries only the Uid, so the path is taken from pending; an unknown Uid
          // would make this lookup throw.
          val path = pending(uid).canonicalized
          clearEepromOrContinue(pending, needToStart + (path -> uid), needToClear + (path -> uid), path, uid, failedRestores)
      }
    }

    val paths = deviceInfos map (_.contextPath.canonicalized)
    // Pairs each PSoC with the device info whose path matches its bootloader identifier; PSoCs
    // without such a match drop out.
    val uids: Map[Uid, Path] = psocs.flatMap {
      psoc =>
        deviceInfos find (_.contextPath matches psoc.bootloaderIdentifier) map (info => Uid(psoc.info.siliconId.hexString) -> info.contextPath)
    }(scala.collection.breakOut)

    // Fails the actor if any device info was left unpaired or if two PSoCs collapsed into one Uid
    // key.
    assert(uids.size == deviceInfos.size, s"There MUST be a device info for every PSoC descriptor. But got\npsocs: $uids :: $psocs <-> $deviceInfos")

    paths foreach { unitPath =>
      imMigrationService ! Restore(unitPath)
    }

    // Units already in state Off are preselected for start unless their silicon id already occurs
    // in the restore map.
    val toStart: Map[Path, Uid] = (for (
      psoc <- psocs;
      if psoc.info.currentState.value == State.Off.value && // we're going to start all units with state OFF
        !uids.exists(_._1.fileName == psoc.info.siliconId.hexString))
    yield
      BpcInternalBackupAndRestoreManagerActor.toDeviceInfo(psoc).contextPath -> Uid(psoc.info.siliconId.hexString))(scala.collection.breakOut)

    // Units in state Error are preselected for EEPROM clearing.
    val toClear: Map[Path, Uid] = (for (
      psoc <- psocs;
      if psoc.info.currentState.value == State.Error.value
    ) yield {
      BpcInternalBackupAndRestoreManagerActor.toDeviceInfo(psoc).contextPath -> Uid(psoc.info.siliconId.hexString)
    })(scala.collection.breakOut)

    become(awaitRestored(uids, toStart, toClear, Set.empty))
  }

  private[this] def clearEeprom(needToSync: Map[Path, Uid], needToStart: Map[Path, Uid], deviceInfos: Set[DeviceInfo], failedUnitPaths: Set[Path]): Unit = {
    def waitForClearerDeath(failedClears: Set[Path]): Receive = {
      case BusUnitsStateHandler.UnitStates(states) =>
        // A unit counts as failed when the clearer reports it at its address in any state other
        // than Off. Each report replaces the earlier failure set instead of adding to it.
        val failed: Set[Path] = needToSync.collect { case (path, _) if states.exists(s => s.address == path.toUnitAddress && s.state != State.Off) => path }(scala.collection.breakOut)

        if (failed.nonEmpty) {
          logger.error(s"Unable to clear EEPROM of $failed")
        }

        become(waitForClearerDeath(failed))

      // Clear failures join earlier failures, and only units that still succeed are written to
      // modbus.
      case _: Terminated => val newFailures = failedUnitPaths ++ failedClears
        writeToModbus(deviceInfos, needToSync -- newFailures, needToStart, newFailures)
    }

    if(needToSync.nonEmpty) {
      val clearer = actorOf(BusUnitsEepromClearer.props(modbusProps, needToSync.keySet.map(path => path.toUnitAddress)), "ClearEeprom")
      watch(clearer)
      become(waitForClearerDeath(Set.empty))
    } else {
      // With nothing to clear, the modbus write stage is skipped as well.
      logger.warn("No PSoCs need to be cleared, skipping the clearEEPROM step and continuing with startUnits.")
      startUnits(needToStart -- failedUnitPaths, deviceInfos, failedUnitPaths)
    }
  }

  private[this] def writeToModbus(deviceInfos: Set[DeviceInfo], needToSync: Map[Path, Uid], needToStart: Map[Path, Uid], failedUnitPaths: Set[Path]): Unit = {
    // Each failed write is recorded at unit level, so one bad variable excludes the whole unit
    // from starting.
    def waitForWriterDeath(failedModbusWrites: Set[Path]): Receive = {
      case BusWriteOnceActor.FailedToWrite(path, _) =>
        become(waitForWriterDeath(failedModbusWrites + path.toUnitPath))

      case _: Terminated =>
        if (failedModbusWrites.nonEmpty) {
          logger.error("Failed to write values for units: " + failedModbusWrites)
        }
        val newFailedUnitPaths = failedUnitPaths ++ failedModbusWrites
        startUnits(needToStart -- newFailedUnitPaths, deviceInfos, newFailedUnitPaths)
    }

    if (needToSync.nonEmpty) {
      // Writes only to the devices being synced, takes command variables and anything accepted by
      // the given filter, and keeps going after individual failures.
      val writer = actorOf(BusWriteOnceActor.props(informationModelRoot, busRoot, deviceInfos.filter(info => needToSync.contains(info.contextPath)), modbusProps, (path: Path, v: VariableMetadata[_]) => path.toString().endsWith("Cmd") || filter(path, v), failFast = false), "WriteOnceActor")
      watch(writer)
      become(waitForWriterDeath(Set.empty))
    } else {
      startUnits(needToStart -- failedUnitPaths, deviceInfos, failedUnitPaths)
    }
  }

  private[this] def startUnits(needToStart:Map[Path, Uid], deviceInfos: Set[DeviceInfo], failedUnitPaths: Set[Path]): Unit = {
    // Devices whose path has failed are split off so that the parent gets them separately.
    val (failedInfos, successInfos) = deviceInfos.partition(info => failedUnitPaths.contains(info.contextPath))

    val waitForStates: Receive =  {
      case BusUnitsStateHandler.UnitStates(states) =>
        parent ! RestoredBusModel(
          busRoot,
          successInfos,
          states flatMap {
            modbusState =>
              // The bus path is rebuilt from the numbered unit address so it can be looked up in
              // needToStart, e.g. address 3 becomes busRoot/3 in canonical form.
              val path = (busRoot / BaseElements.numberedElement(modbusState.address.shortValue)).canonicalized

              // States are reported only for units that were meant to be started; all other
              // addresses are dropped.
              needToStart.get(path).map (uid => ImRestoreAndModbusWriteActor.UnitState(path, uid, modbusState.state))
          },
          failedInfos
        )
        stop(self)
    }

    if (needToStart.nonEmpty) {
      // The starter is given the addresses of all successful devices, not only those in
      // needToStart. It is not watched, so only its UnitStates reply ends the actor.
      actorOf(BusUnitsStarter.props(modbusProps, successInfos map (info => info.contextPath.toUnitAddress)), "Starter")
      become(waitForStates)
    } else {
      // Nothing to start: the result goes out with an empty state set.
      parent ! RestoredBusModel(busRoot, successInfos, Set.empty, failedInfos)
      stop(self)
    }
  }
}
