/*
 * Provides a user management that has exactly one anonymous local session and a disabled
 * permission profile, and refuses nearly every other request. Reading the current session or
 * permission profile returns fixed objects. Creating sessions, registering listeners, reading or
 * setting the mode, generating passwords and authenticating throw UnsupportedOperationException at
 * the call. Most user-store operations instead return an already-failed Future carrying the same
 * exception. Session timeouts are read from informationmodelConfig, and the timeout setters ignore
 * their input. The self-type needs the role, authorization, config, actor-system and logging
 * components mixed in, and `import self._` brings their Role, Session and Subject members into
 * scope.
 */
package com.renvaro.controller.common.informationmodel.auth

import scala.concurrent.Future
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import scala.concurrent.duration.FiniteDuration
import com.renvaro.controller.common.informationmodel.auth.authentication.{Channel, Credentials, Password, PermissionProfileChangeListener, SessionChangeListener, UserNamePasswordCredentials}
import com.renvaro.controller.common.informationmodel.auth.authorization.{BasicRoleComponent, DefaultAuthorizationComponent}

trait DummyDefaultUserManagement extends AbstractUserManagement{
  self: BasicRoleComponent
  with DefaultAuthorizationComponent
  with InformationmodelConfigComponent
  with AbstractUserManagement
  with com.renvaro.controller.utils.akka.ActorSystemComponent
  with com.renvaro.controller.utils.logging.LoggingComponent =>

  import self._
  type PermissionProfileType = PermissionProfile

  type SessionType = Session

  type NewUserType = NewUser

  type StoredUserType = StoredUser

  /**
   * Anonymous and Service are dropped, so the result lists only roles a local user could be given.
   * filterNot keeps the order of allRoles.
   */
  def allLocallyAssignableRoles: Seq[Role] = {
    allRoles.filterNot(role => (role == Anonymous) || (role == Service ))
  }

  /**
   * Applies the same filter to orderedRoles, so the result keeps the order that orderedRoles
   * defines.
   */
  def orderedLocallyAssignableRoles: Seq[Role] = {
    orderedRoles.filterNot(role => (role == Anonymous) || (role == Service ))
  }

  // Helpers

  def userManagementUnsupportedFailure[T]: Future[T] = Future.failed(new UnsupportedOperationException("Usermanagement is not supported!"))

  /**
   * Has result type Nothing because it always throws, so it can fill any return type. Every caller
   * that uses it fails synchronously, before any value or Future exists.
   */
  def userManagementUnsupported[T]: T = throw new UnsupportedOperationException("Usermanagement is not supported!")

  /**
   * Reading the mode throws, so no user-management mode can be learned from this implementation.
   */
  def currentUserManagementMode: UserManagementMode.Symbol = userManagementUnsupported

  // Interface implementation

  def generateOneTimePassword: Password = userManagementUnsupported

  def generateOneTimePIN: Password = userManagementUnsupported

  /**
   * Listener registration and unregistration throw instead of storing the listener. No session or
   * profile change is ever reported.
   */
  def unregisterSessionChangeListener(listener: SessionChangeListener[Session]) {userManagementUnsupported}

  def registerSessionChangeListener(listener: SessionChangeListener[Session]){userManagementUnsupported}

  def registerPermissionProfileChangeListener(listener:  PermissionProfileChangeListener[PermissionProfile]) {userManagementUnsupported}

  def unregisterPermissionProfileChangeListener(listener:  PermissionProfileChangeListener[PermissionProfile]){userManagementUnsupported}

  /**
   * Overridden as a no-op. The default argument still evaluates permissionProfile(currentSession),
   * which yields DisabledUserManagementProfile, but no listener is told about it.
   */
  override def notifyPermissionProfileListeners(profile: PermissionProfile = permissionProfile(currentSession)){}

  /**
   * Every caller gets the same LocalAnonymousSession object, whatever channel it comes from.
   */
  def currentSession: Session = LocalAnonymousSession

  def currentPermissionProfile: PermissionProfile = DisabledUserManagementProfile

  def newSession(subject: Subject, channel: Channel.Symbol, subjectMustChangePassword: Boolean): Session = userManagementUnsupported

