package com.renvaro.controller.common.informationmodel.logic

import java.util.UUID

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding.{InboundVariablesActorWithLifeCycle, BoundVariable}
import com.renvaro.controller.common.informationmodel.messages.{SessionData, Write, AddressedV2}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, ValueType}
import com.renvaro.controller.common.informationmodel.binding.VariableWithBinding
import com.renvaro.controller.utils.akka.AkkaLogging

import scala.util.{Failure, Success, Try}

object IncarnationIdLogicActor {
  def props(informationModelRoot: ActorRef, incarnationIdPath: Path): Props =
    Props(new IncarnationIdLogicActor(informationModelRoot, incarnationIdPath))
}

/**
 * Actor keeping the incarnationId up to date.
 * If the incarnationId is not set or no valid version 4 UUID, a new version 4 UUID is created.
 *
 * Stops itself after the first successfully handled value change.
 * @param informationModelRoot Reference to the information model root actor, used to write the new incarnationId
 * @param incarnationIdPath Path of the incarnationId in the information model.
 */
final class IncarnationIdLogicActor(val informationModelRoot: ActorRef, incarnationIdPath: Path)
  extends InboundVariablesActorWithLifeCycle with AkkaLogging {

  /**
   * The incarnationId BoundVariable.
   */
  private[this] val incarnationIdBoundVariable: BoundVariable[String] =
    BoundVariable[String](incarnationIdPath)(ValueType.StringValueType)

  /**
   * Override to return true, as this actor is monitoring the incarnationId Variable, and it writes to that variable.
   * @return true, as this actor is monitoring the incarnationId Variable, and it writes to that variable.
   */
  override val includeOwnChanges = true

  /**
   * Defines the initial BoundVariables.
   *
   * @return the list of bound variables to which this actor should initially be subscribed
   */
  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = Seq(incarnationIdBoundVariable)

  /**
   * Initializes the bindings, including this actor's own changes.
   */
  override def preStart() {
    // Own changes are included so that the UUID written below is delivered back to this actor.
    initializeBindings(includeOwnChanges)
  }

  override def receive: Receive = receiveBoundVariable

  /**
   * Method called after one of the [[BoundVariable]]s of this actor has received a new value.
   */
  override protected def onBoundVariablesChanged(): Unit = {
    super.onBoundVariablesChanged()
    // A value that does not parse as a version 4 UUID is replaced, but only when its quality is
    // Good.
    if (!isValidUUID(value(incarnationIdBoundVariable))) {
      val quality = variableValue(incarnationIdBoundVariable).quality
      if (quality == Quality.Good) {
        val uuid = UUID.randomUUID().toString
        // The actor does not stop here: the write comes back as its own change, and the next call
        // finds a valid UUID and stops in the else branch.
        informationModelRoot ! AddressedV2(incarnationIdPath, SessionData.defaultSystem, Write(VariableValue(uuid)(ValueType.StringValueType)))
      } else {
        /*
        The incarnationId is not replaced unless its quality is Good, so a non-Good value that is no valid UUID
        is left untouched.
        Such a value is not expected here, therefore it is logged as an error.
         */
        logger.error(s"Unexpected IncarnationId quality: ${quality} (path: ${incarnationIdPath}; " +
          "expected quality: Good). Stopping incarnation id actor. (Was this actor started before the immediate "+
          "persistence has finished initializing?)")
        context stop self
      }
    } else {
      // The incarnationId already holds a version 4 UUID, so there is nothing left to maintain.
      context stop self
    }
  }

  /**
   * Tests whether the supplied string is a valid version 4 UUID.
   * @param candidate The string to test.
   * @return True if the string is a valid version 4 UUID, false otherwise.
   */
  private[this] def isValidUUID(candidate: String): Boolean = {
    // UUID.fromString throws IllegalArgumentException on malformed text, and Try turns that into
    // false.
    Try(UUID.fromString(candidate)) match {
      // A well-formed UUID of another version, such as a time-based version 1, is still rejected
      // and replaced.
      case Success(uuid) => uuid.version() == 4
      case Failure(e) => false
    }
  }
}
