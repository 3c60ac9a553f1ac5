/*
 * Stores users, their subjects, role assignments, username/password credentials and the list of
 * recently logged-in subjects across several Slick tables. Each public method builds a DBIO
 * action, often stacked in EitherT. An expected business outcome, such as an existing user or a
 * missing subject, travels as Left and skips the remaining steps. Broken invariants, such as an
 * unexpected row count, make the action itself fail instead. The action is then run against the
 * opened database, and several writes are followed by a re-read that compares the stored user with
 * the expected one.
 */
package com.renvaro.controller.persistence.auth

import com.renvaro.controller.common.informationmodel.auth.{SubjectComponent, UserManagementResultComponent}
import com.renvaro.controller.common.informationmodel.auth.authentication.{Algorithm, Hash, Salt, UserNamePasswordCredentials}
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.persistence.implementation.slick.{SQLiteSlickComponent, createDBIOMonad}
import com.renvaro.controller.persistence.implementation.slick.fp.{EitherT, Monad}
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.environment.FatalErrorRaiseComponent
import com.renvaro.controller.persistence.{Isos, SlickDatabaseAccess}
import com.renvaro.controller.utils.text.StringUtil
import org.joda.time.DateTime

import scala.annotation.tailrec
import scala.concurrent.ExecutionContext

trait SlickAuthPersistenceDaoComponent extends AuthPersistenceDaoComponent {
  // The self type pulls in the table schema, the Slick driver, the database runners, the result
  // and role types, the information-model config and the actor system. The DAO below uses all of
  // these without owning them.
  this: SlickAuthPersistenceSchemaComponent with SQLiteSlickComponent with SlickDatabaseAccess with FatalErrorRaiseComponent
    with SubjectComponent with BasicRoleComponent with UserManagementResultComponent with InformationmodelConfigComponent
    with ActorSystemComponent ⇒

  import driver.api._
  import Isos.Implicits._
  import Isos.DateTime.viaMillisIso

  /**
   * Every method runs against the one database handle given here. Helpers return composable DBIO
   * or EitherT values, and only the public methods execute them.
   */
  class SlickAuthPersistenceDao(openedDatabase: OpenedDatabase) extends AuthPersistenceDao {

    /**
     * The dispatcher of the shared actor system runs the map and flatMap steps of the DBIO actions
     * built here.
     */
    private[this] implicit val executionContext: ExecutionContext = actorSystem.dispatcher
    /**
     * EitherT needs a Monad for DBIORW to chain steps. The instance must match the read-write
     * effect type that every helper returns.
     */
    private[this] implicit val dbIOMonad: Monad[DBIORW] = createDBIOMonad[Effect.Read with Effect.Write]

    private[this] type DBIORW[+R] = DBIOAction[R, NoStream, Effect.Read with Effect.Write]

    private[this] def lift[L,R](run: DBIORW[Either[L,R]]): EitherT[DBIORW, L, R] = EitherT[DBIORW, L, R](run)

    /**
     * Wraps a plain action as Right. If the action fails, that failure stays a failed action and
     * is never turned into a Left.
     */
    private[this] def liftRight[L,R](dbio: DBIORW[R]): EitherT[DBIORW, L, R] = EitherT.right(dbio)

    /**
     * On false this yields a failed action with a SlickAuthException, not a Left. A broken
     * assertion therefore aborts the whole composed action instead of returning a business result.
     */
    private[this] def assertEitherT[L](condition: Boolean)(msg: String): EitherT[DBIORW, L, GoodResult] = {
      if(condition) liftRight(DBIO.successful(GoodResult))
      else liftRight(DBIO.failed(throw new SlickAuthException(msg)))
    }

    /**
     * The condition is already known, so no database access happens. Both branches are by-name,
     * and only the chosen one is evaluated.
     */
    private[this] def liftConditionEitherT[L, R](cond: Boolean)(ifTrue: ⇒ R)(ifFalse: ⇒ L): EitherT[DBIORW, L, R] = {
      lift(DBIO.successful(if(cond) Right(ifTrue) else Left(ifFalse)))
    }

    /**
     * Same as liftConditionEitherT, except that the condition comes from a database action, such
     * as an exists query.
     */
    private[this] def liftCondition[L, R](dbio: DBIORW[Boolean])(ifTrue: ⇒ R)(ifFalse: ⇒ L): EitherT[DBIORW, L, R] = {
      lift {
        dbio map { condition ⇒ if(condition) Right(ifTrue) else Left(ifFalse) }
      }
    }

    /**
     * Turns a query result into a single value. No rows gives Left(left), and one row gives Right.
     * Two or more rows fail the action and list the rows in the message, because callers query by
     * a key they expect to be unique.
     */
    private[this] def eitherDBIOHeadOrLeft[L,R](left: ⇒ L)(dbio: DBIORW[Seq[R]]): DBIORW[Either[L,R]] = {
      dbio.flatMap {
        case Seq() ⇒ DBIO.successful(Left(left))
        case Seq(head) ⇒ DBIO.successful(Right(head))
        case seq ⇒
          DBIO.failed(throw new SlickAuthException(s"Expected exactly one result row, but got: ${seq.mkString("\n", "\n", "\n")}"))
      }
    }

