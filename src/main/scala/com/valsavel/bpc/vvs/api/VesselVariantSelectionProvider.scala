/*
 * Supplies vessel variants asynchronously, either all at once or one by order number.
 */
package com.valsavel.bpc.vvs.api

import scala.concurrent.Future

trait VesselVariantSelectionProvider {
  def vesselVariantsFuture: Future[VesselVariants]

  def variantForOrderNumber(oderNumber: OrderNumber): Future[VesselVariant]
}
