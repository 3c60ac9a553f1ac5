package com.renvaro.controller.common.informationmodel.auth

import com.renvaro.controller.common.informationmodel.auth.UserManagementMode.{QuickLogin, UserNamePassword}
import com.renvaro.controller.common.informationmodel.auth.authentication.{AuthenticationComponent, LocalSessionManagementComponent, Password, SessionComponent}
import com.renvaro.controller.common.informationmodel.auth.authorization.{AuthorizationComponent, BasicRoleComponent}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events.{EventSinkComponent, Events}
import com.renvaro.controller.utils.akka.ActorSystemComponent
import com.renvaro.controller.utils.logging.Logging
import com.renvaro.controller.utils.text.LocalizationComponent
import org.joda.time.DateTime

import scala.concurrent.{Future, SyncVar}

import com.renvaro.controller.utils.concurrent._

import scala.util.Try

/**
 * Provides a `UserManagementComponent` that:
 *
 *  - executes user management operations (add, delete, reset password) only if the performing session
 *    is active and authorized
 *  - notifies registered listeners about added, changed and deleted users
 *  - provides useful functionality like generating one-time passwords/pins for all users
 *    (using `createOneTimePinsForAllUsers/Passwords`)
 *
 */
trait DefaultUserManagementComponent extends UserManagementComponent with EventSinkComponent with LocalizationComponent {
  self: SubjectComponent with SessionComponent
    with AuthenticationComponent
    with AuthorizationComponent
    with BasicRoleComponent
    with PasswordGeneratorComponent
    with UserManagementModeComponent
    with UserManagementResultComponent
    with UserManagementPersistenceComponent
    with LocalSessionManagementComponent
    with ActorSystemComponent
    with Logging
    with InformationmodelConfigComponent =>

  protected[this] implicit def executionContext: scala.concurrent.ExecutionContext

  // operations to be performed when the local user changes
  private[this] val onUserChangedListeners = new SyncVar[Set[LocalUserChangedListener]]()
  // SyncVar starts empty and take blocks until a value is present, so this initial put must happen
  // before any listener is registered, or the first registration would wait forever.
  onUserChangedListeners.put(Set.empty)

  // listener registration
  final def registerOnUserChangedListener(listener: LocalUserChangedListener): Unit = {
    // take empties the SyncVar until the put refills it, so concurrent register and unregister
    // calls run one at a time and none of their updates is lost.
    onUserChangedListeners.put(onUserChangedListeners.take + listener)
  }
  final def unregisterOnUserChangedListener(listener: LocalUserChangedListener): Unit = {
    onUserChangedListeners.put(onUserChangedListeners.take - listener)
  }
  final protected[this] def notifyOnChangeListeners(op: LocalUserChangedListener => Unit): Unit = {
    // get leaves the set in place. Each listener runs as its own task on the execution context, so
    // a slow or throwing listener neither delays the caller nor stops the others, and there is no
    // fixed call order.
    onUserChangedListeners.get foreach {listener => executionContext.execute(Runnable(op(listener)))}
  }

  /*
   * Helper for uniform checking of prerequisites and response
   * All operations have to check for an active session and sufficient privileges
   * (some operations may be executed for the logged-in user with lower privileges so the permission check needs to be adapted)
   */
  private[this] def withAuthorizedSession[A >: UnAuthorizedAccess.type <: Result](
      session: Session)(specificAccess: PermissionProfile => Boolean)
      (op: => Future[A]): Future[A] = {
    // op is by-name, so a store operation is never started for an inactive or unauthorized
    // session. The lower bound on A lets UnAuthorizedAccess be returned as any result type.
    if (session.isActive && specificAccess(permissionProfile(session))) {
      val result = op
      result foreach {
        // if a user subject's properties change the session needs to be updated to reflect the change
        // (e.g., if the subject's role is altered the current session's role should be changed as well
        case GoodChangeSubjectResult(subject) if subject.subjectId == session.subject.subjectId =>
          // This runs after the caller already holds the result. The replacement session is built
          // before the old one is closed, so currentSession never points at a closed session.
          currentSession = newSession(subject, session.channel, session.subjectMustChangePassword)
          session.close()
        case _ =>
      }
      result
    } else {
      Future.successful(UnAuthorizedAccess)
    }
  }

