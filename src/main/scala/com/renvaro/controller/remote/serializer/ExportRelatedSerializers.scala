/*
 * Supplies implicit serializers for export requests, responses and progress messages, derived
 * generically with private implicits in scope for progress results, session ids and export items.
 * Export items carry a boolean tag that chooses between a generic serializer for common items and
 * one that the mixing class must provide.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.export.api.{ExportItem, SessionId}
import com.renvaro.controller.common.export.CommonExportItem
import com.renvaro.controller.utils.progress.Progress
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.common.export.api.messages.response
import com.renvaro.controller.common.export.api.messages.request
import com.renvaro.controller.utils.serialization.Serializer._

trait ExportRelatedSerializers { this: EventRelatedSerializers with BasicIMSerializers =>

  /**
   * Used for every export item that is not a CommonExportItem, after a false tag is written.
   */
  def applicationSpecificExportItemSerializer:Serializer[ExportItem]

  private implicit val resultSerializer:Serializer[Progress.Result] = Serializer.Generic.generic
  private implicit val exportSessionIdSerializer:Serializer[SessionId] = Serializer.Generic.generic
  /**
   * The cast lets the common serializer serve as a Serializer[ExportItem], and the tag comes from
   * the item's runtime class.
   */
  private implicit val exportItemSerializer:Serializer[ExportItem] = {
    implicit val commonExportItem:Serializer[CommonExportItem] = Serializer.Generic.generic
    // a boolean tag tells whether the common or the application specific serializer is used
    Serializer.boolean.asDiscriminatorFor((isCommonExportItem:Boolean) =>
      if(isCommonExportItem) commonExportItem.asInstanceOf[Serializer[ExportItem]] else applicationSpecificExportItemSerializer)(_.isInstanceOf[CommonExportItem])
  }
  implicit val exportProgressSerializer:Serializer[response.ExportProgress] = Serializer.Generic.generic
  implicit val exportRequestSerializer:Serializer[request.Request] = Serializer.Generic.generic
  implicit val exportResponseSerializer:Serializer[response.Response] = Serializer.Generic.generic

}
