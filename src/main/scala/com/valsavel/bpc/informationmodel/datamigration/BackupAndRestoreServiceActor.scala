/*
 * Runs backups and restores of information-model subtrees for one client actor. On start it
 * creates a persistence child and waits in an idle behaviour. Each Backup or Restore spawns a
 * worker child for its path and switches to a behaviour that tracks the paths still in progress.
 * Worker replies go to the client, and once none are pending, stashed messages are replayed and
 * the actor returns to idle.
 */
package com.valsavel.bpc.informationmodel.datamigration

import akka.actor._
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.messages.VariableInfo
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.akka.{ActorNamespacedConfigComponent, AkkaLogging, NameWithSequenceNumberSupport}
import com.valsavel.bpc.informationmodel.datamigration.api.request.{Backup, Delete, HasBackup, Restore}
import com.valsavel.bpc.informationmodel.datamigration.api.response._
import com.valsavel.bpc.persistence.api.request.{DeleteValues, HasPersistedValues}
import com.valsavel.bpc.persistence.api.response.{FoundPersistedValues, ValuesDeleted, ValuesNotFound}

/**
 * The client receives every response. isBackupValue goes only to backup workers, and migration
 * goes only to restore workers.
 */
class BackupAndRestoreServiceActor(client: ActorRef,
                                   informationModelRoot: ActorRef,
                                   isBackupValue: (Path, VariableInfo[_]) => Boolean,
                                   persistenceProps: Props,
                                   migration: PartialFunction[(Path, VariableValue[_]), (Path, VariableValue[_])]) extends Actor with Stash with AkkaLogging with ActorNamespacedConfigComponent with InformationmodelConfigComponent {

  /**
   * Supplies the ask timeout handed to every spawned worker.
   */
  object informationmodelConfig extends InformationmodelConfig with ActorNamespacedConfig

  /**
   * The persistence child is created once here and threaded through every later behaviour, so all
   * queries and workers share it.
   */
  override def preStart(): Unit = {
    context become idle(context actorOf persistenceProps)
  }

  /**
   * Never reached: preStart has already swapped in idle, and an empty Map matches no message.
   */
  def receive: Receive = Map.empty

  /**
   * Listed first in every behaviour, so existence checks and deletes are answered even while work
   * is running. Each persistence reply becomes a client response with the same uid.
   */
  private def generalQueries(persistence: ActorRef): Receive = {
    case HasBackup(uid)            => persistence ! HasPersistedValues(uid)
    case Delete(uid)               => persistence ! DeleteValues(uid)
    case ValuesDeleted(uid)        => client ! Deleted(uid)
    case FoundPersistedValues(uid) => client ! BackupAvailable(uid)
    case ValuesNotFound(uid)       => client ! BackupNotAvailable(uid)
  }

  private def idle(persistence: ActorRef): Receive =
    generalQueries(persistence) orElse {
      case Backup(path) =>
        backup(path, Set.empty[CanonicalPath], persistence)

      case Restore(path) =>
        restore(path, persistence, Set.empty[CanonicalPath])

      // While idle, any other message, including a late worker reply, is dropped without a
      // response.
      case _ =>
    }

  /**
   * Idle calls this with an empty set, and backingUp calls it with its current set, so the new
   * path joins whatever is already running.
   */
  private def backup(pathToBackup: CanonicalPath, pendingBackups: Set[CanonicalPath], persistence: ActorRef): Unit = {
      def backingUp(currentlyPending: Set[CanonicalPath], persistence: ActorRef): Receive =
        generalQueries(persistence) orElse {
          // An overlapping Backup starts another child while earlier ones run. A Backup for a path
          // that is still pending waits in the stash until every pending backup has reported.
          case Backup(path) if !currentlyPending(path) => backup(path, currentlyPending, persistence)
          case backedUp@(BackedUp(_, _) | BackupFailed(_, _, _)) =>
            // A BackupFailed ends its backup as a BackedUp does. A reply for a path that is not
            // pending leaves the set unchanged.
            val path = backedUp match { case BackedUp(p, _) => p; case BackupFailed(p, _, _) => p }
            val nextPendingBackups = currentlyPending - path
            client ! backedUp
            // Only after the last pending path reports are stashed messages, such as Restores or
            // repeated Backups, replayed against idle.
            if (nextPendingBackups.isEmpty) {
              unstashAll()
              context become idle(persistence)
            } else {
              context become backingUp(nextPendingBackups, persistence)
            }
          // Restores and Backups of a still-pending path wait here until the pending set empties.
          case _ => stash()
        }

      spawnBackupActor(pathToBackup, persistence)
      context become backingUp(pendingBackups + pathToBackup, persistence)
  }

  private def restore(path: CanonicalPath, persistence: ActorRef, pendingRestores: Set[CanonicalPath]): Unit = {
      def restoring(pendingRestores: Set[CanonicalPath]): Receive =
        generalQueries(persistence) orElse {
          // Unlike backingUp, this has no pending check, so every Restore spawns a worker
          // immediately, even for a path already being restored.
          case Restore(path: CanonicalPath) => restore(path, persistence, pendingRestores)
          // A RestoreFailed ends its restore as a Restored does.
          case r@(Restored(_, _) | RestoreFailed(_, _, _)) =>
            val path = r match { case Restored(p, _) => p; case RestoreFailed(p, _, _) => p }
            val nextPending = pendingRestores - path
            client ! r
            if (nextPending.isEmpty) {
              unstashAll()
              context become idle(persistence)
            } else {
              context become restoring(nextPending)
            }
          // Backups and any other unmatched messages wait here until the last restore reports.
          case _ => stash() // restore in progress
        }

      spawnRestoreActor(path, persistence)
      context become restoring(pendingRestores + path)
  }

  /**
   * The worker is given self as its service. Its name is "Restore@" plus the path text with each
   * '/' turned into '.', so a path printing as /a/b gives Restore@.a.b.
   */
  private def spawnRestoreActor(path: CanonicalPath, persistence: ActorRef): Unit = {
    context.actorOf(
      RestoreActor.props(informationModelRoot = informationModelRoot,
        rootPath = path,
        service = self,
        migration = migration,
        persistence = persistence)(informationmodelConfig.timeout.informationModelAsk),
      "Restore@" + path.toString.replace('/','.'))
  }

  /**
   * This mirrors spawnRestoreActor, except the worker receives the isBackupValue filter instead of
   * the migration and is named with the prefix "Backup@".
   */
  private def spawnBackupActor(startPath: CanonicalPath, persistence: ActorRef): Unit = {
    context.actorOf(
      BackupActor.props(informationModelRoot = informationModelRoot,
        startPath = startPath,
        service = self,
        isBackupValue = isBackupValue,
        persistence = persistence)(informationmodelConfig.timeout.informationModelAsk),
      "Backup@" + startPath.toString.replace('/','.'))
  }

}

object BackupAndRestoreServiceActor extends NameWithSequenceNumberSupport {
  /**
   * migration defaults to Map.empty, which is a partial function defined for no input.
   */
  def props(client: ActorRef,
            informationModelRoot: ActorRef,
            isBackupValue: (Path, VariableInfo[_]) => Boolean,
            persistenceProps: Props,
            migration: PartialFunction[(Path, VariableValue[_]), (Path, VariableValue[_])] = Map.empty) = Props(new BackupAndRestoreServiceActor(client, informationModelRoot,
    isBackupValue = isBackupValue,
    persistenceProps = persistenceProps,
    migration = migration))
}