  lazy val allLocallyAssignableRoles: Seq[Role] = allRoles filterNot { role => role == Anonymous || role == Service}
  lazy val orderedLocallyAssignableRoles: Seq[Role] = orderedRoles filterNot { role => role == Anonymous || role == Service}

  override def addUser(user: NewUser, session: Session): Future[AddUserResult] = {
    // The token is generated before the permission check, so an unauthorized call still produces
    // one; it is then discarded.
    val oneTimePw = generateOneTimeAccessToken(currentUserManagementMode)

    withAuthorizedSession[AddUserResult](session)(_.subjectMayAddUser) {
      storeNewUser(user, createUsernamePasswordCredentials(oneTimePw))
    } mapMatching {
      case NewUserStored(storedUser) =>
        eventSink.apply(Events.userAdded(
          user.userName,
          localization.localized(storedUser.roleWithWidestAccess.localizationId.key),
          subject = Some(session.subject.subjectId)))
        notifyOnChangeListeners(_.onUserAdded(storedUser))
        UserAdded(storedUser, oneTimePw)
    }
  }

  def removeUser(user: StoredUser, session: Session): Future[RemoveUserResult] = {
    // A subject may never remove its own account, even with remove permission.
    withAuthorizedSession[RemoveUserResult](session){permission => permission.subjectMayRemoveUser && user.subjectId != session.subject.subjectId} {
      deleteUser(user)
    } mapMatching {
      case UserRemoved =>
        eventSink.apply(Events.userDeleted(user.userName, subject = Some(session.subject.subjectId)))
        notifyOnChangeListeners(_.onUsersDeleted(Set(user)))
        UserRemoved
    }
  }

  override def resetPassword(user: StoredUser, session: Session): Future[ChangePasswordResult] = {
    val oneTimePw = generateOneTimeAccessToken(currentUserManagementMode)
    withAuthorizedSession[ChangePasswordResult](session)(_.subjectMayResetPassword) {
      storeNewCredentials(user, createUsernamePasswordCredentials(oneTimePw))
    } mapMatching {
      case PasswordChanged =>
        if (currentUserManagementMode == QuickLogin) {
          eventSink.apply(Events.userPINReset(user.userName, subject = Some(session.subject.subjectId)))
        } else {
          eventSink.apply(Events.userPasswordReset(user.userName, subject = Some(session.subject.subjectId)))
        }
        notifyOnChangeListeners(_.onUserChanged(user))
        PasswordReset(oneTimePw)
    }
  }

  override def changePassword(user: StoredUser, newPassword: Password, session: Session): Future[ChangePasswordResult] = {
    // Users may change their own password without reset permission.
    withAuthorizedSession[ChangePasswordResult](session){permission => user.subjectId == session.subject.subjectId || permission.subjectMayResetPassword} {
      // Listeners are notified whatever the store result is, as long as the future succeeds.
      storeNewCredentials(user, createUsernamePasswordCredentials(newPassword, Some(DateTime.now))) map { result =>
        if (user == session.subject) {
          // the subject's password changed hence a new session has to be set up
          // to reflect the altered subjectMustChangePassword property
          currentSession = newSession(session.subject, session.channel, subjectMustChangePassword = false)
        }
        notifyOnChangeListeners(_.onUserChanged(user))
        result
      }
    }
  }

  override def changeQuickLoginId(user: StoredUser, newId: QuickLoginId, session: Session): Future[ChangeQuickLoginIdResult] = {
    withAuthorizedSession[ChangeQuickLoginIdResult](session)(_.subjectMayChangeRestrictedUserAttributes) {
      val result = storeNewQuickLoginId(user, newId)
      // foreach runs only when the future succeeds, but then for any result, not only for a
      // successful change.
      result foreach {case _ => notifyOnChangeListeners(_.onUserChanged(user))}
      result
    }
  }

