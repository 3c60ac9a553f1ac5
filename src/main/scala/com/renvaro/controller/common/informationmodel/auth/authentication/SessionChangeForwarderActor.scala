/*
 * Forwards session changes from a local session component to a receiver actor, as
 * SessionSubjectChanged messages carrying the new session's subject id. The actor handles no
 * messages itself; it registers a listener on start and unregisters it on stop, so the listener
 * lives only as long as the actor. Restarts are logged as errors.
 */
package com.renvaro.controller.common.informationmodel.auth.authentication

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.auth.authentication.SessionChangeForwarderActor.SessionSubjectChanged
import com.renvaro.controller.utils.akka.AkkaLogging

object SessionChangeForwarderActor {

  final case class SessionSubjectChanged(subjectId: SubjectId)

  def props(sessionComponent: LocalSessionManagementComponent, receiver: ActorRef) = Props(new SessionChangeForwarderActor(sessionComponent, receiver))

}

/**
  * The actor wrapper allows to bind the listener to the actor lifecycle and ensures proper cleanup on exceptions.
  */
final class SessionChangeForwarderActor(sessionComponent: LocalSessionManagementComponent, receiver: ActorRef) extends Actor with AkkaLogging {
  /**
   * Every message sent to this actor goes unhandled.
   */
  def receive: Receive = Actor.emptyBehavior

  /**
   * Typed on the component's own path-dependent Session.
   */
  private[this] val listener = new SessionChangeListener[sessionComponent.Session] {
    override def onSessionChanged(newSession: sessionComponent.Session) = {
      super.onSessionChanged(newSession)
      receiver ! SessionSubjectChanged(newSession.subject.subjectId)
    }
  }

  override def preStart(): Unit = {
    super.preStart()
    sessionComponent.registerSessionChangeListener(listener)
  }

  override def postStop(): Unit = {
    super.postStop()
    sessionComponent.unregisterSessionChangeListener(listener)
  }

  override def postRestart(reason: Throwable): Unit = {
    super.postRestart(reason)
    // The default postRestart calls preStart, so the new instance registers its own listener
    // again.
    logger.error("Restarted unexpectedly", reason)
  }
}
