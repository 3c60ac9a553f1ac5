/*
 * Models who the controller deals with: a sealed Subject family in which each variant fixes its
 * own SubjectId and role set, plus local users that are checked when built. The self-type requires
 * BasicRoleComponent to be mixed in, because Role and the concrete roles used here come from it.
 * The config component supplies the quick login id width. A NewUser carries exactly one role, and
 * its checks first run when toStoredUser turns it into a StoredUser.
 */
package com.renvaro.controller.common.informationmodel.auth

import org.joda.time.DateTime

import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.types.ProperSerializable

trait SubjectComponent extends InformationmodelConfigComponent { this: BasicRoleComponent =>

  type QuickLoginId = Int
  // Matches digit-only strings no longer than the configured quick login id width
  object QuickLoginId {
    /**
     * Usable as a pattern: with a width of 4, "0042" yields Some(42), while "", "12a" or "12345"
     * yield None.
     */
    def unapply(string: String): Option[QuickLoginId] = {
      if (string.isEmpty || string.length > informationmodelConfig.settings.quickLoginIdWidth || ! string.forall(_.isDigit)) {
        None
      } else {
        Some(string.toInt)
      }
    }
  }

  sealed trait Subject extends ProperSerializable {
    def subjectId: SubjectId
    def roles: Set[Role]
  }

  case object SystemSubject extends Subject {
    val subjectId: SubjectId = SystemSubjectId("system")
    val roles: Set[Role] = Set(SystemRole)
  }

  case class ServiceSubject(serviceSubject: String) extends Subject {
    val subjectId: SubjectId = ServiceSubjectId(serviceSubject)
    val roles: Set[Role] = Set(Service)
  }

  case class VisionizeSubject(remoteUser: String) extends Subject {
    val subjectId: SubjectId = VisionizeSubjectId(remoteUser)
    val roles: Set[Role] = Set(UserLevel2)
  }

  case object AnonymousSubject extends Subject {
    val subjectId: SubjectId = AnonymousId
    val roles: Set[Role] = Set(Anonymous)
  }

  sealed abstract class LocalUser extends Subject {
    def userName: String
    def userId: QuickLoginId
    /**
     * The id depends only on userName, so two local users with equal names get equal SubjectIds.
     */
    final val subjectId: SubjectId = LocalUserId(userName)
  }

  case class NewUser(
    userName: String,
    userId: QuickLoginId,
    role: Role = UserLevel1,
    fullNameOpt: Option[String] = None,
    eMailOpt: Option[String] = None
  ) extends LocalUser {
    /**
     * Throws IllegalArgumentException here if userId is not positive or userName is "0", since
     * NewUser itself checks neither.
     */
    def toStoredUser = StoredUser(userName, userId, Set(role), fullNameOpt, eMailOpt)
    def roles = Set(role)
  }

  case class StoredUser(
    userName: String,
    userId: QuickLoginId,
    roles: Set[Role],
    fullNameOpt: Option[String] = None,
    eMailOpt: Option[String] = None
  ) extends LocalUser {
    require(userId > 0, "User MUST have a strictly positive UserId. '0' is reserved for 'Service'.")
    require(userName != "0", "User MUST NOT have '0' as user name because it is reserved for 'Service'.")
    require(roles.nonEmpty, "A user MUST be associated with at least one Role.")
    // The role that supersedes all other roles of this user, else UserLevel1
    def roleWithWidestAccess: Role =
      // A single role always qualifies, because the filtered set is empty; roles {A, B} where
      // neither supersedes the other give UserLevel1.
      roles.find(role => roles.filterNot(_ == role).forall(role supersedes _)).getOrElse(UserLevel1)
  }

  /**
   * Pairs any subject with the time of its last login.
   */
  case class RecentlyLoggedInSubject(subject: Subject, lastLogin: DateTime)
}
