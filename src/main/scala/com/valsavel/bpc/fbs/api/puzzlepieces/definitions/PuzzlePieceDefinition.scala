/*
 * Builds a puzzle piece and mounts it in a unit's information model. A concrete subclass supplies
 * the domain definition, the function node, its info text and the values to initialise. apply asks
 * the information model root to create that node under the unit's functions domain, then runs each
 * initializer, then resolves the puzzle piece actor by the node's name under the process service
 * context. The returned future yields a reference that pairs the node path with that actor, and it
 * logs the outcome.
 */
package com.valsavel.bpc.fbs.api.puzzlepieces.definitions

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.constants.UnitElements
import com.renvaro.controller.common.informationmodel.events.EventSink
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.definition.ChildDefinition
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, ChildReference}
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory}
import com.valsavel.bpc.fbs.api.puzzlepieces._
import com.valsavel.bpc.fbs.api.{PuzzlePieceReference, PuzzlePieceSettings, PuzzlePieceState, PuzzlePieceFunction}
import com.valsavel.bpc.realm.BpcUnitRealm
import com.valsavel.bpc.utils.actor.ServiceActorContext
import com.valsavel.bpc.vvs.api.VesselVariantSelectionProvider

import scala.concurrent.{ExecutionContext, Future}

object PuzzlePieceDefinition {

  case class Params(infoModelRoot: ActorRef,
                    unitRealm: BpcUnitRealm,
                    processServiceContext: ServiceActorContext,
                    processPath: CanonicalPath,
                    vesselVariantSelectionProvider: VesselVariantSelectionProvider)

}

abstract class PuzzlePieceDefinition[Value: ValueType : Numeric] {

  type InstanceCompanion <: PuzzlePieceFunction
  type PPSettings <: PuzzlePieceSettings
  type PPState <: PuzzlePieceState
  val PuzzlePieceFunctionCompanion: InstanceCompanion
  def functionNodeElement: ChildReference

  def mountInfoText: String

  def pathsToInitialise(unitRealm: BpcUnitRealm): Seq[ValueInitializer[_]]

  /**
   * Subclasses build the node's domain definition from the initial settings here; if this future
   * fails, apply stops before anything is created.
   */
  protected[this] def getDefinition(params: PuzzlePieceDefinition.Params,
                                    initialPuzzlePieceSettings: PPSettings)
                                   (implicit logger: Logger,
                                    exec: ExecutionContext,
                                    informationModelAskTimeout: Timeout,
                                    eventSink: EventSink): Future[PuzzlePieceDomainDefinition[Value, PPState]]

  def apply(params: PuzzlePieceDefinition.Params, initialPuzzlePieceSettings: PPSettings)
           (implicit loggerFactory: LoggerFactory,
            exec: ExecutionContext,
            informationModelAskTimeout: Timeout,
            eventSink: EventSink): Future[PuzzlePieceReference] = {

    // The logger name joins realm and node, e.g. realm U1 and node Pp give "Units.U1.Pp".
    implicit val logger = loggerFactory("Units." + params.unitRealm.name.toString + "." + functionNodeElement.toString)

    val functionsDomainPath = params.unitRealm.resolvePath(UnitElements.FunctionsElement)

    val ppActorPath = params.processServiceContext.resolve(functionNodeElement.nameAsString)

    // The steps run in sequence, so initializers run only after the create succeeded and the actor
    // lookup comes last; a failure at any step skips the rest and fails the returned future.
    val future: Future[PuzzlePieceReference] = for {
      domainDefinition <- getDefinition(params, initialPuzzlePieceSettings)
      createSuccess <- createPuzzlePiece(params.infoModelRoot, functionsDomainPath, domainDefinition)
      // Future.traverse starts every initializer without waiting between them and fails if any one
      // of them fails.
      pathsInitialized <- Future.traverse(pathsToInitialise(params.unitRealm)) {
        _.initialize(params.infoModelRoot)
      }
      // resolveOne uses the implicit ask timeout and fails if no actor answers at that path in
      // time.
      selection <- params.processServiceContext.actorRefFactory.actorSelection(ppActorPath).resolveOne()
    } yield new PuzzlePieceReference(functionsDomainPath / functionNodeElement, selection)

    // These callbacks only log; the same future is returned, so callers still see the original
    // failure.
    future onFailure {
      case t => logger.error("Unable to initialize puzzle piece @ " + functionNodeElement + ".", t)
    }
    future onSuccess {
      case p => logger.debug("Puzzle piece initialization success @ " + p.imPath)
    }

    future
  }

  private[this] def createPuzzlePiece(infoModelRoot: ActorRef, functionsDomainPath: CanonicalPath, domainDefinition: PuzzlePieceDomainDefinition[Value, PPState])(implicit logger: Logger, exec: ExecutionContext, informationModelAskTimeout: Timeout) = {
    (infoModelRoot ? AddressedV2(functionsDomainPath, SessionData.defaultSystem, Create(ChildDefinition(functionNodeElement, domainDefinition)))).flatMap {
      // A CreateSuccess reply passes through, a PathNotFound becomes a PathNotFoundException, and
      // any other create response becomes PuzzlePieceCreationFailed for the target path.
      case rs: CreateSuccess => Future.successful(rs)
      case f: PathNotFound => Future.failed(new PathNotFoundException(f))
      case x: CreateOperationResponse => Future.failed(PuzzlePieceCreationFailed(functionsDomainPath / functionNodeElement, x))
    }
  }
}
