package com.renvaro.controller.common.informationmodel.auth.authentication

import com.renvaro.controller.common.informationmodel.auth.SubjectComponent
import com.renvaro.controller.common.informationmodel.auth.authorization.BasicRoleComponent

trait SessionComponent {
  self: SubjectComponent with BasicRoleComponent =>

  trait Session {
    def subject: Subject

    def channel: Channel.Symbol

    def close(): Unit

    def isClosed: Boolean

    def isActive: Boolean

    def subjectMustChangePassword: Boolean

    def resetSessionTimeout(): Unit

    /**
      * Checks if the subject is in any of the given roles. A closed session is treated like the local anonymous session.
      *
      * @param roles the roles to be checked for this subject
      * @return whether or not the subject is in any of the given roles
      */
    def isSubjectInAnyRoleOf(roles: Set[Role]): Boolean =
      // A closed session keeps its subject but grants only what the local anonymous session
      // grants.
      if (isClosed) LocalAnonymousSession.isSubjectInAnyRoleOf(roles)
      else roles.exists(subject.roles)

    /**
      * Checks if the subject is in the given role.
      *
      * @param role the role to be checked for this subject
      * @return whether or not the subject is in the role.
      */
    def isSubjectInRole(role: Role): Boolean = isSubjectInAnyRoleOf(Set(role))
  }

  /**
    * A session of an anonymous subject without any privileges. Used when accessed locally but not logged in.
    */
  protected[this] def LocalAnonymousSession: Session

  /**
    * A session of an anonymous subject without any privileges. Used when accessed remotely but not logged in.
    */
  def RemoteAnonymousSession: Session

  /**
    * Creates a new Session for the given subject.
    *
    * @param subject the subject to create a session for
    * @param channel the channel for which the session will be opened
    * @return a new Session
    */
  def newSession(subject: Subject, channel: Channel.Symbol, subjectMustChangePassword: Boolean): Session

  implicit class RichSession(private val underlying: Session) {
    /**
      * Checks if the subject is in the given role or in any role ranking above it. This method implicitly takes SystemRole into account.
      *
      * @param role the role whose higher-ranking roles are checked together with it for this subject
      * @return whether or not the subject is in the given role or any role ranking above it.
      */
    def isSubjectAtLeastInRole(role: Role): Boolean = role match {
      // This is true even for a closed session.
      case Anonymous => true
      // Each check lists the required role and every role ranked above it. Service and Admin do
      // not include each other, and SystemRole passes every check.
      case UserLevel1 => underlying.isSubjectInAnyRoleOf(Set(SystemRole, UserLevel1, UserLevel2, Service, Admin))
      case UserLevel2 => underlying.isSubjectInAnyRoleOf(Set(SystemRole, UserLevel2, Service, Admin))
      case Service => underlying.isSubjectInAnyRoleOf(Set(SystemRole, Service))
      case Admin => underlying.isSubjectInAnyRoleOf(Set(SystemRole, Admin))
      case SystemRole => underlying.isSubjectInRole(SystemRole)
      // If the subject lacks the extension role itself, it still passes when it is at least in the
      // fallback role. The recursion ends only when the fallback chain reaches a built-in role.
      case role: ExtensionRole => underlying.isSubjectInRole(role) || isSubjectAtLeastInRole(role.fallbackRole)
    }

    /**
      * Checks that the subject has no role that supersedes the given role.
      *
      * @param role the role to check against
      * @return whether or not the subject is at most in the given role
      */
    def isSubjectAtMostInRole(role: Role): Boolean = underlying.subject.roles.forall(!_.supersedes(role))

    /**
      * The highest order role of this subject.
      */
    def maxRole: Role = underlying.subject match {
      // SystemSubject maps to SystemRole whatever its role set contains.
      case SystemSubject => SystemRole
      // The search runs from the end of orderedRoles, so the first match is the highest. A subject
      // holding none of them gets Anonymous.
      case _ => orderedRoles.reverse.find(underlying.subject.roles.contains).getOrElse(Anonymous)
    }
  }

}

class SessionTimeoutException(msg: String) extends Exception(msg)