    import SlickAuthPersistenceDao._

    /**
     * The user is matched by name case-insensitively or by the same quick-login id, and either
     * match gives UserAlreadyExists. The subject, user, role, credential and link rows are then
     * written in that order. The require lets only user id 1 arrive with a credential change date
     * already set.
     */
    override def addUser(user: StoredUser, usernamePasswordCredentials: UserNamePasswordCredentials): StoreNewUserResult = {
      require(
        user.userId == 1 || usernamePasswordCredentials.lastChangedOpt.isEmpty,
        "Last change date time of UserNamePasswordCredentials shouldn't be set when adding a user other then initial admin."
      )

      val checkIfUserDoesNotAlreadyExists: DBIORW[Either[UserAlreadyExists.type, GoodResult]] =
        // Lowercasing both sides makes "Admin" and "admin" count as the same name.
        Tables.Users.query
          .filter(u ⇒
            u.userName.toLowerCase === user.userName.toLowerCase
              || u.userId === user.userId
          )
          .exists.result
          .map { exists => liftCondToEither(!exists)(ifTrue = GoodResult)(ifFalse = UserAlreadyExists) }

      // The subject insert returns the row with its generated DB id. The user row needs that id as
      // its foreign key, so the subject must be written first.
      val addPersistentUser: DBIORW[Persistent.User] = for {
        subject  ← Tables.Subjects.subjectsWithDBId += Persistent.Subject(subjectId = user.subjectId)
        persUser = Persistent.User(
          subjectDBId = subject.subjectDBId,
          userName = user.userName,
          userId = user.userId,
          fullNameOpt = user.fullNameOpt,
          eMailOpt = user.eMailOpt
        )
        // The pattern 1 makes the action fail unless exactly one user row was inserted.
        1        ← Tables.Users.query += persUser
      } yield persUser

      val eitherT = for {
        _              ← lift(checkIfUserDoesNotAlreadyExists)
        persUser       ← liftRight(addPersistentUser)
        subjectInRoles = user.roles.map(Persistent.SubjectInRole(persUser.subjectDBId, _))
        _              ← liftRight(addSubjectInRoles(subjectInRoles))
        upc            ← liftRight(addUsernamePasswordCredential(usernamePasswordCredentials.algorithm, usernamePasswordCredentials.salt, usernamePasswordCredentials.hash, usernamePasswordCredentials.lastChangedOpt))
        _              ← liftRight(addUserHasUsernamePasswordCredentials(persUser, upc))
      } yield NewUserStored(user)

      // The composed action yields NewUserStored(user) on success or the Left value, such as
      // UserAlreadyExists.
      executeEitherDBIOmergeAction(openedDatabase, eitherT).execute
    }

    override def userForId(id: QuickLoginId): UserLookupResult = {
      userLookupResultForEither {
        getPersistentUserAndHisRolesById[SubjectDoesNotExist.type](id)
      }
    }

    override def userForUserName(userName: String): UserLookupResult = {
      userLookupResultForEither {
        // Name lookup is case-insensitive, matching the duplicate check in addUser.
        getPersistentUserAndItsRolesByFilterFct[SubjectDoesNotExist.type] { _.userName.toLowerCase === userName.toLowerCase }
      }
    }

    override def getAllUsers: Seq[StoredUser] = {
      executeAction(openedDatabase)(getAllUsersDBIO)
    }

    override def getUserByIdPrefix(userIdPrefix: String, width: Int, takeOpt: Option[Int]): Seq[StoredUser] = {
      // All users are loaded, because the zero-padded id is built in Scala and cannot be matched
      // in the query. takeOpt is applied only after the prefix filter.
      val dbio = getPersistentUsersAndTheirRolesBy(_ ⇒ true)(_.userId.asc)(None) map { persistentUsersAndTheirRoles ⇒
        // For example, width 4 turns id 42 into "0042", which matches the prefixes "0", "00",
        // "004" and "0042".
        val padder = (id: QuickLoginId) ⇒ StringUtil.padZeroesToTheLeft(width)(id.toString)
        val storedUsers = persistentUsersAndTheirRoles.collect{ case roles if padder(roles.persistentUser.userId).startsWith(userIdPrefix) ⇒ roles.toStoredUser }
        takeOpt.fold(storedUsers)(storedUsers.take)
      }

      executeAction(openedDatabase)(dbio)
    }

    override def getUserByNamePrefix(userNamePrefix: String, takeOpt: Option[Int]): Seq[StoredUser] = {
      val dbio = getPersistentUsersAndTheirRolesBy(_.userName startsWith userNamePrefix)(_.userName.asc)(takeOpt) map { _ map { _.toStoredUser } }
      executeAction(openedDatabase)(dbio)
    }