  override def changeEmail(user: StoredUser, newMailAddress: String, session: Session): Future[ChangeEmailResult] = {
    withAuthorizedSession[ChangeEmailResult](session)(permission => permission.subjectMayChangeRestrictedUserAttributes || user.subjectId == session.subject.subjectId) {
      val result = storeNewEmail(user, newMailAddress)
      result foreach { case _ => notifyOnChangeListeners(_.onUserChanged(user))}
      result
    }
  }

  override def changeFullName(user: StoredUser, newName: String, session: Session): Future[ChangeFullNameResult] = {
    withAuthorizedSession[ChangeFullNameResult](session)(permission => permission.subjectMayChangeRestrictedUserAttributes || user.subjectId == session.subject.subjectId) {
      val result = storeNewFullName(user, newName)
      result foreach { case _ => notifyOnChangeListeners(_.onUserChanged(user))}
      result
    }
  }

  override def addRoles(user: Subject, roles: Set[Role], session: Session): Future[AddRolesResult] = {
    withAuthorizedSession[AddRolesResult](session)(_.subjectMayChangeRestrictedUserAttributes) {
      val result = addNewRoles(user, roles)
      // Listeners take a StoredUser, so other subjects get their roles changed without any
      // notification.
      if (user.isInstanceOf[StoredUser]) {
        result foreach { case _ => notifyOnChangeListeners(_.onUserChanged(user.asInstanceOf[StoredUser]))}
      }
      result
    }
  }

  override def removeRoles(user: Subject, roles: Set[Role], session: Session): Future[RemoveRolesResult] = {
    withAuthorizedSession[RemoveRolesResult](session)(_.subjectMayChangeRestrictedUserAttributes) {
      val result = deleteRoles(user, roles)
      if (user.isInstanceOf[StoredUser]) {
        result foreach {case x => notifyOnChangeListeners(_.onUserChanged(user.asInstanceOf[StoredUser]))}
      }
      result
    }
  }

  /*
   * Slightly different from the other operations - it does not use the authorization check wrapper.
   * It creates a default administrator account with QuickLoginId 1; if such an account already exists
   * it is deleted and created anew
   */
  protected[this] def createDefaultAdministrator(mode: UserManagementMode.Symbol,
                                                 adminUsername: String,
                                                 adminPassword: Password): Future[(StoredUser, Password)] = {
    // QuickLoginId 1 is reserved for the default administrator.
    val user = NewUser(adminUsername, 1, Admin)
    // try to create the new admin for the current mode
    storeNewUser(user, createUsernamePasswordCredentials(adminPassword, Some(DateTime.now))) flatMap {
        case NewUserStored(stored) =>
          // the account for the current mode has been created successfully
          Future.successful(stored -> adminPassword)
        case UserAlreadyExists =>
          // delete the existing one before creating it anew (taking care not to delete another account though!!!)
          userForId(1) flatMap {
            case FoundUser(storedAdmin) => deleteUser(storedAdmin)
            case _ => Future.successful[RemoveUserResult](UserRemoved)
          } flatMap {
            case UserRemoved =>
              storeNewUser(user, createUsernamePasswordCredentials(adminPassword, Some(DateTime.now))) map {
                // Any other store result fails the returned future with a MatchError.
                case NewUserStored(stored) =>
                  notifyOnChangeListeners(_.onUserAdded(stored))
                  stored -> adminPassword
              }
            case _ =>
              // Thrown inside flatMap, so it fails the returned future instead of reaching the
              // caller directly.
              throw new IllegalArgumentException("Unable to create default administrator!")
          }
    }
  }

