package com.renvaro.controller.common.export.api.messages.request

import java.io.File

import com.renvaro.controller.common.export.api.{ExportItem, SessionId}
import com.renvaro.controller.utils.types.ProperSerializable

/**
 * Sealed, so all request types are declared in this file and matches on Request can be checked for
 * exhaustiveness.
 */
sealed trait Request extends ProperSerializable {
}

/**
  * Cancels the specified export.
  *
  * @param sessionId the Id of the session/export to cancel
  */
case class CancelExport(sessionId: SessionId) extends Request

/**
  * Attaches to the specified existing session as an observer.
  *
  * @param sessionId the Id of the session to attach
  */
case class AttachToSession(sessionId: SessionId) extends Request

/**
  * Starts an export of the given items.
  *
  * @param exportTargetPath the path to write the export to
  * @param items the items to export
  */
case class StartExport(exportTargetPath: File, items: scala.collection.immutable.Seq[ExportItem]) extends Request
