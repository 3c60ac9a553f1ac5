/*
 * Decides whether the device storage is large enough for OTA by reading its size from the
 * information model and comparing it with a fixed minimum. The size path is resolved against
 * primaryDeviceRealm while the trait is being initialized, so that member must already be usable
 * during construction. A Long value with good quality that is at least otaMinSdCardSize gives
 * true. A smaller good value, bad quality, a missing path or any other non-fatal failure is logged
 * and gives false.
 */
package com.renvaro.controller.cloud.prerequisites

import akka.actor.ActorRef
import akka.util.Timeout
import com.renvaro.controller.cloud.api.prerequisites.OtaCheck
import com.renvaro.controller.common.informationmodel.binding.{TypedPath, _}
import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.constants.DeviceElements._
import com.renvaro.controller.common.informationmodel.constants.device.ComponentElements.AiModuleElement
import com.renvaro.controller.common.informationmodel.messages.SessionData.defaultSystem
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, PathNotFound, PathNotFoundException, Read, ReadResponse, Response}
import com.renvaro.controller.common.informationmodel.patterns.MmcElements._
import com.renvaro.controller.common.informationmodel.patterns.OSElements._
import com.renvaro.controller.common.informationmodel.realm.DeviceRealm
import com.renvaro.controller.common.informationmodel.symbollists.Quality.QualityClassification
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.utils.logging.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import akka.pattern.ask

trait DefaultOtaCheck extends OtaCheck{

  def informationModelRoot : ActorRef
  def informationModelAskTimeout : Timeout
  def logger : Logger
  def primaryDeviceRealm: DeviceRealm

  val otaStorageSizePath : TypedPath[Long] = (primaryDeviceRealm.resolvePath(ComponentsElement / AiModuleElement / ComponentsElement / OSElement / InternalElement / StorageElement / Mmc0Element / SizeElement)).typed[Long]
  /**
   * 3*1024*1024 stays within Int range, and only the last factor is Long, so the product is
   * 3221225472 bytes. Without the L the multiplication would overflow Int.
   */
  val otaMinSdCardSize : Long = 3*1024*1024*1024L // 3GB SdCard required

  override def isStorageOtaCapable()(implicit ec: ExecutionContext): Future[Boolean] = {
    implicit val timeout = this.informationModelAskTimeout
    val message = AddressedV2(otaStorageSizePath.path, defaultSystem, Read)
    (informationModelRoot ? message).mapTo[Response].map {
      case response : ReadResponse[_] =>
        response.value match {
          // Example: good quality with size 4294967296 passes here. Good quality with 2147483648
          // falls to the next case, which logs the shortfall.
          case vv@ValueOnly(size : Long) if QualityClassification(vv.quality).isGood && size >= otaMinSdCardSize =>
            true
          case vv@ValueOnly(size : Long) if QualityClassification(vv.quality).isGood =>
            logger.info(s"SD card OTA check: The card is not suitable (size=$size bytes, required=$otaMinSdCardSize)")
            false
          // This case catches any remaining ValueOnly, meaning either the quality is not good or
          // the value is not a Long. A value that is not a ValueOnly raises a MatchError, which is
          // recovered to false.
          case vv@ValueOnly(badValueOrQuality) =>
            logger.error(s"Failed to read SD-Card size for OTA capability check, value has bad quality: ${vv.quality}")
            false
        }
      case notFound : PathNotFound =>
        // Turning PathNotFound into an exception sends it through the same NonFatal recover, so a
        // missing size node also yields false.
        throw new PathNotFoundException(notFound)
    }.recover{
      case NonFatal(ex) =>
        logger.error("Failed to read SD-Card size for OTA capability check",ex)
        false // don't propagate exception, just assume the storage is not OTA capable
    }
  }
}