  /*
   * Obtain the user by a "universal identifier" that might either be the QuickLoginId or a UserName. The function
   * begins by trying the supplied string as QuickLoginId and, upon not finding such a user, goes on to look for a
   * UserName match
   */
  def userFor(someIdentifier: String): Future[UserLookupResult] = {
    someIdentifier match {
      case QuickLoginId(possibleId) =>
        userForId(possibleId) flatMap { // be optimistic and only look further if no user exists for that id
          // A numeric-looking name such as "42" is still tried as a user name when no user has id
          // 42.
          case SubjectDoesNotExist => userForUserName(someIdentifier)
          case other => Future.successful(other)
        }
      case _ => userForUserName(someIdentifier)
    }
  }

  /*
   * Obtain the user by QuickLoginId. The id 0 denotes the service subject; other users are only looked up
   * in the UserManagementPersistenceComponent if user management is enabled
   */
  def userForId(id: QuickLoginId): Future[UserLookupResult] = {
    // Id 0 resolves to the service subject even when user management is disabled.
    if (id == 0) {
      Future.successful(FoundService(ServiceSubject("service")))
    } else {
      if (!isUserManagementEnabled) Future.successful(SubjectDoesNotExist) else storedUserForId(id)
    }
  }

  /*
   * Obtain the user by its UserName. The name "0" denotes the service subject; other users are only looked up
   * in the UserManagementPersistenceComponent if user management is enabled
   */
  def userForUserName(userName: String): Future[UserLookupResult] = {
    // "0", "00" and "-0" all parse to 0 and so give the service subject. Text that does not parse,
    // or overflows Int, is looked up as a name.
    Try{userName.toInt}.toOption match {
      case Some(0) => Future.successful(FoundService(ServiceSubject("service")))
      case _ => if (!isUserManagementEnabled) Future.successful(SubjectDoesNotExist) else storedUserForUserName(userName)
    }
  }

  /*
   * [[UserManagementComponent.createOneTimePinsForAllUsers]]
   */
  def createOneTimePinsForAllUsers(except: Set[StoredUser]): Future[Map[StoredUser, Password]] = {
    createOnetimeTokensForMode(QuickLogin, except)
  }

  /*
   * [[UserManagementComponent.createOneTimePasswordsForAllUsers]]
   */
  def createOneTimePasswordsForAllUsers(except: Set[StoredUser]): Future[Map[StoredUser, Password]] = {
    createOnetimeTokensForMode(UserNamePassword, except)
  }

  private[this] def createOnetimeTokensForMode(mode: UserManagementMode.Symbol,
                                               except: Set[StoredUser]): Future[Map[StoredUser, Password]] = {
    // Exclusion compares userId only, so an outdated copy of a user in except still excludes that
    // user.
    val userIdExceptSet = except map (_.userId)
    allUsers map { users =>
      users collect {
        // Every user gets an independently generated token; excluded users are absent from the
        // map.
        case user if !userIdExceptSet.contains(user.userId) => user -> generateOneTimeAccessToken(mode)
      } toMap
    }
  }

  /**
   * Add a new subject using a free id, the given password and a specific `Role`.
   * This is the most convenient way to add a (single) new user.
   *
   * @param userName  the new subject's name
   * @param pwd       the new subject's password
   * @param role      the new subject's role
   * @return          an AddUserResult indicating success or failure of the operation
   */
  def addUserConveniently(userName: String,
                          pwd: Password,
                          role: Role): Future[AddUserResult] = {
    for {
      available <- requestFreeUserIds("", informationmodelConfig.settings.quickLoginIdWidth, 1)
      // When no id is free, the filter fails the future with NoSuchElementException.
      if available.nonEmpty
      newUser = NewUser(userName, available.head, role)
      storedUser = newUser.toStoredUser
      // Runs under currentSession, so its permissions apply. Any result other than UserAdded fails
      // the future here. The one-time password from addUser is then replaced with pwd.
      _ <- addUser(newUser, currentSession) filter (_.isInstanceOf[UserAdded])
      _ <- changePassword(storedUser, pwd, currentSession)
    } yield UserAdded(storedUser, pwd)
  }

}
