/*
 * Declares the persistence contract for local user accounts: adding, looking up and removing
 * users, and managing their roles, credentials, quick-login ids, names and email addresses. It
 * also keeps a list of recently logged-in subjects. The self-type requires SubjectComponent,
 * BasicRoleComponent and UserManagementResultComponent. That requirement brings types such as
 * StoredUser, Role, QuickLoginId and the result types these methods return into scope without
 * imports, so an implementation must be mixed with all three.
 */
package com.renvaro.controller.persistence.auth

import com.renvaro.controller.common.informationmodel.auth.authentication.UserNamePasswordCredentials
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.common.informationmodel.auth.{SubjectComponent, UserManagementResultComponent}

trait AuthPersistenceDaoComponent {
  this: SubjectComponent with BasicRoleComponent with UserManagementResultComponent =>

  trait AuthPersistenceDao {
    //QuickUser access
    def addUser (user: StoredUser, usernamePasswordCredentials: UserNamePasswordCredentials): StoreNewUserResult
    def userForId (id: QuickLoginId): UserLookupResult
    def userForUserName (userName: String): UserLookupResult
    def getUserByIdPrefix (userIdPrefix: String, width: Int, takeOpt: Option[Int] = None): Seq[StoredUser]
    def getUserByNamePrefix (userNamePrefix: String, takeOpt: Option[Int] = None): Seq[StoredUser]
    def getAllUsers: Seq[StoredUser]
    def removeUser (user: StoredUser): RemoveUserResult
    def addRolesToUser (user: StoredUser, roles: Set[Role]): AddRolesResult
    def removeRolesFromUser (user: StoredUser, roles: Set[Role]): RemoveRolesResult

    def getUsernamePasswordCredentials (user: StoredUser): GetUserNamePasswordCredentials
    def setUsernamePasswordCredentials (user: StoredUser, usernamePasswordCredentials: UserNamePasswordCredentials): ChangePasswordResult
    /**
     * Taking a Map gives each StoredUser exactly one credential set per call; if a user is
     * repeated while the map is built, only the last entry is kept.
     */
    def replaceUsernamePasswordCredentials (userCredentials: Map[StoredUser, UserNamePasswordCredentials]): ReplaceUsernamePasswordCredentialsResult
    def getFreeUserIds (uidStart: String, width: Int, desiredMaxResultAmount: Int): Seq[QuickLoginId]
    def storeNewQuickLoginId (user: StoredUser, newId: QuickLoginId): ChangeQuickLoginIdResult
    def storeNewFullName (user: StoredUser, newName: String): ChangeFullNameResult
    def storeNewEmailAddress (user: StoredUser, newMailAddress: String): ChangeEmailResult

    // Recently logged in subjects

    def recentlyLoggedInSubjects: Seq[RecentlyLoggedInSubject]
    /**
     * Declared without a result type, so this method and deleteAllLocalUsers both return Unit.
     */
    def addRecentlyLoggedIn (subject: Subject)

    // Other
    def deleteAllLocalUsers ()
  }
}
