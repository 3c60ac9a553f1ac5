package com.renvaro.controller.common.informationmodel.auth

import com.renvaro.controller.common.informationmodel.auth.authentication.{ SessionComponent, Password }
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import scala.concurrent.Future

/**
 * Provides user creation and deletion including the assignment of roles
 */
trait UserManagementComponent {
  // The self-type provides Session, Role, StoredUser, the result types and informationmodelConfig.
  // Implementations receive them only by being mixed with those components.
  this: SubjectComponent with SessionComponent with BasicRoleComponent with UserManagementResultComponent with InformationmodelConfigComponent ⇒

  /**
   * @return - all roles that can be assigned locally
   */
  def allLocallyAssignableRoles: Seq[Role]

  /**
   * @return all roles that can be assigned locally ordered by importance descending
   */
  def orderedLocallyAssignableRoles: Seq[Role]

  /**
   * adds a new user to the system, if possible
   *
   * USAGE INFO :
   * Only works if user management is enabled.
   *
   * @param user - the new user considering the differences depending on current user management mode
   * @param session - the session that has been established by a login with a logged in user, that has the right to create new users
   * @return - FailureResult
   */
  def addUser(user: NewUser, session: Session): Future[AddUserResult]

  /**
   * Unlike addUser, this takes no Session, so no right check can be based on a session argument
   * here. The user is built from just a name, a password and one role.
   */
  def addUserConveniently(userName: String, pwd: Password, role: Role): Future[AddUserResult]

  /**
   * removes a user from the system, if possible
   *
   * USAGE INFO :
   * Only works if user management is enabled.
   *
   * @param user - the user to be removed
   * @param session - the session that has been established by a login with a logged in user, that has the right to remove users
   * @return - FailureResult // and UserRemoved
   */
  def removeUser(user: StoredUser, session: Session): Future[RemoveUserResult]

  /**
   * sets a new randomly generated one time password for this user to enable the user to log in once
   *
   * USAGE INFO :
   * Only works if user management is enabled.
   *
   * @param user - the user whose password has been reset
   * @param session - the session that has been established by a login with a logged in user, that has the right to change passwords of all other users
   * @return - a new GeneratedPasswortToken and the UserId or a FailureResult
   */
  def resetPassword(user: StoredUser, session: Session): Future[ChangePasswordResult]

  /**
   * sets a new password for this user
   *
   * USAGE INFO :
   * Only works when user management is enabled and user management mode is UserNamePassword
   *
   * @param session - the session that has been established by a user.
   * 									When the session is for the same user as the selected one, old password check is performed,
   * 									otherwise the session user needs the right to change passwords
   * @return - a new PasswordChanged result or a FailureResult
   */
  def changePassword(user: StoredUser, newPassword: Password, session: Session): Future[ChangePasswordResult]

  /**
   * sets a new QuickLoginId for this user. Especially usable when the user management mode is set to UserManagement.QuickLogin.
   * This kind of id often consists purely of digits or is otherwise easy to remember.
   *
   * USAGE INFO :
   * Only works when user management is enabled and user management mode is UserNamePassword
   *
   * @param session - the session that has been established by a user that has the right to change the quick login id of other users
   * @return - a new QuickLoginIdChanged result or a FailureResult
   */
  def changeQuickLoginId(user: StoredUser, newId: QuickLoginId, session: Session): Future[ChangeQuickLoginIdResult]

  /**
   * sets a new full name for this user. This is optional information that has no further usage within the system but might enhance usability
   *
   * USAGE INFO :
   * Only works when user management is enabled
   *
   * @param session - the session that has been established by a user that has the right to change the full name of other users
   * @return - a new FullNameChanged result or a FailureResult
   */
  def changeFullName(user: StoredUser, newName: String, session: Session): Future[ChangeFullNameResult]

