/*
 * Defines the messages the export service sends back to clients, each tied to a session id:
 * aggregated per-item export progress, or notice that a requested session does not exist.
 */
package com.renvaro.controller.common.export.api.messages.response

import com.renvaro.controller.common.export.api._
import com.renvaro.controller.utils.progress.Progress
import com.renvaro.controller.utils.types.ProperSerializable

/**
 * Sealed, so every Response subtype is declared here and matches over responses can be checked for
 * exhaustiveness.
 */
sealed trait Response extends ProperSerializable {
  val sessionId: SessionId
}

case class ExportProgress(
  sessionId: SessionId,
  progress: Progress.Aggregated[ExportItem]
) extends Response

object ExportProgress {
  val UsbDeviceUnplugged = Progress.Reason.fromErrorCode(1)
  val UsbDeviceNotWritable = Progress.Reason.fromErrorCode(2)
  val ExportDataQueryTimeout = Progress.Reason.fromErrorCode(3)
  val UsbDeviceFull = Progress.Reason.fromErrorCode(4)
  val ProgrammersMistake = Progress.Reason.fromErrorCode(666)
}

case class SessionNotFound(sessionId: SessionId) extends Response
