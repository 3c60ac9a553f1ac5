/*
 * Reads identity attributes and sizes of the block devices mmcblk0 and mmcblk1 from Linux sysfs
 * and writes them into the information model under the AI module's OS storage path. The
 * companion's synchronize creates one instance and runs it on the IO dispatcher inside a Future,
 * logging any failure. The instance writes six identity strings per device first, then each device
 * size converted to bytes. Every value is sent to the information model root as an AddressedV2
 * Write that carries the default system session.
 */
package com.valsavel.controller.common.systeminformation

import akka.actor.{ActorRef, ActorSystem}
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.constants.{DeviceElements, BaseElements}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Write, SessionData}
import com.renvaro.controller.common.informationmodel.patterns.{OSElements, MmcElements}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka._
import com.renvaro.controller.utils.logging.Logger
import scala.concurrent.Future
import scala.util.{Failure, Success}

private class MmcInformation(informationModelRoot: ActorRef, aiModulePath: Path)(implicit val logger: Logger) {

  import MmcInformation._

  /**
   * One session is shared by every write. Its subject is exposed implicitly so that calls needing
   * a SubjectId in scope pick up the default system subject.
   */
  private[this] val sessionData = SessionData.defaultSystem
  implicit def subjectId: SubjectId = sessionData.subjectId

  /**
   * This prefix is common to both devices: aiModulePath / components / OS / internal.
   */
  private[this] val base = aiModulePath / DeviceElements.ComponentsElement /
    OSElements.OSElement / BaseElements.InternalElement

  private[this] val mmc0_base = base / OSElements.StorageElement /
    MmcElements.Mmc0Element

  private[this] val mmc1_base = base / OSElements.StorageElement /
    MmcElements.Mmc1Element

  private[this] val FilePathmmc0 = "/sys/class/block/mmcblk0"
  private[this] val FilePathmmc1 = "/sys/class/block/mmcblk1"

  /**
   * The two steps run in sequence on the caller's thread, so an exception while syncing items
   * skips the size writes.
   */
  def synchronize() {
    synchronizeItems()
    synchronizeSize()
  }

  /**
   * This yields 12 writes, six per device, such as /sys/class/block/mmcblk0/device/serial written
   * to mmc0_base / serial.
   */
  private def synchronizeItems() = {
    (syncItems(mmc0_base, FilePathmmc0+"/device/") ++ syncItems(mmc1_base, FilePathmmc1+"/device/")
      foreach { case SyncItem(path, filePath, vt) =>
      informationModelRoot !<- AddressedV2(path, sessionData, Write(Utils.deviceInfoOrDefault(filePath, vt)))
    })
  }

  private def synchronizeSize() {
    // size is read as a block count and converted to bytes; unreadable sizes are written as 0 with bad quality
    def blockSizeVariableValue(path: String)(implicit logger: Logger) = {
      // The sysfs value is a block count. For example, "2048" becomes 2048 * 512 = 1048576 bytes,
      // computed as a Long.
      Utils.optDeviceInfo(path, _.toLong) match {
        case Some(size) => VariableValue(size * BlockSize)(ValueType.LongValueType, subjectId)
        case None => VariableValue(0L, quality = Quality.Bad)(ValueType.LongValueType, subjectId)
      }
    }

    informationModelRoot !<- AddressedV2(mmc0_base / MmcElements.SizeElement, sessionData,
      Write(blockSizeVariableValue(FilePathmmc0+"/size")))
    informationModelRoot !<- AddressedV2(mmc1_base / MmcElements.SizeElement, sessionData,
      Write(blockSizeVariableValue(FilePathmmc1+"/size")))
  }
}

object MmcInformation {

  /**
   * Sysfs reports a block device's size in 512-byte sectors, whatever the device's real block
   * size.
   */
  private val BlockSize = 512

  /**
   * Pairs an information model path with a sysfs file and the value type used to read that file.
   */
  private case class SyncItem[T](path: Path, filePath: String, typ: ValueType[T]) { type V = T }

  /**
   * basePath must end with "/" because the file names are appended directly to it.
   */
  private def syncItems(mmcBasePath: Path, basePath: String): Seq[SyncItem[String]] = {
    Seq(
      SyncItem(mmcBasePath / MmcElements.SerialElement, s"${basePath}serial",ValueType[String]),
      SyncItem(mmcBasePath / MmcElements.FwrevElement, s"${basePath}fwrev", ValueType[String]),
      SyncItem(mmcBasePath / MmcElements.HwrevElement, s"${basePath}hwrev", ValueType[String]),
      SyncItem(mmcBasePath / MmcElements.OemIdElement, s"${basePath}oemid", ValueType[String]),
      SyncItem(mmcBasePath / MmcElements.ManfidElement, s"${basePath}manfid", ValueType[String]),
      SyncItem(mmcBasePath / MmcElements.NameElement, s"${basePath}name", ValueType[String])
    )
  }

  /**
   * Retrieves the MMC information elements and syncs it to the information model
   */
  def synchronize(actorSystem: ActorSystem, informationModelRoot: ActorRef, aiModulePath: Path)(implicit logger: Logger) = {

    //Provide an own thread pool for file IO, can block!
    val executionContext = actorSystem.dispatchers.lookup(DispatcherKeys.IODispatcher)
    // Both the work and its completion handler run on the IO dispatcher. Success is ignored, and
    // the method returns without waiting for the result.
    Future {
      (new MmcInformation(informationModelRoot, aiModulePath)).synchronize()
    } (executionContext).onComplete {
      case Success(_) =>
      case Failure(e) =>  logger.error("syncronization of mmc information failed", e)
    } (executionContext)

  }
}
