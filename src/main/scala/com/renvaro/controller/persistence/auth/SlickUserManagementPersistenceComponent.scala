/*
 * Keeps users, credentials, roles and recent logins in an SQLite database through Slick. On
 * construction it builds migration settings from the actor system's config, with the storage path
 * replaced. It then queues a task on a one-at-a-time dispatcher that migrates or initializes the
 * database and creates the DAO. Every operation below queues its DAO call on that same dispatcher
 * and returns the resulting Future. So each call lands behind the initialization task, and the DAO
 * is only used from that dispatcher.
 */
package com.renvaro.controller.persistence.auth

import java.io.File

import akka.actor.ActorSystem

import scala.concurrent.Future
import com.renvaro.controller.common.informationmodel.auth.{
  SubjectComponent,
  UserManagementPersistenceComponent,
  UserManagementResultComponent
}
import com.renvaro.controller.common.informationmodel.auth.authentication.{
  UserNamePasswordCredentials,
  Credentials,
  SessionComponent
}
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.persistence.{
  SQLiteDatabaseMigrationSettings,
  SQLiteSlickDatabaseMigrationComponent
}
import com.renvaro.controller.persistence.implementation.slick.SQLiteSlickComponent
import com.renvaro.controller.utils.akka.{
  ActorSystemComponent,
  OneAtATimeDispatcherComponent
}
import com.renvaro.controller.utils.logging.Logging

