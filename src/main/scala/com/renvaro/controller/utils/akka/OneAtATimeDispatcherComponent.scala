package com.renvaro.controller.utils
package akka

import scala.concurrent.Future
import scala.reflect.ClassTag
import scala.util.Try

/*this couldn't be just a class, instead of a component. if it is an "akka thing" it needs an actorsystem, so we actually can't avoid it being a component*/

import _root_.akka.actor.{Actor, Props}
import _root_.akka.pattern.ask
import _root_.akka.util.Timeout

trait OneAtATimeDispatcherComponent {
  protected[this] trait OneAtATimeDispatcher {
    /**
     * `block` will be executed in such a way that it does not overlap execution with any other blocks dispatched to this `OneAtATimeDispatcher`. It will be run on a thread that is not the caller's.
     *
     * The returned `Future` will complete when the dispatched `block` completes
     *
     * @param block The code to run non-overlapping with any other blocks submitted to this `OneAtATimeDispatcher`
     *
     * @return A `Future` that completes once `block` completes
     * */
    def dispatch[T: ClassTag](block: => T): Future[T]
  }

  /**
   * Factory method to create a `OneAtATimeDispatcher`. Every `OneAtATimeDispatcher` instance must have its own exclusive lock (relative to other `OneAtATimeDispatcher` instances).
   *
   * @return A new [[OneAtATimeDispatcher]].
   * */
  protected[this] def createOneAtATimeDispatcher: OneAtATimeDispatcher
}

trait DefaultOneAtATimeDispatcherComponent extends OneAtATimeDispatcherComponent { this: ActorSystemComponent =>
  protected[this] def oneAtATimeDispatcherAskTimeout: Timeout
  protected[this] def oneAtATimeDispatcherAkkaDispatcherId: String //e.g. myapp.dispatchers.one-at-a-time

  /**
   * An actor handles one message at a time, which is what keeps dispatched blocks from
   * overlapping.
   */
  private[this] final class DispatcherActor extends Actor {
    def receive = {
      case DispatcherActor.Process(block) =>
        // Exceptions from the block become a Failure reply instead of crashing the actor, so later
        // blocks still run.
        sender() ! Try { block() } //throwing the future may not be the right pattern here; we specifically WANT to return the Try as part of the successful future
    }
  }

  private[this] object DispatcherActor {
    /**
     * The thunk defers the caller's by-name block so it is evaluated inside the actor.
     */
    case class Process[T](block: () => T)

    def props: Props = Props(new DispatcherActor()).withDispatcher(oneAtATimeDispatcherAkkaDispatcherId)
  }

  private[this] final class DefaultOneAtATimeDispatcher extends OneAtATimeDispatcher {
    private[this] val dispatcher = actorSystem.actorOf(DispatcherActor.props, s"DefaultOneAtATimeDispatcher@${hashCode()}") //the ask pattern requires a specific instance here; we can't just have the props
    /**
     * If a block outlasts this timeout, the Future fails, but the block keeps running and delays
     * every block queued after it.
     */
    private[this] implicit val implicitOneAtATimeDispatcherAskTimeout: Timeout = oneAtATimeDispatcherAskTimeout

    def dispatch[T: ClassTag](block: => T): Future[T] = {
      // This context only runs the flatMap; the block itself runs on the configured Akka
      // dispatcher.
      implicit val ec = actorSystem.dispatcher

      (dispatcher ? DispatcherActor.Process(() => block)) flatMap { case attempt: Try[_] => Future.fromTry(attempt.asInstanceOf[Try[T]]) } //the asInstanceOf is a little sad, but this is for consumption by scala clients, so type erasure is no excuse for using it
    }
  }

  protected[this] override def createOneAtATimeDispatcher: OneAtATimeDispatcher = new DefaultOneAtATimeDispatcher()
}
