/*
 * Writes one value to a path of the information model through a short-lived actor, and returns a
 * future that completes once the write is confirmed. The actor first subscribes to the path and
 * waits for the initial Changed message. It then sends the Write, checks the validation report in
 * the WriteResponse, and usually waits for a further Changed carrying the value read back from
 * firmware. Each step swaps the actor's behavior with become, and every outcome, success or
 * failure, completes the shared promise and stops the actor. process only narrows the V2 result by
 * dropping previousValue.
 */
package com.renvaro.controller.common.synchronization

import akka.actor._
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValidationReport.{Accepted, Clamped, Failed, Rejected, Unvalidated}
import com.renvaro.controller.common.informationmodel.variables.{TypedExtractor, VariableValue}
import com.renvaro.controller.utils.akka.NameWithSequenceNumberSupport
import com.renvaro.controller.utils.types.ADT

import scala.concurrent.{ExecutionContext, Future, Promise}

object InternalWriteConfirmation {

  sealed trait Result[+A] extends ADT
  def process[A](informationModelRoot: ActorRef, path: TypedPath[A], write: VariableValue[A])(implicit timeout: Timeout, actorRefFactory: ActorRefFactory, executionContext: ExecutionContext):
    // The map over the V2 future runs on the implicit execution context; failures pass through
    // unchanged.
    Future[Result.ValueToWriteAndWrittenValue[A]] = processV2(informationModelRoot, path, write).map(v => Result.ValueToWriteAndWrittenValue(v.path, v.valueToWrite, v.writtenValueToFirmware))
  def processV2[A](informationModelRoot: ActorRef, path: TypedPath[A], write: VariableValue[A])(implicit timeout: Timeout, actorRefFactory: ActorRefFactory): Future[Result.ValueToWriteAndWrittenValueV2[A]] = {
    val promise = Promise[Result.ValueToWriteAndWrittenValueV2[A]]()
    import InternalWriteConfirmationActor.nextName
    // The actor owns the promise and completes it; the future is returned straight away, before
    // any message has been exchanged.
    actorRefFactory.actorOf(Props(new InternalWriteConfirmationActor(informationModelRoot, path, write, timeout, promise)),
      nextName() + "_" + path.path.last)
    promise.future
  }
  private
  [synchronization]
  val subscriptionProperties = SubscriptionProperties(false, AnyDifferenceFilter, Topic.Value)
  object Result {
    /**
     * Failures extend RuntimeException so that they can be passed directly to Promise.failure.
     */
    sealed trait Failure extends RuntimeException with Result[Nothing]
    final case class ValueToWriteAndWrittenValue[A](path: TypedPath[A], valueToWrite: VariableValue[A], writtenValueToFirmware: VariableValue[A]) extends Result[A]
    final case class ValueToWriteAndWrittenValueV2[A](path: TypedPath[A], valueToWrite: VariableValue[A], previousValue: VariableValue[A], writtenValueToFirmware: VariableValue[A]) extends Result[A]
    object Failure {
      case object PathNotFound extends Failure
      case object WrongValueType extends Failure
      case object PathPointsToADomain extends Failure
      case object BadValidation extends Failure
      case object Timeout extends Failure
      final case class Unexpected(any: Any) extends Failure
    }
  }
  private object InternalWriteConfirmationActor extends NameWithSequenceNumberSupport

