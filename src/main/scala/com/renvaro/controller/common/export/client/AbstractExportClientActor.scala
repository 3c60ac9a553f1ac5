/*
 * Relays a client's export requests to the export service and passes progress back to the client
 * until the export ends. The actor either attaches to a known session, sending AttachToSession on
 * start, or starts without one and learns the session id from the first progress update. Requests
 * are forwarded in both states. The actor stops itself on the first progress whose result is not
 * Unknown. Subclasses supply the client and the service actor.
 */
package com.renvaro.controller.common.export.client

import akka.actor.{Actor, ActorRef}
import com.renvaro.controller.common.export.api._
import com.renvaro.controller.common.export.api.messages.request._
import com.renvaro.controller.common.export.api.messages.response.ExportProgress
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.progress.Progress

abstract class AbstractExportClientActor(
  attachToExistingSessionOpt: Option[SessionId]
)(implicit logger: Logger) extends Actor {

  def client: ExportClient
  def exportService: ActorRef

  override def preStart(): Unit = {
    logger.debug(s"Starting with export service $exportService and " + attachToExistingSessionOpt.fold("no session")("session " + _))
    attachToExistingSessionOpt.foreach(exportService ! AttachToSession(_))
  }

  /**
   * The starting behaviour depends only on the constructor argument: a given id goes straight to
   * withSession, otherwise the actor waits for a session with no cancel pending.
   */
  def receive: Receive = attachToExistingSessionOpt match {
    case Some(id) => withSession(id)
    case None => withoutSession(false)
  }

  private[this] def cancelService(sessionId: SessionId): Unit = {
    logger.debug(s"Cancel export by telling service to cancel session $sessionId")
    exportService ! CancelExport(sessionId)
  }

  private[this] def finished(progress: ExportProgress): Unit = {
    logger.debug(s"Finished due to received progress (${progress.progress.result}), i.e. stopping.")
    context.stop(self)
  }

  // A cancel received before the session is known is applied once the first progress names the session.
  private[this] def withoutSession(pendingCancel: Boolean): Receive = {
    case request: Request =>
      logger.debug(s"Forwarding to export service $request")
      exportService ! request
    case ExportClient.Cancel =>
      logger.debug("Postpone received cancel until session is known.")
      context.become(withoutSession(true))
    case progress: ExportProgress =>
      client.onProgressUpdate(progress)
      // Unknown means the export is still running, so an already-final first update stops the
      // actor without it ever entering withSession.
      if (progress.progress.result != Progress.Result.Unknown) {
        finished(progress)
      } else {
        context.become(withSession(progress.sessionId))
        if (pendingCancel)
          cancelService(progress.sessionId)
      }
  }

  private[this] def withSession(sessionId: SessionId): Receive = {
    case ExportClient.Cancel =>
      cancelService(sessionId)
    case request: Request =>
      logger.debug(s"Forwarding to export service $request")
      exportService ! request
    case progress: ExportProgress =>
      // Progress for any other session is logged and dropped, so the client only sees updates for
      // its own session.
      if (progress.sessionId == sessionId) {
        client.onProgressUpdate(progress)
        if (progress.progress.result != Progress.Result.Unknown) {
          finished(progress)
        }
      } else {
        logger.error(s"Got export progress for unknown session ${progress.sessionId}")
      }
  }
}