    /**
     * Looks the user up by quick-login id only. It then deletes the recently-logged-in entry, the
     * credentials, the role rows, the user row and finally the subject row. This order removes
     * every row that refers to the subject DB id before the subject row itself.
     */
    override def removeUser(user: StoredUser): RemoveUserResult = {
      def removeUserAndDropRoleAssociations(persistentUserAndHisRoles: PersistentUserAndHisRoles): DBIORW[RemoveUserResult] = {
        val size = persistentUserAndHisRoles.roles.size
        for {
          querySize ← Tables.SubjectInRole.query.filter(_.subjectDBId === persistentUserAndHisRoles.subjectDBId).delete
          // The number of deleted role rows must equal the number of roles just read, or the
          // action fails.
          if querySize == size
          1         ← Tables.Users.query.filter(_.subjectDBId === persistentUserAndHisRoles.subjectDBId).delete
          1         ← Tables.Subjects.query.filter(_.subjectDBId === persistentUserAndHisRoles.subjectDBId).delete
        } yield UserRemoved
      }

      def deleteFromRecentlyLoggedIn(subjectDBId: DBId): DBIORW[Int] = {
        Tables.RecentlyLoggedInSubjects.query.filter(_.subjectDBId === subjectDBId).delete
      }

      val eitherT = for {
        persUserAndHisRoles ← lift(getPersistentUserAndHisRolesById[RemoveUserResult](user.userId))
        _            ← liftRight(deleteFromRecentlyLoggedIn(persUserAndHisRoles.subjectDBId))
        _            ← liftRight(removeUsernamePasswordCredentials(persUserAndHisRoles.subjectDBId))
        removingUser ← liftRight(removeUserAndDropRoleAssociations(persUserAndHisRoles))
      } yield removingUser

      executeEitherDBIOmergeAction(openedDatabase, eitherT).execute
    }

    /**
     * First checks that the stored user matches the given one in every field. Roles the user
     * already has are filtered out, so duplicates are never inserted. A re-read then confirms the
     * stored user now has the union of old and new roles.
     */
    override def addRolesToUser(user: StoredUser, roles: Set[Role]): AddRolesResult = {
      val eitherT = for {
        _                               ← checkUsersExistsInThisForm[AddRolesResult](user)
        persUserAndHisRoles             ← lift(getPersistentUserAndHisRolesById[AddRolesResult](user.userId))
        // Set[Role] acts as a predicate here: a role is kept only when it is not yet assigned.
        rolesToAssign                   = roles.filterNot(persUserAndHisRoles.roles)
        subjectInRoles                  = rolesToAssign.map(Persistent.SubjectInRole(persUserAndHisRoles.subjectDBId, _))
        _                               ← liftRight[AddRolesResult, GoodResult](addSubjectInRoles(subjectInRoles))
        newUser                         = user.copy(roles = persUserAndHisRoles.roles ++ rolesToAssign)
        _                               ← reReadCheck[AddRolesResult](newUser)()
      } yield RolesAdded(newUser)

      executeEitherDBIOmergeAction(openedDatabase, eitherT).execute
    }

    override def removeRolesFromUser(user: StoredUser, roles: Set[Role]): RemoveRolesResult = {
      // The delete must hit exactly as many rows as there are roles to remove, otherwise the
      // action fails.
      def removeSubjectInRoles(persistentUserAndHisRoles: PersistentUserAndHisRoles, rolesToRemove: Set[Role]): DBIORW[GoodResult.type] = {
        val query = Tables.SubjectInRole.query.filter { sir ⇒
          (sir.subjectDBId === persistentUserAndHisRoles.subjectDBId) &&
            sir.role.inSetBind(rolesToRemove)
        }
        for {
          queryAmount ← query.delete
          if queryAmount == rolesToRemove.size
        } yield GoodResult
      }

      // Only roles the user actually has are removed. Removing the last role is refused with
      // NoRoleLeft before anything is deleted. For example, a user with {A, B} asked to drop {B,
      // C} keeps {A}.
      val eitherT = for {
        _                               ← checkUsersExistsInThisForm[RemoveRolesResult](user)
        persUserAndHisRoles             ← lift(getPersistentUserAndHisRolesById[RemoveRolesResult](user.userId))
        rolesToRemove                   = roles intersect persUserAndHisRoles.roles
        newRoles                        = persUserAndHisRoles.roles -- rolesToRemove
        // Only the Left branch matters here. The Right value is discarded, and the final result is
        // built from newUser.
        _                               ← liftConditionEitherT[RemoveRolesResult, RolesRemoved](newRoles.nonEmpty)(RolesRemoved(user))(NoRoleLeft)
        _                               ← liftRight[RemoveRolesResult, GoodResult.type](removeSubjectInRoles(persUserAndHisRoles, rolesToRemove))
        newUser                         = user.copy(roles = newRoles)
        _                               ← reReadCheck[RemoveRolesResult](newUser)()
      } yield RolesRemoved(newUser)

      executeEitherDBIOmergeAction(openedDatabase, eitherT).execute
    }

    /**
     * Fails with SubjectDoesNotExist if no user row has the id, and with
     * UserHasNoUserNamePasswordCredentials if there is no linked credential row.
     */
    override def getUsernamePasswordCredentials(user: StoredUser): GetUserNamePasswordCredentials = {
      val eitherT = for {
        persUser ← lift(getPersistentUser[GetUserNamePasswordCredentials](SubjectDoesNotExist)(user))
        cred     ← lift(getUsernamePwdCredentials[GetUserNamePasswordCredentials](UserHasNoUserNamePasswordCredentials)(persUser))
      } yield cred

      executeEitherDBIOmergeAction(openedDatabase, eitherT).execute
    }

