/*
 * Turns a subscription to one path of the information model into a Future that completes once the
 * variable's value satisfies a predicate. apply creates a Promise, starts a one-off WaitForActor
 * that owns it, and returns the promise's future. In preStart the actor subscribes through
 * informationModelRoot and schedules a Timeout to itself. It then completes the promise on a
 * matching value, on timeout, on PathNotFound or when the path is a domain, stopping itself in
 * each case.
 */
package com.renvaro.controller.common.synchronization.combinator

import akka.actor._
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.akka.NameWithSequenceNumberSupport

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future, Promise}

object WaitFor {

  /**
   * This is a single shared instance with suppression and stack trace writing disabled, so every
   * timed-out wait fails with the same object.
   */
  object TimeoutException extends RuntimeException("WaitFor timeout", null, false, false)

  object PathPointsToDomain extends RuntimeException("WaitFor path points to domain", null, false, false)

  def apply[A](informationModelRoot: ActorRef, path: TypedPath[A], predicate: VariableValue[A] => Boolean,
               maximalWaitingTime: FiniteDuration)(implicit actorRefFactory: ActorRefFactory): Future[VariableValue[A]] = {
    val promise = Promise[VariableValue[A]]()
    actorRefFactory.actorOf(Props(new WaitForActor[A](informationModelRoot, path, predicate, maximalWaitingTime, promise)),
      WaitForActor.nextName() + "_" + path.path.toString.replace("/", "__"))
    promise.future
  }

  private[this] class WaitForActor[A](informationModelRoot: ActorRef, path: TypedPath[A], predicate: VariableValue[A] => Boolean,
                                      maximalWaitingTime: FiniteDuration, promise: Promise[VariableValue[A]]) extends Actor with ActorLogging {
    /**
     * checkValue accepts only changes whose new state this extractor can turn into a value of the
     * path's type.
     */
    private[this] val typer = ValueType.WithTypedExtractor(path.valueType).typer

    override def preStart(): Unit = {
      informationModelRoot ! AddressedV2(path.path, SessionData.defaultSystem, Subscribe(WaitForActor.subscriptionProperties))
      implicit val executionContext: ExecutionContext = context.system.dispatcher
      context.system.scheduler.scheduleOnce(maximalWaitingTime, self, WaitForActor.Timeout)
      context.become(checkValue)
    }

    private[this] def checkValue: Receive = {
      // A change to this path succeeds only if its value extracts and passes the predicate.
      // Otherwise it falls through to the later cases.
      case c: Changed[_] if c.path == path.path && c.newState.isInstanceOf[VariableValue[A]]
        && typer.unapply(c.newState.asInstanceOf[VariableValue[A]]).exists(predicate) =>
        val value = typer.unapply(c.newState.asInstanceOf[VariableValue[A]]).get
        promise.success(value)
        context.stop(self)

      case WaitForActor.Timeout =>
        promise.failure(TimeoutException)
        context.stop(self)

      case pnf: PathNotFound =>
        promise.failure(new PathNotFoundException(pnf))
        context.stop(self)

      // No old state and a DomainInfo new state mean the path names a domain, so no variable value
      // can ever arrive.
      case c: Changed[_] if c.path == path.path && c.oldState == None && c.newState.isInstanceOf[DomainInfo] =>
        promise.failure(PathPointsToDomain)
        context.stop(self)

      // Any other message, including changes that don't match, is ignored and the actor keeps
      // waiting.
      case _ =>
        context.become(checkValue)
    }

    // the real behaviour is installed in preStart
    override def receive: Receive = Map.empty
  }

  object WaitForActor extends NameWithSequenceNumberSupport {
    private case object Timeout
    /**
     * The subscription excludes own changes, reports any difference, and covers the value topic.
     */
    private[combinator] val subscriptionProperties = SubscriptionProperties(includeOwnChanges = false, AnyDifferenceFilter, Topic.Value)
  }
}
