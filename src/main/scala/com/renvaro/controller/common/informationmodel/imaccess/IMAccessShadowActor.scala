package com.renvaro.controller.common.informationmodel.imaccess

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.informationmodel.messages.{ChangedMultiple, SessionData}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.imaccess.IMAccessShadow.Rejected
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.logging.{Logger, Logging}
import com.renvaro.controller.utils.types.ADT

import scala.concurrent.ExecutionContext

/** An actor synchronized with information model part.
  *
  * This class is responsible for:
  *
  *   - subscription to the information model
  *   - providing initial synchronization between the actor and information model part
  *   - applying changes coming from the information model
  *
  * @tparam A The type of the value which is synchronized.
  */
abstract class IMAccessShadowActor[A](parameters: IMAccessShadowActor.Parameters[A])
  extends Actor { this : Logging =>

  import IMAccessShadowActor._

  private val imAccessShadow = new IMAccessShadow[A](parameters.domain, parameters.basePath)

  /**
   * Only ChangedMultiple is handled, so any other message is unhandled in every state.
   */
  override def preStart(): Unit = {
    super.preStart()
    logger.debug(s"Subscribing ${parameters.basePath}")
    parameters.informationModelRoot ! imAccessShadow.subscription(parameters.sessionData)
  }

  /** Asynchronously notifies the listener about the update to a.
    */
  private def notifyUpdated(message: Listener.Message[A]): Unit =
    // The listener runs on the given execution context, not the actor's thread, so a slow or
    // throwing listener neither blocks nor fails the actor.
    parameters.executionContext.execute(new Runnable() {
      override def run(): Unit =
        parameters.listener.apply(message)
    })

  private def waitingForChanges(old: A, reportUnapplied: Seq[Rejected] => Unit, followingBehavior: A => Receive): Receive = {
    case changes: ChangedMultiple => {
      val IMAccessShadow.ApplyChangesResult(updated, appliedPaths, unapplied) = imAccessShadow.applyChanges(old, changes)

      val messageToListener: Listener.Message[A] =
        if (unapplied.isEmpty)
          Listener.Updated(updated, appliedPaths)
        else {
          reportUnapplied(unapplied)
          // Applied paths are dropped here; the listener gets the partly updated value without
          // knowing which paths changed.
          Listener.UpdatedWithErrors(updated)
        }

      notifyUpdated(messageToListener)
      // The current value lives only in the behavior closure, so each batch is applied to the
      // result of the previous one.
      context.become(followingBehavior(updated))
    }
  }

  private def waitingForInitialChanges(old: A): Receive = {
    logger.debug("Waiting for initial changes")
    // Only the first batch is reported as a subscription problem; every later batch uses the other
    // reporter.
    waitingForChanges(old, reportUnappliedDuringSubscription, waitingForFurtherChanges)
  }

  private def waitingForFurtherChanges(old: A): Receive = {
    logger.debug("Waiting for further changes")
    waitingForChanges(old, reportUnappliedAfterSubscription, waitingForFurtherChanges)
  }

  private def reportUnappliedDuringSubscription(unapplied: Seq[Rejected]): Unit =
    logger.error(s"Received initial changes that could not be applied; probably a wrong base path? $unapplied")

  private def reportUnappliedAfterSubscription(unapplied: Seq[Rejected]): Unit =
    logger.error(s"Received changes that could not be applied. $unapplied")

  override def receive: Receive = waitingForInitialChanges(parameters.initial)
}

object IMAccessShadowActor {

  def props[A](parameters: Parameters[A]) : Props =
    Props(new IMAccessShadowActor[A](parameters) with AkkaLogging)

  def props[A](parameters: Parameters[A], logger: Logger) : Props = {
    // The alias is needed because inside the anonymous class `logger` names the override itself,
    // which would recurse forever.
    val outerLogger = logger
    Props(new IMAccessShadowActor[A](parameters) with Logging {
      protected override def logger: Logger = outerLogger
    })
  }

  object Listener {
    sealed trait Message[A] extends ADT
    final case class Updated[A](a: A, paths: Seq[Path]) extends Message[A]
    final case class UpdatedWithErrors[A](a: A) extends Message[A]
  }

  final case class Parameters[A](
     /** The listener which is notified when A has been updated. */
     listener: Listener.Message[A] => Unit,
     /** Domain for A. */
     domain: IMaccess.Domain[A],
     /** An actor to send the subscription message to. */
     informationModelRoot: ActorRef,
     /** The relative path to the node A within the information model. */
     basePath : Path,
     /** The initial value for A, will be amended by the actor to keep up-to-date. */
     initial: A,
     sessionData: SessionData,
     executionContext: ExecutionContext) extends ADT {
    /**
     * Uses the AkkaLogging variant; pass a Logger to the companion's props instead.
     */
    def props = IMAccessShadowActor.props(this)
  }
}