    override def setUsernamePasswordCredentials(user: StoredUser, usernamePasswordCredentials: UserNamePasswordCredentials): ChangePasswordResult = {
      executeEitherDBIOmergeAction(openedDatabase, setUsernamePasswordCredentialsEitherT(user, usernamePasswordCredentials)).execute
    }

    /**
     * Refuses with CredentialsIncomplete unless the map has an entry for every stored user and no
     * others. It then sets each user's credentials within one composed action, and any failing
     * entry also becomes CredentialsIncomplete.
     */
    override def replaceUsernamePasswordCredentials(userCredentials: Map[StoredUser, UserNamePasswordCredentials]): ReplaceUsernamePasswordCredentialsResult = {
      def replace: EitherT[DBIORW, ReplaceUsernamePasswordCredentialsResult, ReplaceUsernamePasswordCredentialsResult] = {
        val eTs: Seq[EitherT[DBIORW, ChangePasswordResult with BadResult, ChangePasswordResult with GoodResult]] =
          userCredentials.map{ case (user, upc) ⇒ setUsernamePasswordCredentialsEitherT(user, upc) }(collection.breakOut)
        sequenceDBIORWEitherT(eTs).bimap( badChangePwdResults ⇒ CredentialsIncomplete, goodChangePwdResults ⇒ UsernamePasswordCredentialsReplaced)
      }

      val eitherT = for {
        allUsers ← liftRight[ReplaceUsernamePasswordCredentialsResult, Seq[StoredUser]](getAllUsersDBIO)
        // Users are compared as whole StoredUser values, so a stale copy of one user also makes
        // the sets differ.
        good     ← liftConditionEitherT[ReplaceUsernamePasswordCredentialsResult, ReplaceUsernamePasswordCredentialsResult](allUsers.toSet == userCredentials.keySet)(UsernamePasswordCredentialsReplaced)(CredentialsIncomplete)
        result   ← replace // result should be always UsernamePasswordCredentialsReplaced
      } yield UsernamePasswordCredentialsReplaced

      executeEitherDBIOmergeAction(openedDatabase, eitherT).execute
    }

    override def getFreeUserIds(uidStart: String, width: Int, desiredMaxResultAmount: Int): Seq[QuickLoginId] = {
      // All assigned quick-login ids are loaded into memory, and the search for free ids happens
      // in Scala.
      val assignedUserIds = executeAction(openedDatabase)(Tables.Users.query.map(_.userId).result).toSet

      getFreeUserIdsInternal(assignedUserIds)(uidStart, width, desiredMaxResultAmount)
    }

    /**
     * The user must match its stored form, and the new id must not belong to anyone. The update
     * must change exactly one row. The re-read then looks the user up under the new id, through
     * the default argument of reReadCheck.
     */
    override def storeNewQuickLoginId(user: StoredUser, newId: QuickLoginId): ChangeQuickLoginIdResult = {
      def newIdExists = {
        Tables.Users.query.filter(_.userId === newId).exists.result
      }

      def update: DBIORW[GoodResult] = {
        updateExactlyOneRow {
          Tables.Users.query.filter(_.userId === user.userId).map(_.userId).update(newId)
        }
      }

      val eitherT = for {
        _          ← checkUsersExistsInThisForm[ChangeQuickLoginIdResult](user)
        newUser    = user.copy(userId = newId)
        changeRes  ← liftCondition[ChangeQuickLoginIdResult, QuickLoginIdChanged](newIdExists.map{ !_ })(ifTrue = QuickLoginIdChanged(newUser))(ifFalse = QuickLoginIdAlreadyOccupied)
        _          ← liftRight[ChangeQuickLoginIdResult, GoodResult](update)
        _          ← reReadCheck[ChangeQuickLoginIdResult](newUser)()
      } yield changeRes

      executeEitherDBIOmergeAction(openedDatabase, eitherT).execute
    }

    /**
     * The stored form is checked first, so a stale StoredUser is rejected with
     * SubjectDoesNotExist. The update must touch exactly one row, and the re-read must show the
     * new full name.
     */
    override def storeNewFullName(user: StoredUser, newName: String): ChangeFullNameResult = {
      def update: DBIORW[GoodResult] = {
        updateExactlyOneRow {
          Tables.Users.query.filter(_.userId === user.userId).map(_.fullName).update(newName)
        }
      }

      val eitherT = for {
        _       <- checkUsersExistsInThisForm[ChangeFullNameResult](user)
        _       <- liftRight[ChangeFullNameResult, GoodResult](update)
        newUser = user.copy(fullNameOpt = Some(newName))
        _       <- reReadCheck[ChangeFullNameResult](newUser)()
      } yield FullNameChanged(newUser)

      executeEitherDBIOmergeAction(openedDatabase, eitherT).execute
    }

