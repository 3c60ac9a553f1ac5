/*
 * Keeps a target path in the information model in step with a source path: the actor subscribes to
 * the source through the root actor, converts each changed value with a partial function and
 * writes the result to the target. After preStart it runs in inProgress. Pause switches it to
 * inPause, and Continue switches it back after reading the current source value once to catch up.
 * Missing paths or a source that is a domain stop the actor, while a lost subscription is renewed.
 */
package com.valsavel.bpc.informationmodel.mappings

import java.util.concurrent.TimeUnit.SECONDS

import akka.actor.{Actor, ActorRef, Props}
import akka.pattern._
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.variables.ValidationReport.{Failed, Rejected}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.akka.AkkaLogging
import com.valsavel.bpc.informationmodel.api.mappings.PathMapping._

class PathMappingActor[S: ValueType, T: ValueType](informationModelRoot: ActorRef,
                                                   typedSource: TypedPath[S],
                                                   typedTarget: TypedPath[T],
                                                   conversion: PartialFunction[S, T],
                                                   filter: Filter[_]) extends Actor with AkkaLogging {

  /**
   * Typer is used as an extractor in the patterns below, so only values it recognises as the
   * source type reach propagateToTarget.
   */
  private[this] val Typer      = typedSource.valueType.typer
  private[this] val Source     = typedSource.path
  private[this] val Target     = typedTarget.path

  /**
   * Own changes are excluded, so writes made by this actor are not delivered back to it.
   */
  private[this] val subscriptionProps = SubscriptionProperties(includeOwnChanges = false, filter, Topic.Value)

  override def preStart(): Unit = {
    subscribe()
    // Replies to the subscribe are handled by inProgress, since preStart finishes before any
    // message is processed.
    context.become(inProgress)
  }

  def subscribe(): Unit = {
    informationModelRoot ! AddressedV2(Source, SessionData.defaultSystem, Subscribe(subscriptionProps))
  }

  // The actual behaviour is installed in preStart.
  def receive: Receive = PartialFunction.empty

  /**
   * Returns true only if conversion is defined for the value; otherwise nothing is written and
   * false is returned. The copy keeps the source value's other fields but carries the converted
   * value and the target value type, and the write uses the source value's subjectId as session
   * data.
   */
  private def propagateToTarget(newSourceVariableValue: VariableValue[S]): Boolean = {
    conversion runWith { targetValue: T =>
      val vv = newSourceVariableValue.copy(value = targetValue)(typedTarget.valueType)
      informationModelRoot ! AddressedV2(Target, DefaultSessionData(newSourceVariableValue.subjectId), Write(vv))
    } apply newSourceVariableValue.value
  }

  def inProgress: Receive = {

    case Changed(Source, _, `Typer`(newSourceVariableValue: VariableValue[S])) =>
      propagateToTarget(newSourceVariableValue)

    // Must stay before the next case, which matches every other validation report.
    case WriteResponse(Target, _, newValue, validationReport@(Failed |  Rejected)) =>
      logger.warn(s"Could not sync $newValue from $Source to $Target since its validation was $validationReport")

    case WriteResponse(Target, _, newValue, validationReport) =>
      logger.debug(s"Successfully synced $newValue from $Source to $Target with validation: $validationReport.")

    case Changed(Source, None, domainInfo: DomainInfo) =>
      logger.error(s"The source path $Source points to a domain but expected an IM child. Stopping sync.")
      context.stop(self)

    case pnf@PathNotFound(Source, _, _: Subscribe) =>
      logger.error(s"Could not sync path $Source to " +
        s"$Target since source path wasn't found. Stopping sync. $pnf")
      context.stop(self)

    case pnf@PathNotFound(Target, _, _: Write[_]) =>
      logger.error(s"Could not sync path $Source to $Target since " +
        s"target path wasn't found. Stopping sync. $pnf")
      context.stop(self)

    // Re-subscribes with the same properties rather than stopping.
    case SubscriptionTerminated(Source) =>
      logger.error("Source subscription terminated unexpectedly. Attempt to re-subscribe.")
      subscribe()

    // Unsubscribes before stopping and confirms to the sender with MappingTerminated.
    case TerminateMapping =>
      informationModelRoot ! AddressedV2(Source, SessionData.defaultSystem, Unsubscribe)
      sender() ! MappingTerminated
      context.stop(self)

    case Pause =>
      logger.info(s"Pausing path mapping for $Source to $Target")
      context.become(inPause)

    case msg =>
      logger.warn(s"Got unexpected message $msg for sync of $Source to $Target.")
  }

  def inPause: Receive = {

    case Continue =>
      logger.info(s"Continue path mapping for $Source to $Target")
      implicit val timeout = Timeout(9, SECONDS)
      import context.dispatcher
      // The ask runs asynchronously with a 9 second timeout; a timeout, or a reply that does not
      // match ReadResponse, fails the future and is logged by recover.
      informationModelRoot ? AddressedV2(Source, SessionData.defaultSystem, Read) map {
        case ReadResponse(Source, `Typer`(sourceVariableValue)) =>
          propagateToTarget(sourceVariableValue)
      } recover {
        case e: Exception =>
          logger.error(s"Path mapping actor could not read value from source $Source", e)
      }
      // The actor resumes inProgress at once, without waiting for the read to finish.
      context.become(inProgress)

    case TerminateMapping =>
      informationModelRoot ! AddressedV2(Source, SessionData.defaultSystem, Unsubscribe)
      sender() ! MappingTerminated
      context.stop(self)

    // Source changes and write responses arriving while paused are dropped here; Continue catches
    // up with a single read instead.
    case msg =>
      logger.debug(s"Path mapping is currently in pause and can not handle message $msg")
  }

}

private object PathMappingActor {
  def props[S: ValueType, T: ValueType](informationModelRoot: ActorRef,
                                        source: TypedPath[S],
                                        target: TypedPath[T],
                                        conversion: PartialFunction[S, T],
                                        filter: Filter[_]): Props = {
    Props(new PathMappingActor(informationModelRoot, source, target, conversion, filter))
  }
}