trait SlickUserManagementPersistenceComponent
    extends UserManagementPersistenceComponent {
  // The self-type supplies the domain types (StoredUser, Role, the result types), the database
  // opening and migration helpers, the dispatcher factory and the logger used below.
  self: SubjectComponent with BasicRoleComponent with SessionComponent
  with UserManagementResultComponent with InformationmodelConfigComponent
  with SlickAuthPersistenceDaoComponent with SQLiteSlickComponent
  with OneAtATimeDispatcherComponent with ActorSystemComponent
   with SQLiteSlickDatabaseMigrationComponent with Logging =>

  val actorSystem: ActorSystem

  // Initialization
  def storagePath: File

  /**
   * Read once from the config under ConfigPath, then given this component's storagePath. The
   * strict migration val forces it during construction, so storagePath must already return a
   * usable value by then.
   */
  private[this] lazy val migrationSettings
      : SQLiteDatabaseMigrationSettings = {
    SlickUserManagementPersistenceComponent
      .migrationSettings(actorSystem)
      .copy(storagePath = storagePath)

  }

  /**
   * Runs the "Auth" migration against the settings above; it is only invoked inside the
   * initialization task.
   */
  final val migration = SQLiteJDBCSlickDatabaseMigration(migrationSettings, "Auth")

  /**
   * Taken from the same settings the migration uses, so the lazily opened database and the
   * migrated file are the same file.
   */
  final protected[this] val databaseFile = migrationSettings.databaseFile

  /** The blocking queries of SlickDatabaseAccess run on this file, opened on first use. */
  protected[this] lazy val database = openDatabaseFileBased(databaseFile).database

  /**
   * Serializes all work of this component. Every DAO access goes through it, which is what makes
   * the unsynchronized vars below usable.
   */
  private[this] val dispatcher = createOneAtATimeDispatcher

  /**
   * Stays null until the initialization task has run; it is assigned only inside that task.
   */
  private[this] var openDB: OpenedDatabase = _
  private[this] var dao: SlickAuthPersistenceDao = _ // scalastyle:ignore var.field

  // Queued before any other call can be made, so later dispatches see openDB and dao set. A
  // failure is only logged, on the actor system's dispatcher, and is not rethrown to callers.
  dispatcher
    .dispatch {
      openDB =
        migration.migrateOrInitialize(migrationSettings.databaseFile).openedDatabase
      // DAO
      dao = new SlickAuthPersistenceDao(openDB)
    }
    .failed
    .foreach(x => logger.error("Failed to initialize auth DAO", x))(actorSystem.dispatcher)

  // Implementation of the public interface

  override def allUsers: Future[Seq[StoredUser]] = {
    dispatcher.dispatch {
      dao.getAllUsers
    }
  }

  /**
   * The width defaults to the configured quick-login id width; maxCountOpt = None passes no limit
   * to the DAO.
   */
  override def findUsersById(quickLoginIdStart: String,
                             quickLoginIdWidth: Int =
                               informationmodelConfig.settings.quickLoginIdWidth,
                             maxCountOpt: Option[Int] = None
  ): Future[Seq[StoredUser]] = {
    dispatcher.dispatch {
      dao.getUserByIdPrefix(quickLoginIdStart, quickLoginIdWidth, maxCountOpt)
    }
  }

  def storedUserForId(id: QuickLoginId): Future[UserLookupResult] = {
    dispatcher.dispatch {
      dao.userForId(id)
    }
  }

  def storedUserForUserName(userName: String): Future[UserLookupResult] = {
    dispatcher.dispatch {
      dao.userForUserName(userName)
    }
  }

  override def findUsersByName(userNameStart: String,
                               maxCountOpt: Option[Int] = None
  ): Future[Seq[StoredUser]] = {
    dispatcher.dispatch {
      dao.getUserByNamePrefix(userNameStart, maxCountOpt)
    }
  }

  /**
   * desiredMaxResultAmount follows a defaulted parameter. Callers that want the default width must
   * therefore pass it by name, for example requestFreeUserIds("12", desiredMaxResultAmount = 5).
   */
  override def requestFreeUserIds(uidStart: String,
                         quickLoginIdWidth: Int =
                           informationmodelConfig.settings.quickLoginIdWidth,
                         desiredMaxResultAmount: Int
  ): Future[Seq[QuickLoginId]] = {
    dispatcher.dispatch {
      dao.getFreeUserIds(uidStart,
        quickLoginIdWidth,
        desiredMaxResultAmount
      )
    }
  }

  override def recentlyAuthenticatedSubjects
    : Future[Seq[RecentlyLoggedInSubject]] = {
    dispatcher.dispatch(dao.recentlyLoggedInSubjects)
  }

  protected[this] override def addRecentlyLoggedIn(
    subject: Subject): Future[Unit] = {
    dispatcher.dispatch(dao.addRecentlyLoggedIn(subject))
  }

  override protected[this] def getUsernamePasswordCredentials(
    user: StoredUser): Future[GetUserNamePasswordCredentials] = {
    dispatcher.dispatch {
      user match {
        // Any non-null StoredUser matches here; only a null user would reach the fallback case.
        case s: StoredUser =>
          dao.getUsernamePasswordCredentials(s)
        case x =>
          throw new UnsupportedOperationException(s"Unsupported Subject $x")
      }
    }
  }

  override protected[this] def storeNewUser(
    user: NewUser,
    credentials: Credentials
  ): Future[StoreNewUserResult] = {
    dispatcher.dispatch {
      credentials match {
        case x: UserNamePasswordCredentials =>
          // The NewUser is converted to a StoredUser before being stored together with its
          // username/password credentials.
          dao.addUser(user.toStoredUser, x)
        case x =>
          // Thrown inside the dispatched task, so it surfaces as a failed Future rather than being
          // thrown to the caller.
          throw new UnsupportedOperationException(s"Unsupported Credentials $x")
      }
    }
  }

  // UserManagementComponent implementation
  override protected[this] def deleteUser(
    user: StoredUser): Future[RemoveUserResult] = {
    dispatcher.dispatch(dao.removeUser(user))
  }

  override protected[this] def storeNewCredentials(user: StoredUser,
                                          credentials: Credentials
  ): Future[ChangePasswordResult] = {
    dispatcher.dispatch {
      credentials match {
        case x: UserNamePasswordCredentials =>
          dao.setUsernamePasswordCredentials(user, x)
        case x =>
          throw new UnsupportedOperationException(s"Unsupported Credentials $x")
      }
    }
  }

  /**
   * Hands the whole map to the DAO in one dispatched task, so no other call from this component
   * runs between the replacements.
   */
  override protected[this] def replaceUsernamePasswordCredentials(
    userCredentials: Map[StoredUser, UserNamePasswordCredentials],
  ): Future[ReplaceUsernamePasswordCredentialsResult] = {
    dispatcher.dispatch {
      dao.replaceUsernamePasswordCredentials(userCredentials)
    }
  }

  override protected[this] def storeNewQuickLoginId(
    user: StoredUser,
    newId: QuickLoginId): Future[ChangeQuickLoginIdResult] = {
    dispatcher.dispatch(dao.storeNewQuickLoginId(user, newId))
  }

  override protected[this] def storeNewFullName(
    user: StoredUser,
    newName: String): Future[ChangeFullNameResult] = {
    dispatcher.dispatch(dao.storeNewFullName(user, newName))
  }

  override protected[this] def storeNewEmail(
    user: StoredUser,
    newMailAddress: String): Future[ChangeEmailResult] = {
    dispatcher.dispatch(dao.storeNewEmailAddress(user, newMailAddress))
  }

  override protected[this] def addNewRoles(
    subject: Subject,
    roles: Set[Role]
  ): Future[AddRolesResult] = {
    dispatcher.dispatch {
      // Roles can only be attached to stored users; any other Subject fails the returned Future.
      subject match {
        case u: StoredUser => dao.addRolesToUser(u, roles)
        case x =>
          throw new UnsupportedOperationException(s"Unsupported Subject $x")
      }
    }
  }

  override protected[this] def deleteRoles(
    subject: Subject,
    roles: Set[Role]
  ): Future[RemoveRolesResult] = {
    dispatcher.dispatch {
      subject match {
        case u: StoredUser => dao.removeRolesFromUser(u, roles)
        case x =>
          throw new UnsupportedOperationException(s"Unsupported Subject $x")
      }
    }
  }

  override protected[this] def deleteAllUsers(
  ): Future[Unit] = {
    dispatcher.dispatch {
      // Delegates to the DAO's deletion of local users, queued behind any earlier calls.
      dao.deleteAllLocalUsers()
    }
  }
}

object SlickUserManagementPersistenceComponent {
  /**
   * Config subtree holding the auth database's migration settings.
   */
  val ConfigPath = "com.renvaro.controller.persistence.AuthPersistenceDatabase"

  /**
   * getConfig throws if ConfigPath is absent, so a missing section fails construction of the
   * component.
   */
  def migrationSettings(system: ActorSystem): SQLiteDatabaseMigrationSettings =
    SQLiteDatabaseMigrationSettings(system.settings.config.getConfig(ConfigPath))
}