    /**
     * Works like storeNewFullName, but for the e-mail column.
     */
    override def storeNewEmailAddress(user: StoredUser, newMailAddress: String): ChangeEmailResult = {
      def update: DBIORW[GoodResult] = {
        updateExactlyOneRow {
          Tables.Users.query.filter(_.userId === user.userId).map(_.eMail).update(newMailAddress)
        }
      }

      val eitherT = for {
        _       ← checkUsersExistsInThisForm[ChangeEmailResult](user)
        _       ← liftRight[ChangeEmailResult, GoodResult](update)
        newUser = user.copy(eMailOpt = Some(newMailAddress))
        _       ← reReadCheck[ChangeEmailResult](newUser)()
      } yield EmailChanged(newUser)

      executeEitherDBIOmergeAction(openedDatabase, eitherT).execute
    }

    /**
     * Reads the recently-logged-in entries newest first and attaches each subject's user row and
     * roles. Entries whose subject has no user row are dropped.
     */
    override def recentlyLoggedInSubjects: Seq[RecentlyLoggedInSubject] = {
      val query = {
        Tables.RecentlyLoggedInSubjects.query
          .sortBy(_.lastLogin.desc)
          .join(Tables.Subjects.query).on(_.subjectDBId === _.subjectDBId)
          .map{ case (recentlyLoggedInSubjects, subjects) ⇒ (subjects.subjectDBId, subjects.subjectId, recentlyLoggedInSubjects.lastLogin) }
          .joinLeft(
            Tables.Users.query.joinLeft(Tables.SubjectInRole.query).on(_.subjectDBId === _.subjectDBId)
              .map{ case (users, subjectInRoleRepOpt) ⇒ (users, subjectInRoleRepOpt.map(_.role)) }
          )
          .on(_._1 === _._1.subjectDBId)
          .map{ case ((_, subjectId, lastLogin), usersAndRoleOptOpt) ⇒ ((subjectId, lastLogin), usersAndRoleOptOpt) }
      }

      // A single query is run, so the transaction only groups that read.
      val result = executeActionTransactionally(openedDatabase)(query.result)

      import com.renvaro.controller.utils.collection.immutable._

      // Rows are grouped per subject id and login time, and then per user row, collecting that
      // user's roles into a set. headOption takes the user, if there is one.
      val grouped = {
        result
          .groupOptByKeepOrder
          .valuesAs[Vector]
          .map {
            case (idAndLastLogin, persUserAndRoleOpt) ⇒
              idAndLastLogin → persUserAndRoleOpt.groupOptByKeepOrder.valuesAs[Set].headOption
          }
      }

      grouped flatMap {
        case ((_, _), None) ⇒ None
        case ((_, lastLogin), Some(persUserAndRoles)) ⇒
          val storedUser = PersistentUserAndHisRoles.applyTupled(persUserAndRoles).toStoredUser
          Some(RecentlyLoggedInSubject(storedUser, lastLogin))
      }
    }

    override def addRecentlyLoggedIn(subject: Subject): Unit = {
      val now = DateTime.now

      addRecentlyLoggedInWithTimestamp(subject, now)
    }

    /**
     * Takes the timestamp as a parameter, so a caller can supply a fixed time instead of the
     * current one. The subject lookup, the upsert and the truncation run in one transaction.
     */
    private[persistence] def addRecentlyLoggedInWithTimestamp(subject: Subject, now: DateTime): Unit = {
      def getPersistentSubject(subject: Subject) = {
        for {
          // The pattern needs exactly one subject row. Zero rows or several rows fail the action.
          Seq(persSubject) ← Tables.Subjects.query.filter(_.subjectId === subject.subjectId).result
        } yield persSubject
      }

      def upsert(persSubject: Persistent.Subject) = {
        updateExactlyOneRow {
          // Insert-or-update keeps at most one entry per subject and only refreshes lastLogin when
          // the subject is already listed.
          Tables.RecentlyLoggedInSubjects.query.insertOrUpdate {
            Persistent.RecentlyLoggedInSubject(subjectDBId = persSubject.subjectDBId, lastLogin = now)
          }
        }
      }

      // keeps only the configured amount of most recent logins
      def truncate(): DBIORW[Int] = {
        // Every subject beyond the first maxRecentlyLoggedInSubjects, newest first, is deleted.
        // For example, with a limit of 5 and 7 entries, the two oldest are removed.
        Tables.RecentlyLoggedInSubjects.query.filter {
          _.subjectDBId.in(
            Tables.RecentlyLoggedInSubjects.query.sortBy(_.lastLogin.desc).map(_.subjectDBId).drop(
              informationmodelConfig.settings.maxRecentlyLoggedInSubjects
            )
          )
        }.delete
      }

      val dbio = for {
        persSubject ← getPersistentSubject(subject)
        _           ← upsert(persSubject)
        _           ← truncate()
      } yield ()

      executeActionTransactionally(openedDatabase)(dbio)
    }

    /**
     * Empties every auth table in one transaction. Link and child tables are cleared before Users
     * and Subjects, so no row is left pointing at a deleted one.
     */
    override def deleteAllLocalUsers(): Unit = {
      val dbio = {
        Tables.RecentlyLoggedInSubjects.query.delete andThen
        Tables.UserHasCredentials.query.delete andThen
        Tables.UsernamePasswordCredentials.query.delete andThen
        Tables.Credentials.query.delete andThen
        Tables.SubjectInRole.query.delete andThen
        Tables.Users.query.delete andThen
        Tables.Subjects.query.delete
      }

      executeActionTransactionally(openedDatabase)(dbio)
    }

