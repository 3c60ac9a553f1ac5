/*
 * Keeps two values in an information model current: each UpdateTime message reads the local clock,
 * writes the time under the base path and writes the zone's UTC offset only when it differs from
 * the last one sent. The last offset is the actor's only state, carried by switching behaviour
 * rather than by a mutable field. Replies to its writes come back as messages, and a missing path
 * stops the actor.
 */
package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{ActorRef, Actor, Props}
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue, ValidationReport}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.constants.DateTimeElements.{LocalTimeElement, CurrentOffsetUTCElement}
import org.joda.time.{DateTime, Duration}

private[logic] object LocalTimeUpdateActor {
  case object UpdateTime

  /**
   * localNow is passed by name, so the clock is read anew at every UpdateTime rather than once at
   * creation.
   */
  def props(informationModel: ActorRef, basePath: Path, localNow: => DateTime = DateTime.now) = Props(new LocalTimeUpdateActor(informationModel, basePath, localNow))
}

private[logic] final class LocalTimeUpdateActor(informationModel: ActorRef, basePath: Path, localNow: => DateTime) extends Actor with AkkaLogging {
  import LocalTimeUpdateActor._

  private[this] val LocalTimePath = basePath / LocalTimeElement
  private[this] val CurrentOffsetPath = basePath / CurrentOffsetUTCElement

  override def postRestart(reason: Throwable) = {
    super.postRestart(reason)
    logger.error("Restarted unexpectedly", reason)
  }

  /**
   * Starting from 0 means a zone with zero offset never triggers an offset write.
   */
  override def receive = receiveWithOffset(0)

  private[this] def receiveWithOffset(offset: Int): Receive = {
    case UpdateTime =>
      val now = localNow
      // getOffset yields milliseconds for this instant, e.g. +01:00 gives 3600000, which
      // Duration.millis then takes unchanged.
      val newOffset = now.getZone.getOffset(now)

      //Write the current date at the path
      informationModel ! AddressedV2(
        path = LocalTimePath,
        sessionData = SessionData.defaultSystem,
        operation = Write(VariableValue(now)(ValueType.DateTimeValueType, SessionData.defaultSystem.subjectId))
      )

      //If the offset has been changed the value is also updated
      if(newOffset != offset) {
        logger.info(s"Time Zone offset changed to ${newOffset}s, updating $CurrentOffsetPath")
        informationModel ! AddressedV2(
          path = CurrentOffsetPath,
          sessionData = SessionData.defaultSystem,
          operation = Write(VariableValue(Duration.millis(newOffset))(ValueType.DurationValueType, SessionData.defaultSystem.subjectId))
        )

        // Switching behaviour keeps the new offset, so the next tick only rewrites it after
        // another change.
        context.become(receiveWithOffset(newOffset))
      }
    // A missing target path ends the actor for good instead of retrying every tick.
    case pnf@PathNotFound(_,_,_) =>
      logger.error(pnf.toString)
      context.stop(self)
    case WriteResponse(path,_,newValue,validationReport) =>
      // Only rejected writes are logged; accepted replies need no action.
      if(validationReport != ValidationReport.Accepted) {
        logger.warn(s"Failed to update $path with '$newValue': $validationReport")
      }
    case unexpected => logger.warn(s"Encountered unexpected message: $unexpected")
  }
}
