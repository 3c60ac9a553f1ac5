package akka.actor

import akka.dispatch.Envelope

/**
 * Reads and replaces the stash of an actor; Akka keeps the stash package private.
 */
object StashAccess {
  def getStash(actor: StashSupport): Vector[Envelope] = {
    val stashed = actor.clearStash()
    actor.prepend(stashed)
    stashed
  }

  def setStash(actor: StashSupport, envelopes: Vector[Envelope]): Unit = {
    actor.clearStash()
    actor.prepend(envelopes)
  }
}