  private[this] class InternalWriteConfirmationActor[A](informationModelRoot: ActorRef,
                                        typedPathToValue: TypedPath[A],
                                        valueToWrite: VariableValue[A], timeout: Timeout,
                                        promise: Promise[Result.ValueToWriteAndWrittenValueV2[A]]) extends Actor with ActorLogging {
    private[this] val pathToValue: Path = typedPathToValue.path
    private[this] val typer: TypedExtractor[A, VariableValue] = typedPathToValue.valueType.typer
    /**
     * Every addressed message carries the subjectId of the value being written.
     */
    private[this] val sessionData = DefaultSessionData(valueToWrite.subjectId)

    //send all messages only to value path
    private[this] def sendToValuePathIM(operation: Operation) = informationModelRoot.!(AddressedV2(pathToValue, sessionData, operation))(self)

    /**
     * Completes the promise once and then stops the actor, so no later message can try to complete
     * it a second time.
     */
    private[this] def finishWith(result: Result[A]) {
      result match {
        case m@Result.ValueToWriteAndWrittenValueV2(path, valueToWrite, _, valueFromFW) =>
          log.debug("Got write confirmation for " + path + " with value from FW " + valueFromFW)
          promise success m
        case f@Result.Failure.Unexpected(any) =>
          log.error("Receive unexpected message during WriteConfirmation " + any)
          promise failure f
        case f: Result.Failure =>
          log.warning("Write confirmation request result in failure " + f)
          promise failure f
        case Result.ValueToWriteAndWrittenValue(_, _, _) => ???
      }
      context.stop(self)
    }

    override def preStart(): Unit = {
      sendToValuePathIM(Subscribe(subscriptionProperties))
      // Akka's receive timeout restarts after each received message, so the duration limits each
      // wait step rather than the whole exchange.
      context.setReceiveTimeout(timeout.duration)
      context.become(waitingForSubscriptionInitialized)
    }

    /**
     * Empty because preStart installs the first real behavior before any message is processed.
     */
    def receive: Receive = PartialFunction.empty

    /**
     * Logs only the messages that pf accepts and then delegates to it; anything else falls through
     * to unhandled.
     */
    private[this] def debug(processStep: String)(pf: Receive): Receive = {
      val res: Receive = {
        case x if pf.isDefinedAt(x) =>
          log.debug("Received message " + x + " at process step " + processStep)
          pf(x)
      }
      res
    }

    /**
     * A Changed with no old value is the subscription's initial report. The typer extractor
     * matches only values of type A, so its case must come before the wrong-type case.
     */
    private[this] def waitingForSubscriptionInitialized: Receive = debug("waitingForSubscriptionInitialized") {
      //subscription initialization Changed is processed here
      case Changed(`pathToValue`, None, typer(subscribedValue)) =>
        //value item of pathToValue is subscribed, so we can write value
        sendToValuePathIM(Write(valueToWrite))
        // The subscribed value is kept so that it can be compared with the old value reported by
        // the WriteResponse.
        context.become(waitingForWriteResponse(subscribedValue))
      case Changed(`pathToValue`, None, valueOfWrongType: VariableValue[_]) =>
        finishWith(Result.Failure.WrongValueType)
      case Changed(`pathToValue`, None, valueOfWrongType: DomainInfo) =>
        finishWith(Result.Failure.PathPointsToADomain)
      case PathNotFound(`pathToValue`, _, _) =>
        finishWith(Result.Failure.PathNotFound)
      case ReceiveTimeout => finishWith(Result.Failure.Timeout)
      case other => finishWith(Result.Failure.Unexpected(other))
    }
    private[this] def waitingForWriteResponse(subscribedValue: VariableValue[A]): Receive = debug("waitingForWriteResponse") {
      case WriteResponse(`pathToValue`, typer(oldValue), typer(newValue), validationReport) =>
        // A mismatch means the value changed between the subscription and the write, for example
        // through a concurrent write, so the confirmation cannot be attributed to this write.
        if(oldValue != subscribedValue)
          finishWith(Result.Failure.Unexpected("Subscribed value " + subscribedValue + " differs from old value of the write response " + oldValue + "." +
            "This can be a produced by another write request to the same path."))
        else
          // Writing the current value produces no change, so no Changed message would follow; the
          // actor finishes at once with the response's new value.
          if(oldValue.value == valueToWrite.value) {
            log.info("Value to write equals old value. The internal confirmation will be skipped.")
            finishWith(Result.ValueToWriteAndWrittenValueV2(typedPathToValue, valueToWrite, oldValue, newValue))
          }
          else validationReport match {
            // Example: the old value is 10, 15 is requested and it is clamped to 10. Nothing
            // changes, so there is no read-back to wait for.
            case Clamped if newValue.value == oldValue.value =>
              log.info("Clamped value equals old value. The internal confirmation will be skipped.")
              finishWith(Result.ValueToWriteAndWrittenValueV2(typedPathToValue, valueToWrite, oldValue, newValue))
            case Accepted | Clamped | Unvalidated =>
              log.debug("Got " + validationReport + " for " + newValue)
              // The value really changes, so confirmation waits for the firmware read-back,
              // keeping oldValue as previousValue for the result.
              context.become(waitingForChangedDueToFirmwareRead(oldValue))
            case Rejected | Failed => finishWith(Result.Failure.BadValidation)
          }
      case WriteResponse(`pathToValue`, badValue1, badValue2, _) => finishWith(Result.Failure.WrongValueType) // that includes typer returning None
      // Here a Changed is valid only after the WriteResponse, so one arriving earlier is treated
      // as unexpected.
      case m@Changed(`pathToValue`, Some(oldValue), typer(newValue)) => finishWith(Result.Failure.Unexpected("Received Changed message before WriteResponse"))
      case PathNotFound(`pathToValue`, _, _) => finishWith(Result.Failure.PathNotFound)
      case ItemHasNoValue(`pathToValue`) => finishWith(Result.Failure.PathPointsToADomain)
      case ReceiveTimeout => finishWith(Result.Failure.Timeout)
      case other => finishWith(Result.Failure.Unexpected(other))
    }
    private[this] def waitingForChangedDueToFirmwareRead(oldValue: VariableValue[A]): Receive = debug("waitingForChangedDueToFirmwareRead") {
      // The result reports the value read back from firmware, not the new value from the
      // WriteResponse.
      case Changed(`pathToValue`, Some(typer(_)), typer(valueFromFirmware)) =>
        finishWith(Result.ValueToWriteAndWrittenValueV2(typedPathToValue, valueToWrite, oldValue, valueFromFirmware))
      case ReceiveTimeout => finishWith(Result.Failure.Timeout)
      case other => finishWith(Result.Failure.Unexpected(other))
    }

  }

}
