/*
 * Periodically reads the total and free space of a fixed set of mount paths and writes size, free
 * and used byte counts into the information model, one variable per partition element. The
 * companion object picks the partition list for an AI or CPU module, creates the actor on the IO
 * dispatcher and returns nothing to the caller. The actor's synchronize override walks that list
 * and sends one Write message per value to the information model root, keeping no state between
 * runs.
 */
package com.valsavel.controller.common.systeminformation

import java.io.File

import akka.actor._
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, DeviceElements}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write}
import com.renvaro.controller.common.informationmodel.patterns.{OSElements, PartitionElements}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka._

import scala.concurrent.duration._
import scala.language.postfixOps

private class FileSystemInformation(informationModelRoot: ActorRef, aiModulePath: Path, val tickInterval: FiniteDuration, partitionSyncItems: Seq[FileSystemInformation.PartitionSyncItems]) extends ActorWithTimer {

  private[this] val sessionData = SessionData.defaultSystem
  /**
   * Shared prefix for every written variable: the module path, then the components, OS and
   * internal elements. Each partition's path extends it with storage and filesystem elements.
   */
  private[this] val base = aiModulePath / DeviceElements.ComponentsElement / OSElements.OSElement / BaseElements.InternalElement;

  override def synchronize(): Unit = synchronizeFileSystemInformation()

  /**
   * Partitions are handled in list order and independently of each other, so an empty list sends
   * nothing.
   */
  private[this] def synchronizeFileSystemInformation(): Unit
  = partitionSyncItems.foreach(item => synchronizePartitionElement(item.ImElement, item.fileSystemPath, informationModelRoot, base))

  private[this] def synchronizePartitionElement(PartitionName: ChildReference, partitionPath: String, informationModelRoot: ActorRef, modelPath: Path): Unit = {

    val basePath: Path = modelPath / OSElements.StorageElement / OSElements.FilesystemElement / PartitionName
    // java.io.File reports 0 for both total and free space when the path names no partition, so a
    // missing mount writes 0 for all three values instead of failing.
    val file: File = new File(partitionPath)
    val totalSpace = file.getTotalSpace
    val freeSpace = file.getFreeSpace
    // Used space is derived rather than read: total 8000000000 and free 3000000000 give
    // 5000000000. Free space here counts unallocated bytes, which may exceed what this process
    // could actually use.
    val usedSpace = totalSpace - freeSpace
    def writePartitionEntries(item: ChildReference, value: VariableValue[Long]): Unit = {
      // Each value goes out as its own Write under the default system session, addressed to the
      // partition path plus the value's element.
      informationModelRoot !<- AddressedV2(basePath / item, sessionData, Write(value))
    }
    ((PartitionElements.SizeElement, totalSpace) ::
      (PartitionElements.FreeSizeElement, freeSpace) ::
      (PartitionElements.UsedSizeElement, usedSpace) ::
      Nil) foreach (f => writePartitionEntries(f._1, VariableValue(f._2)(valueType = ValueType.LongValueType)))
  }
}

object FileSystemInformation {
  /**
   * Pairs an information-model child element with the mount path whose space figures are written
   * under it.
   */
  private case class PartitionSyncItems(ImElement: ChildReference, fileSystemPath: String)

  private val defaultTickDuration = 30 seconds
  /**
   * Data and boot appear in both module lists, so both modules publish them under the same element
   * names.
   */
  private def AiModuleSyncItems : Seq[PartitionSyncItems]=
    PartitionSyncItems(PartitionElements.DataPartitionElement, "/data") ::
    PartitionSyncItems(PartitionElements.SystemPartitionElement, "/system") ::
    PartitionSyncItems(PartitionElements.BootPartitionElement, "/boot") ::
    PartitionSyncItems(PartitionElements.OtaPartitionElement, "/ota") ::
    PartitionSyncItems(PartitionElements.CertPartitionElement, "/cert") ::
    PartitionSyncItems(PartitionElements.CachePartitionElement, "/cache") ::
    Nil

  private def CpuModuleSyncItems : Seq[PartitionSyncItems]=
    PartitionSyncItems(PartitionElements.DataPartitionElement, "/data") ::
    PartitionSyncItems(PartitionElements.UpdatePartitionElement, "/home/update") ::
    PartitionSyncItems(PartitionElements.ApplicationPartitionElement, "/home/application") ::
    PartitionSyncItems(PartitionElements.BootPartitionElement, "/boot") ::
    PartitionSyncItems(PartitionElements.VarPartitionElement, "/var") ::
    PartitionSyncItems(PartitionElements.OptPartitionElement, "/opt") ::
    Nil


  def synchronizeAI(actorSystem: ActorSystem, informationModelRoot: ActorRef,aiModulePath: Path, tickDuration: FiniteDuration = defaultTickDuration): Unit = {
    startFilesystemActor(actorSystem,informationModelRoot,aiModulePath,AiModuleSyncItems, tickDuration)
  }

  /**
   * The path parameter keeps the name aiModulePath, but here it is the path the CPU partitions are
   * written under.
   */
  def synchronizeCpu(actorSystem: ActorSystem, informationModelRoot: ActorRef,aiModulePath: Path, tickDuration: FiniteDuration = defaultTickDuration):Unit = {
    startFilesystemActor(actorSystem,informationModelRoot,aiModulePath,CpuModuleSyncItems, tickDuration)
  }

  private def startFilesystemActor(actorSystem: ActorSystem, informationModelRoot: ActorRef,aiModulePath: Path,syncItems : Seq[PartitionSyncItems], tickInterval: FiniteDuration ): Unit = {
    // The File space queries are blocking filesystem calls, so the actor runs on the IO
    // dispatcher.
    val props = Props(new FileSystemInformation(informationModelRoot,aiModulePath,tickInterval,syncItems)).withDispatcher(DispatcherKeys.IODispatcher)
    // The returned ActorRef is dropped, so callers get no handle to the actor.
    actorSystem.actorOf(props)
  }
}
