/*
 * Adds logging to an auth persistence DAO as a stackable decorator. Each overridden method passes
 * a label, its arguments and a call to `super` into the private `debug` helper. The helper logs
 * the label and arguments at info level, runs the real DAO method, logs its result and returns
 * that result unchanged. Because every override is `abstract override`, this trait must be mixed
 * in after a concrete `AuthPersistenceDao` so that `super` reaches a real implementation. The
 * `logger` comes from the required `Logging` component.
 */
package com.renvaro.controller.persistence.auth

import com.renvaro.controller.common.informationmodel.auth.{SubjectComponent, UserManagementResultComponent}
import com.renvaro.controller.common.informationmodel.auth.authentication.UserNamePasswordCredentials
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.utils.logging.Logging

trait DebugAuthPersistenceDaoComponent extends AuthPersistenceDaoComponent {
  requiredCakeComponent: SubjectComponent with BasicRoleComponent with UserManagementResultComponent with Logging =>

  /**
   * be aware: logs uncut password data to log.
   */
  trait DebugAuthPersistenceDao extends AuthPersistenceDao {
    /**
     * Only the user is logged as args; the credentials object is kept out of the info log.
     */
    abstract override def addUser(user: StoredUser, usernamePasswordCredentials: UserNamePasswordCredentials): StoreNewUserResult = debug("addUser")(user) {
      super.addUser(user, usernamePasswordCredentials)
    }

    abstract override def userForId(id: QuickLoginId): UserLookupResult = debug("userForId")(id) {
      super.userForId(id)
    }

    abstract override def userForUserName(userName: String): UserLookupResult = debug("userForUserName")(userName) {
      super.userForUserName(userName)
    }

    /**
     * Tuple arguments print through the tuple's `toString`, so for example ("12", 4, Some(10)) is
     * logged as "(12,4,Some(10))".
     */
    abstract override def getUserByIdPrefix(userIdPrefix: String, width: QuickLoginId, takeOpt: Option[QuickLoginId]): Seq[StoredUser] = debug("getUserByIdPrefix")((userIdPrefix, width, takeOpt)) {
      super.getUserByIdPrefix(userIdPrefix, width, takeOpt)
    }

    abstract override def getUserByNamePrefix(userNamePrefix: String, takeOpt: Option[QuickLoginId]): Seq[StoredUser] = debug("getUserByNamePrefix")((userNamePrefix, takeOpt)) {
      super.getUserByNamePrefix(userNamePrefix, takeOpt)
    }

    /**
     * Methods without parameters pass `()` as args, which is logged as "()".
     */
    abstract override def getAllUsers: Seq[StoredUser] = debug("getAllUsers")(()) {
      super.getAllUsers
    }

    abstract override def removeUser(user: StoredUser): RemoveUserResult = debug("removeUser")(user) {
      super.removeUser(user)
    }

    abstract override def addRolesToUser(user: StoredUser, roles: Set[Role]): AddRolesResult = debug("addRolesToUser")((user, roles)) {
      super.addRolesToUser(user, roles)
    }

    abstract override def removeRolesFromUser(user: StoredUser, roles: Set[Role]): RemoveRolesResult = debug("removeRolesFromUser")((user, roles)) {
      super.removeRolesFromUser(user, roles)
    }

    abstract override def getUsernamePasswordCredentials(user: StoredUser): GetUserNamePasswordCredentials = debug("getUsernamePasswordCredentials")(user) {
      super.getUsernamePasswordCredentials(user)
    }

    /**
     * As in `addUser`, only the user is logged as the arguments; the credentials reach `super`
     * without being logged.
     */
    abstract override def setUsernamePasswordCredentials(user: StoredUser, usernamePasswordCredentials: UserNamePasswordCredentials): ChangePasswordResult = debug("setUsernamePasswordCredentials")(user) {
      super.setUsernamePasswordCredentials(user, usernamePasswordCredentials)
    }

    /**
     * Only the map's keys are logged, sorted by `userId` and joined one per line. For keys with
     * ids 7 and 3, the id-3 user is printed first and the id-7 user on the next line. The
     * credential values are not part of the logged args.
     */
    abstract override def replaceUsernamePasswordCredentials(userCredentials: Map[StoredUser, UserNamePasswordCredentials]): ReplaceUsernamePasswordCredentialsResult = debug("replaceUsernamePasswordCredentials")(userCredentials.keys.toSeq.sortBy(_.userId).mkString("\n")) {
      super.replaceUsernamePasswordCredentials(userCredentials)
    }

    abstract override def getFreeUserIds(uidStart: String, width: QuickLoginId, desiredMaxResultAmount: QuickLoginId): Seq[QuickLoginId] = debug("getFreeUserIds")((uidStart, width, desiredMaxResultAmount)) {
      super.getFreeUserIds(uidStart, width, desiredMaxResultAmount)
    }

    abstract override def storeNewQuickLoginId(user: StoredUser, newId: QuickLoginId): ChangeQuickLoginIdResult = debug("storeNewQuickLoginId")((user, newId)) {
      super.storeNewQuickLoginId(user, newId)
    }

    abstract override def storeNewFullName(user: StoredUser, newName: String): ChangeFullNameResult = debug("storeNewFullName")((user, newName)) {
      super.storeNewFullName(user, newName)
    }

    abstract override def storeNewEmailAddress(user: StoredUser, newMailAddress: String): ChangeEmailResult = debug("storeNewEmailAddress")((user, newMailAddress)) {
      super.storeNewEmailAddress(user, newMailAddress)
    }

    abstract override def recentlyLoggedInSubjects: Seq[RecentlyLoggedInSubject] = debug("recentlyLoggedInSubjects")(()) {
      super.recentlyLoggedInSubjects
    }

    abstract override def addRecentlyLoggedIn(subject: Subject): Unit = debug("addRecentlyLoggedIn")(subject) {
      super.addRecentlyLoggedIn(subject)
    }

    abstract override def deleteAllLocalUsers(): Unit = debug("deleteAllLocalUsers")(()) {
      super.deleteAllLocalUsers()
    }

    /**
     * `args` is evaluated when `debug` is called, and `block` runs only between the two log lines.
     * If `block` throws, the result line is never logged and the exception reaches the caller.
     */
    private[this] def debug[A, R](name: => String)(args: A)(block: => R): R = {
      logger.info(s"${DebugAuthPersistenceDao.stars}\nDebugAuthPersistenceDao:\nname   = $name\nargs   = $args")
      val result = block
      logger.info(s"result = $result\n${DebugAuthPersistenceDao.stars}")
      result
    }
  }

  object DebugAuthPersistenceDao {
    /**
     * 200 asterisks mark the start and end of each call's log output, so interleaved calls can be
     * told apart.
     */
    private val stars = "*" * 200
  }

}
