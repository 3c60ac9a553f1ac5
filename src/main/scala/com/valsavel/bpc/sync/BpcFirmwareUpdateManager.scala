/*
 * Sequences bootloader firmware updates across the serial buses: the DM bus is updated first, then
 * all remaining buses together. Before each phase an internal backup and restore manager is
 * started and handed to that phase's bootloader manager. In the DM phase this actor itself
 * receives the aggregated progress. Depending on that progress, the second phase starts at once,
 * or 15 seconds later when the DM reported update details. Afterwards the actor only waits for
 * InternalSyncInitialized, forwards it to the information model root and then handles nothing
 * more.
 */
package com.valsavel.bpc.sync

import java.io.File

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor
import com.renvaro.controller.common.informationmodel.messages.VariableInfo
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.serial.SerialPortId
import com.renvaro.controller.modbus.serial.SerialPortOpener
import com.renvaro.controller.modbus.serial.rtu.ModbusSerialMasterActor
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.progress.Progress
import com.valsavel.bpc.app.BpcSerialModbusSettings
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.informationmodel.datamigration.BackupAndRestoreServiceActor
import com.valsavel.bpc.modbus.bootloader.Api.BootloaderIdentifier
import com.valsavel.bpc.modbus.bootloader.serializing.BootloaderProtocolSerializingExtension
import com.valsavel.bpc.modbus.bootloader.BootloaderManager
import com.valsavel.bpc.model.{BpcSymbolListRegistryComponent, BpcValueTypeRegistryComponent}
import com.valsavel.bpc.persistence.IimMigrationPersistenceService
import com.valsavel.bpc.realm.BpcDeviceRealm.{BusPath, SerialPort}
import BpcInternalBackupAndRestoreManagerActor.BackupFilter
import com.valsavel.bpc.sync.BpcFirmwareUpdateManager.ComponentsReady

import scala.collection.immutable
import scala.concurrent.duration._

/**
  * Runs the firmware update of the DM bus first and, once its progress is known,
  * the firmware update of all other bus components, each accompanied by an
  * internal backup and restore manager.
  */
