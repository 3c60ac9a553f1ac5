/*
 * Runs export sessions as child actors and routes messages between them and their clients. Each
 * StartExport creates a watched session actor from the subclass's sessionProps. The private
 * Sessions registry keys that actor and its owning client by the session's id. Cancel and attach
 * requests go to the session by id. Responses from sessions go to whichever client currently owns
 * that id. A crash marks the session failed before it is stopped, so the Terminated that follows
 * can tell the owner and drop the registry entries.
 */
package com.renvaro.controller.common.export.service

import java.io.{FileNotFoundException, File}
import akka.actor._
import akka.actor.SupervisorStrategy.Stop
import com.renvaro.controller.common.export.api.messages.request.{ AttachToSession, CancelExport, StartExport }
import com.renvaro.controller.common.export.api._
import com.renvaro.controller.common.export.api.messages.response.{ ExportProgress, Response }
import com.renvaro.controller.utils.progress.Progress.Aggregated.FailedFatally
import scala.collection.immutable
import com.renvaro.controller.utils.collection.RichTraversableLike
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys

/**
 * The self-type means a concrete subclass must mix in Logging, which supplies the logger used
 * throughout.
 */
abstract class AbstractExportServiceActor extends Actor { this: Logging =>
  /**
   * The subclass builds only the Props for one session; receive adds the export dispatcher and a
   * generated name on top of them.
   */
  protected[this] def sessionProps(exportTargetPath: File, items: immutable.Seq[ExportItem], initialOwner: SessionClient): Props

  /**
   * Any session failure stops only that session; the stale-handle case differs just in its log
   * message. The failing session is the sender here; the stop yields Terminated, which reports
   * FailedFatally for it.
   */
  override def supervisorStrategy: SupervisorStrategy = OneForOneStrategy() {
    case e:FileNotFoundException if e.getMessage.contains("(Stale file handle)") => {
      logger.error("A session actor crashed with due to unplugged usb drive.", e)
      Sessions.failed(SessionId(sender()))
      Stop
    }
    case e => {
      logger.error(s"A session actor crashed with $e", e)
      Sessions.failed(SessionId(sender()))
      Stop
    }
  }

  override def preStart() {
    logger.debug("Starting service actor " + self.path.name)
  }

  def receive: Receive = {
    case StartExport(exportTargetPath, items) => {
      logger.info("Starting export at export target path " + exportTargetPath + " for the following export items: " + items.mkString(", "))
      // Whoever sent StartExport becomes the session's first owner and receives its responses
      // until an attach replaces it.
      val client = new SessionClient(sender)
      val sessionActor = context.actorOf(sessionProps(exportTargetPath, items, client).withDispatcher(DispatcherKeys.ExportDispatcher), AbstractExportSessionActor.nextName())
      val sessionId = SessionId(sessionActor)
      // Watching is what produces Terminated; without it, registry entries would never be removed
      // and a crashed session's owner would never get FailedFatally.
      context.watch(sessionActor)
      Sessions.update(sessionId, sessionActor, client)
    }

    case cancelExport @ CancelExport(sessionId) => {
      logger.debug(s"Cancel export session $sessionId")
      // An unknown or already removed session id is ignored without a reply.
      Sessions.getSessionActor(sessionId).foreach(sessionActor => {
        logger.debug(s"Sending Cancel to $sessionActor")
        sessionActor ! cancelExport
      })
    }

    case attachRequest @ AttachToSession(_) => {
      // The sender of the attach request becomes the owner for every later response of that
      // session.
      Sessions.attach(new SessionClient(sender), attachRequest)
    }

    case response: Response => {
      // A response whose session has no bound client is dropped.
      Sessions.getClientActor(response.sessionId).foreach(_.value ! response)
    }
    case terminated @ Terminated(deceasedSessionActorRef) => {
      logger.debug(s"Session actor ${terminated.getActor} deceased.")
      Sessions.terminated(SessionId(deceasedSessionActorRef), terminated)
    }
  }

  private[this] object Sessions {
    /**
     * Both maps use the id derived from the session's ActorRef, so entries are added together in
     * update and removed together in terminated.
     */
    private[this] var sessions = Map.empty[SessionId, ActorRef]
    private[this] var clientBySessionId = Map.empty[SessionId, SessionClient]
    /**
     * The supervisor strategy marks ids here, and terminated clears them.
     */
    private[this] var failedSessions = Set.empty[SessionId]

    def update(sessionId: SessionId, sessionActor: ActorRef, client: SessionClient) {
      sessions += sessionId -> sessionActor
      clientBySessionId += sessionId -> client
    }

    def getSessionActor(sessionId: SessionId): Option[ActorRef] = sessions.get(sessionId)

    def getClientActor(sessionId: SessionId): Option[SessionClient] = clientBySessionId.get(sessionId)

    def attach(newOwner: SessionClient, attachToRequest: AttachToSession) {
      // The session itself is also told of the attach.
      sessions.get(attachToRequest.sessionId).foreach(_ ! attachToRequest)
      clientBySessionId = clientBySessionId.mapMatching({case (id, _) if id == attachToRequest.sessionId => id -> newOwner })
    }

    def failed(sessionId: SessionId) {
      failedSessions += sessionId
    }

    /**
     * Only a failed session's termination reaches the owner, as FailedFatally; a session that stops
     * normally has sent its final progress itself. Nothing is removed when no client is bound.
     */
    def terminated(deceasedId: SessionId, termination: Terminated) {
      clientBySessionId.get(deceasedId).foreach(client => {
        if (failedSessions(deceasedId)) client.value ! ExportProgress(deceasedId, FailedFatally())
        clientBySessionId -= deceasedId
        sessions -= deceasedId
      })
      // This runs even when no client was bound, so a failure mark never outlives its session.
      failedSessions -= deceasedId
    }
  }
}
