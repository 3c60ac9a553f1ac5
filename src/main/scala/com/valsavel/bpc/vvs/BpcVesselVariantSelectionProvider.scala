/*
 * Parses the vessel variants XML resource once, on the execution context, when the provider is
 * constructed, and answers order-number lookups from that single shared result. Each lookup maps
 * over the same Future, so callers wait until parsing finishes, and a parse failure fails every
 * lookup.
 */
package com.valsavel.bpc.vvs

import com.renvaro.controller.utils.io.FileUtils
import com.renvaro.controller.utils.logging.Logger
import com.valsavel.bpc.BpcEvents.OrderNumber
import com.valsavel.bpc.vvs.BpcVesselVariantSelectionProvider._
import com.valsavel.bpc.vvs.api.{VesselVariant, VesselVariantSelectionProvider, VesselVariants}
import com.valsavel.bpc.vvs.parser.VesselVariantsParser

import scala.concurrent.{ExecutionContext, Future}

object BpcVesselVariantSelectionProvider {
  val ResourcePath = "com/valsavel/bpc/model/vesselvariants.xml"
}

class BpcVesselVariantSelectionProvider(implicit executionContext: ExecutionContext, logger: Logger) extends VesselVariantSelectionProvider {

  val vesselVariantsFuture: Future[VesselVariants] = Future {
    val vesselVariants = VesselVariantsParser.parse(FileUtils.resourceUrl(ResourcePath))
    logger.info(s"Successfully parsed vessel variants from $ResourcePath")
    vesselVariants
  }.recoverWith {
    case e =>
      logger.error(s"Unable to parse vessel variants from $ResourcePath", e)
      Future.failed(e)
  }

  override def variantForOrderNumber(orderNumber: OrderNumber): Future[VesselVariant] = {
    vesselVariantsFuture.map(_.variantByOrderNumber(orderNumber))
  }
}