    /**
     * A batch insert reports an optional row count. The pattern Some(s) makes the action fail
     * unless every role row was written.
     */
    private[this] def addSubjectInRoles(subjectInRoles: Set[Persistent.SubjectInRole]): DBIORW[GoodResult] = {
      val s = subjectInRoles.size
      for {
        Some(`s`) <- Tables.SubjectInRole.query ++= subjectInRoles
      } yield GoodResult
    }

    /**
     * Sorting and take are applied to the users before the role join. takeOpt therefore counts
     * users, not user-role rows.
     */
    private[this] def getPersistentUsersAndTheirRolesBy[S]
    (filterBy: Tables.Users ⇒ Rep[Boolean])(sortBy: Tables.Users ⇒ slick.lifted.ColumnOrdered[S])(takeOpt: Option[Int]): DBIORW[Seq[PersistentUserAndHisRoles]] = {
      val query = {
        val q = {
          Tables.Users.query
            .filter { filterBy }
            .sortBy{ sortBy }
        }
        takeOpt.fold(q){ num =>
          q.take(num)
        }
          .joinLeft(Tables.SubjectInRole.query).on(_.subjectDBId === _.subjectDBId)
          .map{ case (users, subjectInRoleRepOpt) ⇒ (users, subjectInRoleRepOpt.map(_.role)) }
      }

      import com.renvaro.controller.utils.collection.immutable._

      // Grouping by user row collects each user's roles into a set. A user without roles ends up
      // with an empty set.
      for(seq ← query.result) yield {
        seq
          .groupOptByKeepOrder
          .valuesAs[Set]
          .map{ PersistentUserAndHisRoles.applyTupled }
      }
    }

    /**
     * A val, but only an action description: each run of it queries the database again.
     */
    private[this] val getAllUsersDBIO: DBIORW[Seq[StoredUser]] = {
      getPersistentUsersAndTheirRolesBy(_ ⇒ true)(_.userName.asc)(None) map { _ map { _.toStoredUser } }
    }

    /**
     * The query takes at most one user, so eitherDBIOHeadOrLeft sees either no row, giving
     * SubjectDoesNotExist, or one row.
     */
    private[this] def getPersistentUserAndItsRolesByFilterFct[Bad >: SubjectDoesNotExist.type](filterBy: Tables.Users ⇒ Rep[Boolean]): DBIORW[Either[Bad, PersistentUserAndHisRoles]] = {
      eitherDBIOHeadOrLeft(left = SubjectDoesNotExist : Bad) {
        getPersistentUsersAndTheirRolesBy(filterBy)(_.userName.asc)(Some(1))
      }
    }

    private[this] def getPersistentUserAndHisRolesById[Bad >: SubjectDoesNotExist.type](userId: QuickLoginId): DBIORW[Either[Bad, PersistentUserAndHisRoles]] = {
      getPersistentUserAndItsRolesByFilterFct(_.userId === userId)
    }

    /**
     * Unlike the role lookups, this reads only the user row, and the caller chooses the Left
     * value.
     */
    private[this] def getPersistentUser[Bad](bad: ⇒ Bad)(user: StoredUser): DBIORW[Either[Bad, Persistent.User]] = {
      eitherDBIOHeadOrLeft(left = bad) {
        Tables.Users.query.filter(_.userId === user.userId).result
      }
    }

    /**
     * Follows the user's credential links and keeps only those that point to a username/password
     * row. More than one such credential fails the action through eitherDBIOHeadOrLeft.
     */
    private[this] def getUsernamePwdCredentials[Bad](bad: ⇒ Bad)(persistentUser: Persistent.User): DBIORW[Either[Bad, UserNamePasswordCredentialsOfUser]] = {
      eitherDBIOHeadOrLeft(left = bad) {
        Tables.UserHasCredentials.query
          .filter(_.userDBId === persistentUser.subjectDBId)
          .join(Tables.UsernamePasswordCredentials.query).on(_.credentialsDBId === _.credentialsDBId)
          .result
          .map {
            _ map {
              case ((_, upc)) ⇒
                UserNamePasswordCredentialsOfUser(
                  UserNamePasswordCredentials(algorithm = upc.algorithm, salt = upc.salt, hash = upc.hash,
                    lastChangedOpt = upc.lastChangedOpt)
                )
            }
          }
      }
    }

    private[this] def addUsernamePasswordCredential(algorithm: Algorithm, salt: Salt, hash: Hash, lastChangedOpt: Option[DateTime]): DBIORW[Persistent.UserNamePasswordCredentials] = {
      for {
        credentials ← Tables.Credentials.subjectsWithDBId += Persistent.Credentials()
        upc         = Persistent.UserNamePasswordCredentials(credentials.dbId, algorithm = algorithm, salt = salt, hash = hash, lastChangedOpt = lastChangedOpt)
        1           ← Tables.UsernamePasswordCredentials.query += upc
      } yield upc
    }