  /**
   * Ignores its argument, so RemoteAnonymousSession also maps to DisabledUserManagementProfile.
   */
  override def permissionProfile(session: Session): PermissionProfile = DisabledUserManagementProfile

  def resetLocalSessionTimeout() {}

  /**
   * Assigning a session throws, so currentSession can never change from LocalAnonymousSession.
   */
  def currentSession_=(session: Session) {userManagementUnsupported}

  /**
   * Its type promises a Future, but it throws before returning one. Callers must catch the
   * exception as well as handle a failed Future.
   */
  def authenticateSubject(subject: Subject, credentials: Credentials, channel: Channel.Symbol): Future[AuthenticationResult] = userManagementUnsupported

   // from AbstractUserManagement
   override def allUsers: Future[Seq[StoredUser]] = userManagementUnsupportedFailure

   // Store operations like this one return userManagementUnsupportedFailure, an already-failed
   // Future. The exception therefore reaches callers through the Future's failure, not as a throw.
   override def deleteAllUsers(): Future[Unit]=userManagementUnsupportedFailure

   override def findUsersByName(userNameStart: String, maxCountOpt: Option[Int]): Future[Seq[StoredUser]]=userManagementUnsupportedFailure

   def deleteAllPinsAndGenerateOneTimePasswords: Future[Map[SubjectComponent#StoredUser,Password]]=userManagementUnsupportedFailure

   override def changePassword(user: StoredUser, password: Password, session: Session): Future[ChangePasswordResult]=userManagementUnsupportedFailure

   override def resetPassword(user: StoredUser, session: Session): Future[ChangePasswordResult]=userManagementUnsupportedFailure

   override def recentlyAuthenticatedSubjects: Future[Seq[RecentlyLoggedInSubject]]=userManagementUnsupportedFailure

   override def addUser(user: NewUser, session: Session): Future[AddUserResult]=userManagementUnsupportedFailure

   override def addUserConveniently(userName: String, pwd: Password, role: Role): Future[AddUserResult]=userManagementUnsupportedFailure

   // Fixed at false, because the only local session is the anonymous one.
   override def isSubjectLoggedInLocally: Boolean=false

   override def requestFreeUserIds(uidStart: String, uidWidth: Int, desiredMaxResultAmount: Int): Future[Seq[Int]]=userManagementUnsupportedFailure

   override def addRoles(user: Subject, roles: Set[Role], session: Session): Future[AddRolesResult]=userManagementUnsupportedFailure

   override def removeRoles(user: Subject, roles: Set[Role], session: Session): Future[RemoveRolesResult]=userManagementUnsupportedFailure

   override def changeEmail(user: StoredUser, newMailAddress: String, session: Session): Future[ChangeEmailResult]=userManagementUnsupportedFailure

   override def changeQuickLoginId(user: StoredUser, newId: Int, session: Session): Future[ChangeQuickLoginIdResult]=userManagementUnsupportedFailure

   override def changeFullName(user: StoredUser, newName: String, session: Session): Future[ChangeFullNameResult]=userManagementUnsupportedFailure

   override def createDefaultAdministrator(mode: UserManagementMode.Symbol, adminUsername: String, adminPassword: Password): Future[(StoredUser, Password)]=userManagementUnsupportedFailure

   def deleteAllPasswordsAndGenerateOneTimePins: Future[Map[SubjectComponent#StoredUser,Password]]=userManagementUnsupportedFailure

   override def findUsersById(uidStart: String, uidWidth: Int, maxCountOpt: Option[Int]): Future[Seq[StoredUser]]=userManagementUnsupportedFailure

   override def removeUser(user: StoredUser, session: Session): Future[RemoveUserResult]=userManagementUnsupportedFailure

   override protected def storeNewQuickLoginId(user: StoredUser, newId: Int): Future[ChangeQuickLoginIdResult]=userManagementUnsupportedFailure

   override protected def deleteUser(user: StoredUser): Future[RemoveUserResult]=userManagementUnsupportedFailure

   override protected def getUsernamePasswordCredentials(user: StoredUser): Future[GetUserNamePasswordCredentials]=userManagementUnsupportedFailure

   override protected def storeNewUser(user: NewUser, credentials: Credentials): Future[StoreNewUserResult]=userManagementUnsupportedFailure

   override protected def addRecentlyLoggedIn(subject: Subject): Future[Unit]=userManagementUnsupportedFailure

   override protected def storeNewCredentials(user: StoredUser, credentials: Credentials): Future[ChangePasswordResult]=userManagementUnsupportedFailure

   override def replaceUsernamePasswordCredentials(userCredentials: Map[StoredUser,UserNamePasswordCredentials]): Future[ReplaceUsernamePasswordCredentialsResult]=userManagementUnsupportedFailure

   override protected def addNewRoles(user: Subject,roles: Set[Role]): Future[AddRolesResult]=userManagementUnsupportedFailure

   override protected def deleteRoles(user: Subject, roles: Set[Role]): Future[RemoveRolesResult]=userManagementUnsupportedFailure

   // Unlike the store operations around it, this lookup throws synchronously even though its
   // declared type is a Future.
   override def storedUserForUserName(userName: String): Future[UserLookupResult]=userManagementUnsupported

   override protected def storeNewEmail(user: StoredUser, newMailAddress: String)
                                            : Future[ChangeEmailResult]=userManagementUnsupportedFailure

   // Lookup by id throws at the call as well, in the same way as storedUserForUserName and
   // userForId.
   override def storedUserForId(id: Int): Future[UserLookupResult]=userManagementUnsupported

   override protected def storeNewFullName(user: StoredUser, newName: String)
                                  : Future[ChangeFullNameResult]=userManagementUnsupportedFailure

   // The timeout comes from informationmodelConfig.duration. Its setter discards the new value, so
   // reading after a set still returns the configured duration.
   override def localSessionTimeout: FiniteDuration=informationmodelConfig.duration.localSessionTimeout

   override def localSessionTimeout_=(newTimeout: FiniteDuration){}

   // The remote timeout works the same way: it is read from config, and its setter has no effect.
   override def remoteSessionTimeout: FiniteDuration=informationmodelConfig.duration.remoteSessionTimeout

   override def remoteSessionTimeout_=(newTimeout: FiniteDuration){}

   val isLocalSessionTimeoutEnabledOverride: Option[Boolean] = None

   // Always reports the local timeout as disabled, and the setter below ignores its input. This
   // fits resetLocalSessionTimeout doing nothing.
   override def isLocalSessionTimeoutEnabled: Boolean=false

   override def isLocalSessionTimeoutEnabled_=(enabled: Boolean) {}
   // Changing the mode throws, just as reading it does.
   override def currentUserManagementMode_=(newMode: UserManagementMode.Symbol){userManagementUnsupported}

   // Both bulk one-time-credential generators return a failed Future, whatever users are listed in
   // except.
   override def createOneTimePinsForAllUsers(except: Set[StoredUser]): Future[Map[StoredUser, Password]]=userManagementUnsupportedFailure

   override def createOneTimePasswordsForAllUsers(except: Set[StoredUser]): Future[Map[StoredUser, Password]]= userManagementUnsupportedFailure

   def confirmModeChange(newMode: UserManagementMode.Symbol, newCredentials: Map[SubjectComponent#StoredUser,Password])
                                 : Future[UserManagementMode.Symbol]=userManagementUnsupportedFailure

   override def userForId(id: Int): Future[UserLookupResult] = userManagementUnsupported

  /**
   * The fixed session returned by currentSession: an anonymous subject on the local channel that
   * is always active and never closed. close and resetSessionTimeout do nothing, so its state
   * cannot change.
   */
  case object LocalAnonymousSession extends Session {
    val subject: Subject = AnonymousSubject
    val channel: Channel.Symbol = Channel.Local
    val isClosed= false
    val isActive = true
    val subjectMustChangePassword = false
    def close(){}
    def resetSessionTimeout(){}
  }

  /**
   * Matches LocalAnonymousSession except that the channel is Channel.Remote. Its state is just as
   * fixed.
   */
  case object RemoteAnonymousSession extends Session {
    val subject: Subject = AnonymousSubject
    val channel= Channel.Remote
    val isClosed= false
    val isActive= true
    val subjectMustChangePassword = false
    def close(){}
    def resetSessionTimeout(){}
  }

}
