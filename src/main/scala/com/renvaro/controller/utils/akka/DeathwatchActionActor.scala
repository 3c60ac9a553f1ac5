package com.renvaro.controller.utils
package akka

import _root_.akka.actor._

final class DeathwatchActionActor(watched: ActorRef, onDeath: () => Unit) extends Actor with AkkaLogging {

  override def preStart() {
    super.preStart()
    context.watch(watched)
  }

  def receive = {
    // The backquotes match only the watched ref. onDeath runs before the stop, so if it throws,
    // the stop is never reached.
    case Terminated(`watched`) =>
      onDeath()
      context.stop(self) //these actors only live for one Terminated message
    // Terminated from any other actor is only logged; this actor keeps waiting for the watched
    // one.
    case terminated: Terminated =>
      logger.warn(s"Received terminated from unwatched actor ${terminated.actor} (watching $watched). Ignoring.")
    case msg =>
      logger.warn(s"Received unexpected (unhandled) message: $msg. Ignoring.")
  }

}

object DeathwatchActionActor {
  /**
   * Factory for actor props. If wrapped in a try, this could save you a bunch of typing:
   *
   * {{{
   * Try(context.actorOf(DeathwatchActionActor.props(self, myOnDeathFunction), "SomeNameWhereYouCareAboutReferencingTheActor"))
   * }}}
   *
   * @param watched Actor to watch
   * @param onDeath Callback to trigger when (if) the watched actor dies
   * */
  def props(watched: ActorRef, onDeath: () => Unit): Props = Props(
    new DeathwatchActionActor(watched, onDeath)
  )
}