    private[this] def addUserHasUsernamePasswordCredentials(persUser: Persistent.User, upc: Persistent.UserNamePasswordCredentials): DBIORW[GoodResult] = {
      updateExactlyOneRow {
        Tables.UserHasCredentials.query += {
          Persistent.UserHasCredentials(persUser.subjectDBId, upc.credentialsDBId)
        }
      }
    }

    private[this] def userLookupResultForEither(eitherDBIORW: DBIORW[Either[SubjectDoesNotExist.type, PersistentUserAndHisRoles]]): UserLookupResult = {
      executeAction(openedDatabase) {
        eitherDBIORW map {
          _ .right.map { persistentUserAndHisRoles ⇒ FoundUser(persistentUserAndHisRoles.toStoredUser) }.merge
        }
      }
    }

    /**
     * Finds the user's username/password credential ids and deletes their link, detail and base
     * rows in that order. Each delete must hit exactly one row, so the user must have exactly one
     * such credential, or the action fails.
     */
    private[this] def removeUsernamePasswordCredentials(persUserSubjectId: DBId): DBIORW[GoodResult] = {
      val getUPCredIdsOfUser = Tables.UserHasCredentials.query.filter { uhc ⇒
        uhc.userDBId === persUserSubjectId && uhc.credentialsDBId.in(Tables.UsernamePasswordCredentials.query.map(_.credentialsDBId))
      }.map(_.credentialsDBId)

      def uhcQuery(credIds: Seq[Long]) = Tables.UserHasCredentials.query.filter(_.credentialsDBId.inSetBind(credIds))
      def upcQuery(credIds: Seq[Long]) = Tables.UsernamePasswordCredentials.query.filter(_.credentialsDBId.inSetBind(credIds))
      def credentialsQuery(credIds: Seq[Long]) = Tables.Credentials.query.filter(_.dbId.inSetBind(credIds))

      for {
        cIds <- getUPCredIdsOfUser.result
        1 <- uhcQuery(cIds).delete
        1 <- upcQuery(cIds).delete
        1 <- credentialsQuery(cIds).delete
      } yield GoodResult
    }

    /**
     * The whole stored user, including roles, full name and e-mail, must equal the given one. Any
     * difference counts as SubjectDoesNotExist, which rejects changes based on an outdated copy.
     */
    private[this] def checkUsersExistsInThisForm[Bad >: SubjectDoesNotExist.type](user: StoredUser): EitherT[DBIORW, Bad, GoodResult] = {
      for {
        persUserAndHisRoles <- lift(getPersistentUserAndHisRolesById[Bad](user.userId))
        good                <- liftConditionEitherT[Bad, GoodResult.type](persUserAndHisRoles.toStoredUser == user)(GoodResult)(SubjectDoesNotExist)
      } yield good
    }

    /**
     * Reads the user back after a write. A mismatch fails the action through assertEitherT instead
     * of returning a Left. The userId parameter defaults to the id of the new user.
     */
    private[this] def reReadCheck[Bad >: SubjectDoesNotExist.type](newUser: StoredUser)(userId: QuickLoginId = newUser.userId): EitherT[DBIORW, Bad, GoodResult] = {
      for {
        persUserAndHisRoles <- lift(getPersistentUserAndHisRolesById[Bad](userId))
        result              <- assertEitherT[Bad](persUserAndHisRoles.toStoredUser == newUser)("Re-read just now updated user is not equal to saved/updated user.")
      } yield GoodResult
    }

    /**
     * The pattern 1 makes the action fail when the update or insert touched zero rows or more than
     * one.
     */
    private[this] def updateExactlyOneRow(dbio: DBIORW[Int]): DBIORW[GoodResult] = {
      for {
        1 ← dbio
      } yield GoodResult
    }