private[bpc] final class BpcFirmwareUpdateManager private (informationModelRoot: ActorRef,
                                            internalSynchManagerProps: Props,
                                            valueTypeRegistry: BpcValueTypeRegistryComponent#BpcValueTypeRegistry,
                                            symbolListRegistry:BpcSymbolListRegistryComponent#BpcSymbollistRegistry,
                                            applicationConfig: BpcApplicationConfig
                                           ) extends Actor with AkkaLogging {

  import context.dispatcher
  import SystemInitializationActor._

  /**
   * Backup location shared by every backup and restore service built below: the default
   * persistence prefix under the configured system persistence path.
   */
  private[this] val backupPath =  new File(applicationConfig.storage.systemPersistencePath, IimMigrationPersistenceService.DefaultPersistencePrefix)

  /**
   * Created once at construction and handed to both backup and restore managers, so both phases
   * share the same internal sync actor.
   */
  private[this] val internalSynchActor = context.actorOf(internalSynchManagerProps)

  /**
   * Factory from a client actor to backup and restore service props; each variable is filtered by
   * its path and metadata only and persisted by the migration persistence service under
   * backupPath.
   */
  private[this] val backupAndRestoreService = (client: ActorRef) =>
    BackupAndRestoreServiceActor.props(
      client,
      informationModelRoot,
      (path:Path, varInfo:VariableInfo[_])=>BackupFilter(path,varInfo.metadata),
      IimMigrationPersistenceService.props(
        valueTypeRegistry,
        symbolListRegistry,
        backupPath
      ),
      Map.empty)

  /**
   * Started on the actor system rather than as a child, so the name prefix ("DM" or "AllNonDm")
   * must differ between phases to keep the top-level names unique.
   */
  private[this] def startInternalBackupAndRestoreManager(name:String, progressObserver: ActorRef, expectedBussesToSync: Set[SerialPortId]) = {
    context.system.actorOf(
      BpcInternalBackupAndRestoreManagerActor.props(informationModelRoot, backupAndRestoreService, progressObserver, internalSynchActor, expectedBussesToSync),
      name + "@BpcInternalBackupAndRestoreManagerActor"
    )
  }

  /**
   * Receives the second phase's progress in place of this actor.
   */
  private[this] val uiProgressObserver = actorSystem.actorOf(ComponentUpdateObserver.props(informationModelRoot))

  /**
   * Collects a bootloader identifier for every slave on the left and right bay buses; the set goes
   * to the second-phase bootloader manager as its last argument.
   */
  private[this] val optionalPsocs = Seq(SerialPortId(SerialPort.LeftBAY), SerialPortId(SerialPort.RightBAY)).flatMap{bay =>
    BpcSerialModbusSettings.bussesBySerialPortId(bay).slaves.map(psoc => BootloaderIdentifier(bay, psoc))
  }.toSet

  /**
   * Props for a Modbus serial master on the given port, using the bootloader serializing extension
   * and that port's settings; passed to both bootloader managers.
   */
  private[this] def modbusMasterActorProps(serialPortId: SerialPortId) = ModbusSerialMasterActor.props(
    BootloaderProtocolSerializingExtension,
    BpcSerialModbusSettings.settings(serialPortId),
    SerialPortOpener.Default
  )

  /**
   * The DM backup manager reports progress to self, which awaitDmProgress then matches; the DM
   * bootloader manager gets only the DM bus and an empty identifier set.
   */
  override def preStart(): Unit = {
    val managerActor = startInternalBackupAndRestoreManager("DM", self, Set(SerialPortId(SerialPort.DM)))

    context.actorOf(
      BootloaderManager.props(
        immutable.Seq(BpcSerialModbusSettings.bussesByPath(BusPath.DM)),
        modbusMasterActorProps,
        managerActor, managerActor, Set.empty
      ),
      "BootloaderManagerForDM"
    )

    // Replaces the empty initial behaviour so the DM progress messages are handled.
    context.become(awaitDmProgress)
  }

  /**
   * An empty map used as a partial function matches nothing; the actor returns to it after the
   * final unbecome.
   */
  override def receive: Receive = Map.empty

  private[this] val awaitDmProgress: Receive = {
    // A fatal DM failure does not block the other buses; their update starts immediately.
    case _: Progress.Aggregated.FailedFatally =>
      startBootloaderManagerForOtherComponents()
    // Example: a known result with empty details starts the other components now; non-empty
    // details delay them by 15 seconds.
    case Progress.Aggregated.Default(result, _, _, details) if result != Progress.Result.Unknown =>
      // no details means the DM did not need an update
      val dmAlreadyUpToDate = details.isEmpty
      if (dmAlreadyUpToDate) startBootloaderManagerForOtherComponents()
      else scheduleComponentUpdates()
    case _: Progress.Aggregated.Default[_] =>
      // result still unknown, keep waiting
  }

  private[this] def scheduleComponentUpdates(): Unit = {
    // The self-sent ComponentsReady arrives 15 seconds later and is matched by
    // awaitComponentsReady.
    context.system.scheduler.scheduleOnce(15.seconds, self, ComponentsReady)
    context.become(awaitComponentsReady)
  }

  private[this] def startBootloaderManagerForOtherComponents(): Unit = {
    // Expected buses are every configured serial port except DM.
    val backupAndRestoreManagerActor = startInternalBackupAndRestoreManager("AllNonDm", uiProgressObserver, BpcSerialModbusSettings.bussesBySerialPortId.keySet - SerialPortId(SerialPort.DM))

    context.actorOf(
      BootloaderManager.props(
        (BpcSerialModbusSettings.bussesByPath - BusPath.DM).values.toIndexedSeq,
        modbusMasterActorProps,
        backupAndRestoreManagerActor, backupAndRestoreManagerActor, optionalPsocs
      ),
      "BootloaderManager"
    )
    // Replaces the current behaviour, so later progress or ComponentsReady messages are no longer
    // matched.
    context.become {
      case InternalSyncInitialized =>
        // forward keeps the original sender, so the root sees the initializer, not this actor.
        informationModelRoot forward InternalSyncInitialized
        // Each become here discarded the previous behaviour, so unbecome falls back to the empty
        // receive.
        context.unbecome()
    }
  }

  private[this] val awaitComponentsReady: Receive = {
    case ComponentsReady => startBootloaderManagerForOtherComponents()
  }
}

object BpcFirmwareUpdateManager {
  /**
   * Private, so only this actor's scheduled message can carry it.
   */
  private case object ComponentsReady

  def props(informationModelRoot: ActorRef,
            internalSynchProps: Props,
            valueTypeRegistry: BpcValueTypeRegistryComponent#BpcValueTypeRegistry,
            symbolListRegistry:BpcSymbolListRegistryComponent#BpcSymbollistRegistry,
            applicationConfig: BpcApplicationConfig
           ) =
    // The class constructor is private, so this is the way to create the actor.
    Props(new BpcFirmwareUpdateManager(informationModelRoot, internalSynchProps, valueTypeRegistry, symbolListRegistry, applicationConfig))
}
