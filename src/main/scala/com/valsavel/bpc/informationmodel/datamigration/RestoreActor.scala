/*
 * Restores backed-up variable values under rootPath by moving through three stages with
 * context.become. First it gets the backup uid and version asynchronously. Next it asks
 * persistence for that uid's backup. Then it writes each backed-up value to the information model.
 * After every written path has answered, it reports Restored to service and stops. If the metadata
 * lookup fails, it reports RestoreFailed instead.
 */
package com.valsavel.bpc.informationmodel.datamigration

import akka.actor.Status.Failure
import akka.actor._
import akka.pattern.pipe
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.common.informationmodel.symbollists.Cmd.ValueType
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.{ValidationReport, ValueOnly, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.informationmodel.datamigration.api.response.{RestoreFailed, Restored}
import com.valsavel.bpc.informationmodel.datamigration.MetaDataRetrieval.MetaData
import com.valsavel.bpc.persistence.api.request.RetrieveValues
import com.valsavel.bpc.persistence.api.response.{PersistedValues, ValuesNotFound}
import com.valsavel.bpc.persistence.api.{IimBackup, Uid}

import scala.collection.breakOut
import scala.concurrent.ExecutionContext

class RestoreActor(
    val informationModelRoot: ActorRef,
    val rootPath: CanonicalPath,
    service: ActorRef,
    migration: PartialFunction[(Path, VariableValue[_]), (Path, VariableValue[_])],
    persistence: ActorRef)
    (implicit val timeout: Timeout) extends Actor with AkkaLogging {

  implicit val executionContext: ExecutionContext = context.dispatcher

  import RestoreActor.EnrichedItemNode

  override def preStart(): Unit = {
    // pipeTo delivers either the MetaData or a Status.Failure to self, and become runs before
    // preStart returns, so awaitMetaData handles that reply.
    MetaDataRetrieval.start(rootPath, informationModelRoot) pipeTo self
    context.become(awaitMetaData)
  }

  /**
   * Never used, because preStart switches behaviour before the first message arrives.
   */
  override def receive: Receive = Map.empty

  private[this] def awaitMetaData(implicit executionContext: ExecutionContext): Receive = {
    case Failure(cause) ⇒
      logger.error(s"Unable to restore $rootPath due to: $cause", cause)
      // The uid is still unknown at this point, so Uid.Unknown is reported.
      service ! RestoreFailed(rootPath, Uid.Unknown, cause.toString)
      self ! PoisonPill
    case MetaData(uid, iimVersion) ⇒ queryValues(uid, iimVersion)
  }

  private[this] def queryValues(uid: Uid, iimVersion: ShortVersion): Unit = {
    def querying: Receive = {
      // The backticked uid matches only responses for the uid that was queried; responses for any
      // other uid are left unhandled.
      case PersistedValues(`uid`, backup) ⇒ restore(backup, uid, iimVersion)
      case ValuesNotFound(`uid`)          ⇒
        logger.warn(s"No backup available for $uid @ $rootPath")
        // A missing backup is not treated as a failure: the service still receives Restored.
        service ! Restored(rootPath, uid)
        context.stop(self)
    }

    persistence ! RetrieveValues(uid)
    context.become(querying)
  }

  private[this] def restore(data: IimBackup, uid: Uid, iimVersion: ShortVersion): Unit = {
    // Entries the migration accepts are rewritten by it first, and it takes precedence over the
    // State rule. Each write is fire-and-forget, and the returned paths form the set of replies to
    // wait for. Because this is a Set, entries that map to the same target path count only once.
    val writtenPaths: Set[Path] = data.possiblyMovedSnapshot(rootPath).toMap.map {
      case entry if migration.isDefinedAt(entry) ⇒
        val (restorePath, modifiedValue) = migration(entry)
        informationModelRoot ! AddressedV2(restorePath, SessionData.defaultSystem, Write(modifiedValue))
        restorePath
      // a state value is restored by writing the matching command to the sibling command element
      case (path, ValueOnly(State(state))) ⇒
        // For example, a state value at a/b/state becomes a write of Start (for On) or Stop (for
        // any other state) to a/b with the command element appended.
        val controlPath = path.init / FunctionSubElements.CmdElement
        val cmd = if (state == State.On) Cmd.Start else Cmd.Stop
        informationModelRoot ! AddressedV2(controlPath, SessionData.defaultSystem, Write(VariableValue(cmd)(ValueType)))
        path.init / FunctionSubElements.CmdElement
      case (path, value) ⇒
        informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Write(value))
        path
    }(breakOut)

    def continueRestoringOrStop(pathsToGo: Set[Path]): Unit = {
      // An empty backup makes the set empty, so Restored is sent at once.
      if (pathsToGo.isEmpty) {
        service ! Restored(rootPath, uid)
        context stop self
      } else context.become(restoring(pathsToGo))
    }

    def restoring(pathsToGo: Set[Path]): Receive = {
      case WriteResponse(path, _, _, report) ⇒
        // A rejected write is only logged; it still counts as finished.
        if (report != ValidationReport.Accepted) logger.warn(s"$path was not restored as expected: $report")
        continueRestoringOrStop(pathsToGo - path)
      // A vanished path also counts as finished, so it cannot stall completion.
      case PathNotFound(path, _, _)          ⇒
        logger.warn(s"$path could not be restored as the path no longer exists.")
        continueRestoringOrStop(pathsToGo - path)
    }

    continueRestoringOrStop(writtenPaths)
  }

}

object RestoreActor {
  /**
   * Builds Props that pass the implicit timeout along.
   */
  def props(informationModelRoot: ActorRef,
            rootPath: CanonicalPath,
            service: ActorRef,
            migration: PartialFunction[(Path, VariableValue[_]), (Path, VariableValue[_])],
            persistence: ActorRef
           )(implicit timeout: Timeout): Props = Props(new RestoreActor(informationModelRoot, rootPath, service, migration, persistence))

  /**
   * Flattens an item tree into a map from each variable's path to its value.
   */
  private implicit class EnrichedItemNode(private val underlying: ItemNode) extends AnyVal {

    private def gatherValues(itemNode: ItemNode,
                             acc: Map[CanonicalPath, VariableValue[_]]): Map[CanonicalPath, VariableValue[_]] = {
      itemNode match {
        case VariableNode(path, variableInfo)      ⇒ acc + (path → variableInfo.value)
        // Each child is folded from the current acc, and the results are merged together.
        case CompleteDomainNode(_, _, _, children) ⇒ acc ++ children.flatMap(gatherValues(_, acc))
        case _: ShallowDomainNode                  ⇒ ???
      }
    }

    def toMap: Map[CanonicalPath, VariableValue[_]] = gatherValues(underlying, Map.empty)

  }


}
