/*
 * Keeps the stored sorted list of installed function paths in step with the unsorted list of
 * currently installed ones. On ImmediatePersistenceInitialized the actor asks the information
 * model root to read the unsorted list, then in a chained future reads the sorted list. It merges
 * the two so that entries still installed keep their stored order and new ones go last, and writes
 * the result back only if it changed. The actor stops itself right after starting the reads, so it
 * serves a single initialization message.
 */
package com.renvaro.controller.common.informationmodel.logic

import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.ImmediatePersistenceInitialized
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path, PathResolving}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import akka.actor.{Actor, ActorRef}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.utils.akka.{AkkaLogging, RichActorRef}
import akka.util.Timeout
import akka.pattern.ask
import com.renvaro.controller.utils.concurrent._
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.common.informationmodel.variables.ValueType.PathValueType
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import scala.concurrent.Future
import com.renvaro.controller.common.informationmodel.constants.UnitBranch

class SortedInstalledFunctionsUpdateActor(
  val informationModelRoot: ActorRef,
  val basePath: Path,
  val informationModelAskTimeout: Timeout
) extends Actor
with PathResolving
with AkkaLogging {

  /**
   * Both paths are resolved once, at construction, and are reused for the two reads and the write.
   */
  private[this] val UnsortedInstalledFunctionsPathResolved: CanonicalPath = resolvePath(UnitBranch.UnsortedInstalledFunctionsPath)
  private[this] val SortedInstalledFunctionsPathResolved: CanonicalPath = resolvePath(UnitBranch.InstalledFunctionsPath)

  // Keeps the stored order of still installed functions and appends newly installed ones.
  private[this] def updateOrderedSeq(sorted: Seq[Path], installed: Seq[Path]): Seq[Path] = {
    val orderedInstalledFunctions = sorted intersect installed
    val newInstalledFunctions = installed diff orderedInstalledFunctions
    // For example, sorted [a, b, c] and installed [c, d, a] give intersect [a, c] and diff [d], so
    // the result is [a, c, d].
    orderedInstalledFunctions ++ newInstalledFunctions
  }

  private[this] def readResponseFuture(path: Path, im: ActorRef)(implicit timeout: Timeout): Future[Any] =
    im ? AddressedV2(path, SessionData.defaultSystem, Read)

  def receive: Receive = {
    case _: ImmediatePersistenceInitialized =>
      implicit val exec = context.dispatcher
      implicit val informationModelAsk = informationModelAskTimeout
      // Copying the fields into locals means the future callbacks capture these values, not the
      // actor instance.
      val UnsortedInstalledFunctionsPathResolved = this.UnsortedInstalledFunctionsPathResolved
      val SortedInstalledFunctionsPathResolved = this.SortedInstalledFunctionsPathResolved
      val informationModelRoot = this.informationModelRoot
      readResponseFuture(UnsortedInstalledFunctionsPathResolved, informationModelRoot).onSuccessWithFailureOrUnhandledSuccessLogged("Could not read " + UnsortedInstalledFunctionsPathResolved) {
        case ReadResponse(_, ValueOnly(PathValueType.seqType(installed))) =>
          readResponseFuture(SortedInstalledFunctionsPathResolved, informationModelRoot).onSuccessWithFailureOrUnhandledSuccessLogged("Could not read " + SortedInstalledFunctionsPathResolved) {
            case ReadResponse(_, ValueOnly(PathValueType.seqType(ordered))) =>
              val updated = updateOrderedSeq(ordered, installed)
              // An unchanged order causes no write.
              if (updated != ordered) {
                informationModelRoot !<- AddressedV2(SortedInstalledFunctionsPathResolved, SessionData.defaultSystem, Write(VariableValue(updated)(valueType = ValueType.seqValueTypeOf(PathValueType))))
              }
          }

      }
      // Stopping does not wait for the futures; they use the captured informationModelRoot, so the
      // reads and the write can finish after the actor is gone.
      context stop self
  }

}
