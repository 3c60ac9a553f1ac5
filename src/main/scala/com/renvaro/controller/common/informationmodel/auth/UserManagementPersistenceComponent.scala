package com.renvaro.controller.common.informationmodel.auth

import scala.concurrent.Future

import com.renvaro.controller.common.informationmodel.auth.authentication.SessionComponent
import com.renvaro.controller.common.informationmodel.auth.authentication.Credentials
import com.renvaro.controller.common.informationmodel.auth.authentication.UserNamePasswordCredentials
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent

/**
 * None of the protected store, replace and delete methods take a Session, so no right check can
 * happen at this level. Checks must come from callers such as UserManagementComponent, whose
 * public methods take a Session. deleteAllUsers likewise removes every stored user without any
 * argument to check. For both find methods, maxCountOpt None means no limit. findUsersById
 * documents ascending quickLoginId order, but findUsersByName documents no order.
 * replaceUsernamePasswordCredentials may, depending on the implementation, also clear the
 * credentials of users missing from the map. A caller must not assume those users keep their
 * login. storeNewCredentials expects real credentials, never NoCredentials. storeNewQuickLoginId
 * relies on the new id being unique among stored users.
 */
trait UserManagementPersistenceComponent {
  // This self-type supplies informationmodelConfig. The default quickLoginIdWidth of findUsersById
  // and requestFreeUserIds is read from it on each call that omits the argument. Changing the
  // config setting therefore changes the width of later searches and generated ids without any
  // change at the call sites.
  this: SubjectComponent with SessionComponent with BasicRoleComponent with UserManagementResultComponent with InformationmodelConfigComponent ⇒

  /**
   * @return all users stored in the system
   */
  def allUsers: Future[Seq[StoredUser]]
  /**
   * @param quickLoginIdStart the quickLoginIdStart of the users to be found
   * @param maxCountOpt if None, there is no limit, otherwise it gives the maximal amount of users to be found
   * @return all users with matching quickLoginIdStart sorted by quickLoginId smallest first
   */
  def findUsersById(
    quickLoginIdStart: String,
    quickLoginIdWidth: Int = informationmodelConfig.settings.quickLoginIdWidth,
    maxCountOpt: Option[Int] = None
  ): Future[Seq[StoredUser]]

  /**
   * @param id the quickLoginId to look for
   * @return the stored User with the given id
   */
  protected[this] def storedUserForId(id: QuickLoginId): Future[UserLookupResult]
  /**
   * @return some user or NoUserWithThatName when the given userName is not used
   */
  protected[this] def storedUserForUserName(userName: String): Future[UserLookupResult]

  /**
   * @param userNameStart the userName of the users to be found
   * @param maxCountOpt if None, there is no limit, otherwise it gives the maximal amount of users to be found
   * @return all users with matching userName
   */
  def findUsersByName(
    userNameStart: String,
    maxCountOpt: Option[Int] = None
  ): Future[Seq[StoredUser]]

  /**
   * @param uidStart - the start of the user ids to search for
   * @param quickLoginIdWidth - the fixed maximum width of id strings
   * @param desiredMaxResultAmount - the amount of ids to be returned
   * @return - a list of free and valid user ids
   */
  def requestFreeUserIds(uidStart: String, quickLoginIdWidth: Int = informationmodelConfig.settings.quickLoginIdWidth,
                         desiredMaxResultAmount: Int): Future[Seq[QuickLoginId]]

  /**
   * @return users that have been logged in recently
   */
  def recentlyAuthenticatedSubjects: Future[Seq[RecentlyLoggedInSubject]]

  /**
   * @param user - get the currently stored ones
   * @return - the usernamePasswordCredentials or NoUserNamePasswordCredentials
   */
  protected[this] def getUsernamePasswordCredentials(user: StoredUser): Future[GetUserNamePasswordCredentials]

  /**
   * creates and stores a new user with the given credentials
   *
   * @param user - the new users basic data
   * @param credentials - the password or pin token for the new user
   * @return - the stored user
   */
  protected[this] def storeNewUser(user: NewUser, credentials: Credentials): Future[StoreNewUserResult]
  /**
   * Removes a user from the system
   * @param user - the user to be deleted
   * @return - whether the deletion was successful or not
   */
  protected[this] def deleteUser(user: StoredUser): Future[RemoveUserResult]

  /**
   * stores the credentials for a user that has been stored already
   *
   * @param user - the user
   * @param credentials - the credentials, no NoCredentials
   * @return - either a new NewCredentialsSet or NoSuchUser
   */
  protected[this] def storeNewCredentials(user: StoredUser, credentials: Credentials): Future[ChangePasswordResult]

  /**
   * shall replace all current username and password credentials with the given map of credentials.
   * Stored users, that are not mentioned in userCredentials shall stay as they are. However some concrete implementations
   * may also set those to be updated to no credentials at all (NoUsernamePasswordCredentials)
   * @param userCredentials users and their credentials that are to be replaced the current ones.
   * @return either NewCredentialsSet with users, that have not been updated, OR IncompleteWrite if something went wrong
   */
  protected[this] def replaceUsernamePasswordCredentials(userCredentials: Map[StoredUser, UserNamePasswordCredentials]): Future[ReplaceUsernamePasswordCredentialsResult]

  /**
   * @param user - the user
   * @param newId - the new id, that has to be unique for a stored user
   * @return - either a new IdChanged including the new user or a FailureResult
   */
  protected[this] def storeNewQuickLoginId(user: StoredUser, newId: QuickLoginId): Future[ChangeQuickLoginIdResult]
  /**
   * @param user - the user
   * @param newName - the new name
   * @return - either a new FullNameChanged or a FailureResult
   */
  protected[this] def storeNewFullName(user: StoredUser, newName: String): Future[ChangeFullNameResult]
  /**
   * @param user - the user
   * @param newMailAddress - the users new email
   * @return - either a new EmailChanged, or a FailureResult
   */
  protected[this] def storeNewEmail(user: StoredUser, newMailAddress: String): Future[ChangeEmailResult]

  /**
   * @param subject - user or group
   * @param roles - the new roles to be assigned
   * @return - either a new RolesAdded with the new subject version or a FailureResult
   */
  protected[this] def addNewRoles(subject: Subject, roles: Set[Role]): Future[AddRolesResult]

  /**
   * @param subject - the user or group
   * @param roles - the roles to be revoked
   * @return - either a new RolesDeleted with the new subject version or a FailureResult
   */
  protected[this] def deleteRoles(subject: Subject, roles: Set[Role]): Future[RemoveRolesResult]

  /**
   * @param subject - notifies the persistence component when a user or group has been logged in
   */
  protected[this] def addRecentlyLoggedIn(subject: Subject): Future[Unit]

  /**
   * deletes all stored users from the database, use with caution!
   */
  protected[this] def deleteAllUsers(): Future[Unit]

}
