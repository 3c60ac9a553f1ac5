package com.renvaro.controller.cloud.prerequisites

import akka.actor.{Actor, ActorRef, Props, Status}
import akka.pattern.pipe
import com.renvaro.controller.cloud.api.prerequisites.{CloudConnectivityPrerequisitesChecks, CloudPrerequisitesCheckResult, FailureCause, FatalFailureCause}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.logging.Logger

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
  * Actor to perform cloud prerequisites checks (based on [[CloudConnectivityPrerequisitesChecks]]).
  *
  * @param checker Object with implementations of cloud connectivity (async) checks
  * @param resultReceiver Actor to receive the cloud connectivity check result
  */
final class CloudPrerequisitesCheckActor(
                                          checker: CloudConnectivityPrerequisitesChecks,
                                          resultReceiver: ActorRef
                                        ) extends Actor
                                             with AkkaLogging {

  import CloudPrerequisitesCheckActor.StartCheck

  override def preStart(): Unit = {
    super.preStart()

    // Akka's default postRestart calls preStart, so after a restart this message is sent again and
    // the whole check reruns.
    self ! StartCheck
  }

  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    logger.error(s"Unexpectedly restarting cloud prerequisites check actor (message=$message)", reason)

    super.preRestart(reason, message)
  }

  def receive: Receive = {
    case StartCheck =>
      // Future callbacks run on the IO dispatcher instead of the actor's own dispatcher.
      implicit val ec: ExecutionContext = context.system.dispatchers.lookup(DispatcherKeys.IODispatcher)
      // pipeTo delivers the result, or a Status.Failure, back to this actor as a message. This
      // keeps future callbacks from touching actor state.
      CloudPrerequisitesCheckActor.performCheck(checker).pipeTo(self)

    case result: CloudPrerequisitesCheckResult =>
      logger.info("Performed cloud connectivity prerequisites check")

      resultReceiver ! result
      // The actor is one-shot: it stops after sending one result and never answers later messages.
      context.stop(self)

    case Status.Failure(ex) =>
      logger.error("Unhandled failure during cloud connectivity check", ex)
      // Rethrowing hands the failure to the supervisor. Under the default restart strategy,
      // preStart sends StartCheck again and the check is retried. This case is only reached by
      // failures that translateCheckF's NonFatal recovery does not turn into a result.
      throw ex
  }
}

object CloudPrerequisitesCheckActor {

  /**
    * Creates a new props object for a [[CloudPrerequisitesCheckActor]].
    *
    * @param checker Object with implementations of cloud connectivity (async) checks
    * @param resultReceiver Actor to receive the cloud connectivity check result
    * @return props object for an actor of type [[CloudPrerequisitesCheckActor]]
    */
  def props(checker: CloudConnectivityPrerequisitesChecks,
            resultReceiver: ActorRef): Props = {

    Props(new CloudPrerequisitesCheckActor(checker, resultReceiver))
  }

  /**
    * Message for an actor of type [[CloudPrerequisitesCheckActor]] to start
    * performing the prerequisites check.
    */
  private case object StartCheck

  /**
    * Performs an asynchronous check of all cloud connectivity prerequisites.
    *
    * @param checker Object with implementations of cloud connectivity (async) checks
    * @param ec Execution context for asynchronous operations
    * @param logger Logger with implicit scope
    * @return Result of the cloud connectivity check
    */
  private[cloud] def performCheck(checker: CloudConnectivityPrerequisitesChecks)
                                 (implicit ec: ExecutionContext, logger: Logger)
  : Future[CloudPrerequisitesCheckResult] = {

    // All four checker futures are obtained before sequencing, so no check waits for another.
    val networkConfigValidF =
      translateCheckF(
        checker.isNetworkConfigurationValid,
        FailureCause.InvalidNetworkConfig,
        FatalFailureCause.NetworkConfigCheckFailed
      )
    val cloudReachableF =
      translateCheckF(
        checker.isCloudReachable,
        FailureCause.CloudUnreachable,
        FatalFailureCause.CloudReachableCheckFailed
      )
    val otaCapableStorageF =
      translateCheckF(
        checker.isStorageOtaCapable,
        FailureCause.StorageNotOtaCapable,
        FatalFailureCause.StorageOtaCheckFailed
      )
    val certificateF = translateCheckF(
      checker.isValidCertificateInstalled,
      FailureCause.CertificateError,
      FatalFailureCause.CertificateCheckFailed
    )

    // Each future is already recovered, so a single check's non-fatal exception cannot fail the
    // whole sequence.
    Future.sequence(
      Seq(
        networkConfigValidF, cloudReachableF, otaCapableStorageF, certificateF
      )
    ) map { results =>
      // Causes keep the Seq order, not completion order. For example, a false network result plus
      // a throwing certificate check gives Failure(InvalidNetworkConfig, CertificateCheckFailed).
      val failedResults = results collect {
        case CloudPrerequisitesCheckResult.Failure(failures) => failures
      } flatten

      if (failedResults.nonEmpty) {
        CloudPrerequisitesCheckResult.Failure(failedResults)
      } else {
        CloudPrerequisitesCheckResult.Success
      }
    }
  }

  /**
    * Helper method to define the translation from a [[CloudConnectivityPrerequisitesChecks]] result
    * to a [[CloudPrerequisitesCheckResult]], including the asynchronous exception handling.
    *
    * @param f Future containing the result of a [[CloudConnectivityPrerequisitesChecks]] check
    * @param negativeResultCause [[FailureCause]] that the check failed
    * @param fatalResultCause [[FatalFailureCause]] that the check could not be performed
    * @param ec Execution context for asynchronous operations
    * @param logger Logger with implicit scope
    * @return Future containing the result of a cloud connectivity check
    */
  private[this] def translateCheckF(f: Future[Boolean],
                                    negativeResultCause: FailureCause,
                                    fatalResultCause: FatalFailureCause
                                   )
                                   (implicit ec: ExecutionContext, logger: Logger)
  : Future[CloudPrerequisitesCheckResult] = {

    f.map {
      if (_) CloudPrerequisitesCheckResult.Success
      else CloudPrerequisitesCheckResult.Failure(negativeResultCause)
    } recoverWith {
      // Fatal errors are not recovered here and reach the actor as Status.Failure.
      case NonFatal(ex) =>
        logger.warn(s"Failed to perform cloud connectivity check, falling back to '$fatalResultCause'", ex)

        Future.successful(CloudPrerequisitesCheckResult.Failure(fatalResultCause))
    }
  }
}