    /**
     * Checks the stored form, then either adds a first credential or replaces the existing one
     * with a new credential row and a new link.
     */
    private[this] def setUsernamePasswordCredentialsEitherT(user: StoredUser, usernamePasswordCredentials: UserNamePasswordCredentials)
    : EitherT[DBIORW, ChangePasswordResult with BadResult, ChangePasswordResult with GoodResult] = {

      def setUsernamePwdCredentialsMapped(persUser: Persistent.User): DBIORW[Either[ChangePasswordResult with BadResult, ChangePasswordResult with GoodResult]] = {
        // Missing credentials come back as a Left here. That Left is not an error: it selects the
        // branch that adds the first credential.
        getUsernamePwdCredentials[GetUserNamePasswordCredentials](UserHasNoUserNamePasswordCredentials)(persUser) flatMap { upcEither ⇒
          (upcEither match {
            case Left(UnAuthorizedAccess) ⇒ DBIO.successful(Left(UnAuthorizedAccess))
            case Left(SubjectDoesNotExist) ⇒ DBIO.successful(Left(SubjectDoesNotExist))
            case Left(UserHasNoUserNamePasswordCredentials) ⇒

              // This require runs when the action runs, inside flatMap. A set change date then
              // throws at that point.
              require(
                usernamePasswordCredentials.lastChangedOpt.isEmpty,
                "Last change date time of new UserNamePasswordCredentials shouldn't be set when there was no existing UserNamePasswordCredentials"
              )
              for {
                persUPC ← addUsernamePasswordCredential(usernamePasswordCredentials.algorithm, usernamePasswordCredentials.salt, usernamePasswordCredentials.hash, usernamePasswordCredentials.lastChangedOpt)
                _       ← addUserHasUsernamePasswordCredentials(persUser, persUPC)
              } yield Right(PasswordChanged)

            case Right(UserNamePasswordCredentialsOfUser(_)) ⇒
              for {
                // The old credential rows are deleted before the new ones are added, so the user
                // keeps exactly one username/password credential.
                _       ← removeUsernamePasswordCredentials(persUser.subjectDBId)
                persUPC ← addUsernamePasswordCredential(usernamePasswordCredentials.algorithm, usernamePasswordCredentials.salt, usernamePasswordCredentials.hash, usernamePasswordCredentials.lastChangedOpt)
                _       ← addUserHasUsernamePasswordCredentials(persUser, persUPC)
              } yield Right(PasswordChanged)
          }) map { badOrGood ⇒ badOrGood }
        }
      }

      for {
        _        ← checkUsersExistsInThisForm[ChangePasswordResult with BadResult](user)
        persUser ← lift(getPersistentUser[ChangePasswordResult with BadResult](SubjectDoesNotExist)(user))
        good     ← lift(setUsernamePwdCredentialsMapped(persUser))
      } yield good
    }

    /**
     * Prints the content of all auth tables to stdout.
     */
    private[auth] def showAllTables(): Unit = {
      println("=" * 100)
      println("TABLES:")

      // Reads all rows of one table and prints each on its own indented line, or a marker line
      // when the table is empty.
      def showTable(tq: TableQuery[_ <: Table[_]]): Unit = {
        println(s"  ${tq.baseTableRow.tableName}:")
        val entries: Seq[_] = executeAction(openedDatabase)(tq.result)
        println(
          if(entries.isEmpty) "    [no rows in table]".toUpperCase
          else entries.mkString("    ", "\n    ", "")
        )
      }

      showTable(Tables.Subjects.query)
      showTable(Tables.Users.query)
      showTable(Tables.SubjectInRole.query)
      showTable(Tables.Credentials.query)
      showTable(Tables.UserHasCredentials.query)
      showTable(Tables.UsernamePasswordCredentials.query)
      showTable(Tables.RecentlyLoggedInSubjects.query)

      println("=" * 100)
    }
  }

  object SlickAuthPersistenceDao {

    /**
     * Searches ids from 1 up to 10^width − 1 that are not assigned, zero-padded to width. The
     * search starts with ids beginning with uidStart and shortens the prefix until enough are
     * found. The result can hold fewer than desiredMaxResultAmount ids once the prefix is empty.
     */
    private[auth] def getFreeUserIdsInternal(assignedUserIds: Set[QuickLoginId])(uidStart: String, width: Int, desiredMaxResultAmount: Int): Seq[QuickLoginId] = {
      // The stream is lazy, so padding and filtering only happen for the ids that are actually
      // inspected.
      val numbers = (1 until math.pow(10, width).toInt).toStream
      val freeIds = numbers.filter(!assignedUserIds.contains(_))
      val paddedFreeIds = freeIds.map(id ⇒ StringUtil.padZeroesToTheLeft(width)(id.toString))

      // shortens the prefix one character at a time until enough free ids are found
      @tailrec
      def rec(prefix: String, foundSoFar: Seq[QuickLoginId]): Seq[QuickLoginId] = {
        val toFind = desiredMaxResultAmount - foundSoFar.length
        // For example, with width 2, uidStart "12", assigned {12, 13} and 3 wanted: prefix "12"
        // finds nothing. Prefix "1" then finds 10, 11 and 14, which fills the result.
        val newlyFound = paddedFreeIds.filter(_.startsWith(prefix)).map(_.toInt).filter(!foundSoFar.toSet.contains(_)).take(toFind)
        val found = foundSoFar ++ newlyFound
        // An empty prefix has already matched every free id, so recursing further would find
        // nothing new.
        if(prefix.isEmpty || found.length >= desiredMaxResultAmount) found
        else rec(prefix.init, found)
      }

      rec(uidStart, Vector.empty)
    }

    private def liftCondToEither[L, R](condition: Boolean)(ifTrue: R)(ifFalse: L): Either[L, R] = {
      if(condition) Right(ifTrue) else Left(ifFalse)
    }

    private case class PersistentUserAndHisRoles(persistentUser: Persistent.User, roles: Set[Role]) {
      def subjectDBId: DBId = persistentUser.subjectDBId

      /**
       * A val, so the StoredUser is built once, when the instance is created.
       */
      val toStoredUser: StoredUser = {
        StoredUser(
          persistentUser.userName,
          persistentUser.userId,
          roles,
          persistentUser.fullNameOpt,
          persistentUser.eMailOpt
        )
      }
    }

    private object PersistentUserAndHisRoles {
      /**
       * Builds an instance from a (user row, role set) pair, which is the shape the grouped query
       * results have.
       */
      val applyTupled = (apply _).tupled
    }
  }
}
