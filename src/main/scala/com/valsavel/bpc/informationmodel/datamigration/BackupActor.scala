/*
 * Backs up a subtree of the information model and reports the result to the service. The actor
 * first fetches metadata (a uid and model version) for the root path. It then browses the tree
 * recursively by asking the information model root, and sends the pruned tree to persistence. Each
 * stage's asynchronous result is piped back to the actor itself, and context.become switches to
 * the handler for the next stage. Every terminal branch sends BackedUp or BackupFailed to the
 * service and then stops the actor.
 */
package com.valsavel.bpc.informationmodel.datamigration

import akka.actor.{Actor, ActorRef, Props, Status}
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.version.ShortVersion
import com.valsavel.bpc.informationmodel.datamigration.api.response.{BackedUp, BackupFailed}
import com.valsavel.bpc.informationmodel.datamigration.MetaDataRetrieval._
import com.valsavel.bpc.persistence.api.{Header, IimBackup, Uid}
import com.valsavel.bpc.persistence.api.request.PersistValues
import com.valsavel.bpc.persistence.api.response.{ValuesNotPersisted, ValuesPersisted}
import org.joda.time.{DateTime, DateTimeZone}

import scala.collection.breakOut
import scala.concurrent.{ExecutionContext, Future}

class BackupActor private[datamigration](val informationModelRoot: ActorRef,
                                         val rootPath: CanonicalPath, service: ActorRef,
                                         isBackupValue: (Path, VariableInfo[_]) => Boolean,
                                         persistence: ActorRef)(implicit val timeout: Timeout) extends Actor with AkkaLogging {
  implicit val executionContext: ExecutionContext = context.dispatcher

  // initiate meta data retrieval
  override def preStart(): Unit = {
    // A failed metadata future arrives at this actor as Status.Failure through pipeTo, so both
    // outcomes are handled in awaitMetaData.
    start(rootPath, informationModelRoot).pipeTo(self)
    context.become(awaitMetaData)
  }

  /**
   * Matches nothing, because preStart switches to awaitMetaData before any message is processed.
   */
  override def receive: Receive = Map.empty

  private[this] def awaitMetaData(implicit executionContext: ExecutionContext): Receive = {
    case Status.Failure(cause) => logger.error(s"Unable to backup $rootPath due to: $cause", cause)
      service ! BackupFailed(
        path = rootPath,
        uid = Uid.Unknown,
        reason = cause.toString)
      context.stop(self)

    // At this stage the uid is not yet known, which is why the failure branch above reports
    // Uid.Unknown.
    case MetaData(uid, iimVersion) =>
      browse(rootPath).pipeTo(self)
      context.become(browsing(uid, iimVersion))
  }

  protected[this] def browse(browsePath: Path): Future[Option[ItemNode]] = {
    def fBrowse(path: Path): Future[Response] = (informationModelRoot ? AddressedV2(
      path.canonicalized,
      SessionData.defaultSystem,
      Browse)).mapTo[Response]

    // A missing path yields None rather than a failed future, so browsing can tell "not found"
    // apart from an error.
    fBrowse(browsePath).flatMap {
      case PathNotFound(_, _, _) => Future.successful(None)

      case BrowseResponse(itemPath, info) =>
        info match {
          case variableInfo: VariableInfo[_] =>
            Future(Some(VariableNode(itemPath.canonicalized, variableInfo)))

          case domainInfo: DomainInfo =>
            traverseDeeper(itemPath, domainInfo)

          case x => ???
        }

      case x => ???
    }
  }

  private[this] def traverseDeeper(canonicalPath: Path, info : DomainInfo): Future[Option[DomainNode]] = {
    // Children are browsed concurrently, and the resulting sequence keeps the order of
    // info.children.
    val fChildren : Future[Seq[Option[ItemNode]]] = Future.traverse(info.children)(child  => browse(canonicalPath.append(child)))
    for {
      children <- fChildren
    } yield {
      Some(
        CompleteDomainNode(info.patternType, canonicalPath.canonicalized, info.description,
          children.collect {
            // Variables are kept only if isBackupValue accepts them, domains are always kept, and
            // None entries are dropped. For example, children [rejected variable, domain, missing
            // path] produce a node with just the domain.
            case Some(vn : VariableNode[_]) if isBackupValue(vn.path, vn.variableInfo) => vn
            case Some(dn : CompleteDomainNode) => dn
          }(breakOut)
      ))
    }
  }

  protected[this] def browsing(uid: Uid, iimVersion: ShortVersion): Receive = {
    case Status.Failure(cause) => logger.error(s"Failed to create internal model snapshot: $cause", cause)
      service ! BackupFailed(
        path = rootPath,
        uid = uid,
        reason = cause.toString
      )
      context.stop(self)

    case Some(itemNode : ItemNode) =>
      // The header timestamp is taken in UTC when the browse result arrives.
      val backup = IimBackup(Header(iimVersion, DateTime.now(DateTimeZone.UTC)), itemNode)
      persist(uid, backup)

    case None =>
      service ! BackupFailed(path = rootPath, uid = uid, reason = s"Path $rootPath not found")
      context.stop(self)
  }

  private[this] def persist(uid : Uid, backup: IimBackup): Unit = {
    val persisting : Receive = {
      // The uid guard means replies for other backups fall through to the last case, where they
      // are only logged and the actor keeps waiting.
      case r: ValuesPersisted if r.uid == uid =>
        service ! BackedUp(rootPath, uid)
        context.stop(self)

      case r: ValuesNotPersisted if r.uid == uid =>
        service ! BackupFailed(rootPath, uid, r.reason)
        context.stop(self)

      case unexpected =>
        logger.error(s"Unexpected response for PersistValues from persistence: $unexpected")
    }

    persistence ! PersistValues(uid, backup)
    context.become(persisting)
  }
}

object BackupActor {

  def props(informationModelRoot: ActorRef,
            startPath: CanonicalPath, service: ActorRef,
            isBackupValue: (Path, VariableInfo[_]) => Boolean,
            persistence: ActorRef)(implicit timeout: Timeout): Props =
    // Builds the actor with the given start path as its root path, and passes the timeout used for
    // every ask.
    Props(new BackupActor(informationModelRoot, startPath, service, isBackupValue, persistence))

}