  /**
   * sets a new email address for this user.
   * This is optional information that has no further usage within the system but might enhance usability
   * (e.g. a password may be sent to this email address
   *
   * USAGE INFO :
   * Only works when user management is enabled
   *
   * @param session - the session that has been established by a user that has the right to change the email of other users
   * @return - a new EmailChanged result or a FailureResult
   */
  def changeEmail(user: StoredUser, newMailAddress: String, session: Session): Future[ChangeEmailResult]

  /**
   * add roles for the subject
   *
   * USAGE INFO :
   * Only works if user management is enabled.
   * Only assignable roles can be added
   *
   * @param roles - the roles to be added
   * @param session - the session that has been established by a login with a logged in user,
   * 									that has the right to assign the roles mentioned in the set or the adminRight.
   * 									if session user and the user, who is to be assigned new rights are the same, no right check is done
   * @return - FailureResult
   */
  def addRoles(user: Subject, roles: Set[Role], session: Session): Future[AddRolesResult]

  /**
   * remove roles from the user
   *
   * USAGE INFO :
   * Only works if user management is enabled.
   * Only assignable roles can be removed
   *
   * @param roles - the roles to be removed
   * @param session - the session that has been established by a login with a logged in user, that has the right to remove the roles mentioned in the set
   * @return - FailureResult
   */
  def removeRoles(user: Subject, roles: Set[Role], session: Session): Future[RemoveRolesResult]
  /**
   * Creates a default administrator. This is always called when no users can be found via findUser(""). Especially on the first run of the system, the user will be logged in automatically
   *
   * @param adminUsername - optional paramter to intialize a default admin username, normally this is ignored, but when working with setting the username and password manually, it is much easier, if one can fix those. Normally it is called by the user management with an empty string, that lead to an otp being created here
   * @param adminPassword - optional paramter to intialize a default admin password, see adminUsername
   * @return Future of a tuple with the StoredUser and its clear text Password
   */
  protected[this] def createDefaultAdministrator(mode: UserManagementMode.Symbol,
                                                 adminUsername: String,
                                                 adminPassword: Password): Future[(StoredUser, Password)]

  /**
   * These public lookups return a UserLookupResult future, like the protected storedUserForId and
   * storedUserForUserName of the persistence component. A name, a QuickLoginId or a free
   * identifier can be used.
   */
  def userFor(someIdentifier: String): Future[UserLookupResult]
  def userForId(id: QuickLoginId): Future[UserLookupResult]
  def userForUserName(userName: String): Future[UserLookupResult]
  /**
   *
   * @param except users for whom no pin will be generated
   * @return generated random, one-time pins for all users except a given set.
   */
  def createOneTimePinsForAllUsers(except: Set[StoredUser]): Future[Map[StoredUser, Password]]
  /**
   *
   * @param except users for whom no password will be generated
   * @return generated random, one-time passwords for all users except a given set.
   */
  def createOneTimePasswordsForAllUsers(except: Set[StoredUser]): Future[Map[StoredUser, Password]]

  /**
   * Listener will be notified through its methods when a user is somehow changed by this component
   */
  trait LocalUserChangedListener {
    /**
     * Every callback has an empty default body, so a listener overrides only the events it cares
     * about.
     */
    def onUserChanged(changedUser: StoredUser): Unit = {}
    /**
     * Deletions arrive as a Set, so removing several users can be reported with one callback.
     */
    def onUsersDeleted(deletedUsers: Set[StoredUser]): Unit = {}
    /**
     * This is called with the stored user, so its persisted data is available to the listener.
     */
    def onUserAdded(addedUser: StoredUser): Unit = {}
  }

  /**
   * allows to register local listeners on changes to user data and enable/disable switch
   */
  def registerOnUserChangedListener(listener: LocalUserChangedListener): Unit
  /**
   * remove a local listener
   */
  def unregisterOnUserChangedListener(listener: LocalUserChangedListener): Unit

  /**
   * Passing the callback as a function lets one method serve all three events, e.g.
   * notifyOnChangeListeners(_.onUserAdded(user)).
   */
  protected[this] def notifyOnChangeListeners(op: (LocalUserChangedListener) ⇒ Unit): Unit

}
