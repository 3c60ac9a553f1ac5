package com.renvaro.controller.common.export.api

import akka.actor.ActorRef

/**
 * This class represents an identifier of the session (RTS / historical / whatever).
 * We use the unique actor names for this purpose
 * @param actorName An unique identifier of a session
 */
final case class SessionId(actorName: String) extends AnyVal

object SessionId {

  /**
   * Keeps only the last path element; same-named actors under different parents yield equal ids.
   */
  def apply(sessionActorRef: ActorRef): SessionId = SessionId(sessionActorRef.path.name)

}
