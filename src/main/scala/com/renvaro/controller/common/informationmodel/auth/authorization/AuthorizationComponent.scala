package com.renvaro.controller.common.informationmodel.auth.authorization

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.common.informationmodel.events.Priority
import com.renvaro.controller.common.informationmodel.auth.{UserManagementMode, UserManagementModeComponent, SubjectComponent}
import com.renvaro.controller.common.informationmodel.auth.authentication.{Channel, SessionComponent}

/**
 * The component responsible for authorization checks.
 */
sealed trait AuthorizationComponent {
  // Session and Role come from the self-type components, so any concrete mix-in must supply all
  // three. Being sealed, this trait can only be extended within this file.
  this: SessionComponent with BasicRoleComponent with SubjectComponent =>

  /**
   * Returns the current permission profile for a given session.
   *
   * @param session The session whose permission profile is requested.
   * @return The session's current [[PermissionProfile]].
   */
  def permissionProfile(session: Session): PermissionProfile

  /**
   * Provides a set of predicates to determine which operations a particular [[Subject]] may perform.
   */
  trait PermissionProfile {

    /**
     * Returns whether the given path may be exposed to a [[Subject]].
     *
     * @param path The path in question.
     * @return `true` if the [[Subject]] may see the path, `false` otherwise.
     */
    def isPathVisible(path: CanonicalPath): Boolean

    /**
     * Returns whether the given variable may be written to by the [[Subject]].
     *
     * @param path The path to the variable in question.
     * @return `true` if the [[Subject]] may write to the variable, `false` otherwise.
     */
    def isWritable(path: CanonicalPath): Boolean

    /**
     * Returns whether the given command may be executed by the [[Subject]].
     *
     * @param symbol The command in question.
     * @param path The path to the command in question.
     * @tparam A The type of the command.
     * @return `true` if the [[Subject]] may execute the command, `false` otherwise.
     */
    def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath): Boolean

    /**
     * Determines whether the [[Subject]] associated with the corresponding authorization component is allowed to change
     * alarm states with the given priority.
     *
     * @param priority The priority of events whose alarm state is to be changed.
     * @return `true` if alarm states may be changed, `false` otherwise.
     */
    def subjectMayAcknowledge(priority: Priority.Symbol): Boolean

    /**
     * Determines whether the [[Subject]] associated with the corresponding authorization component is allowed to add new
     * users to the system. Note that the relevant authorization decision will always be made with respect to the permission
     * profile of the modifying user. Therefore it is possible that a particular [[User]] may modify another [[User]] and yet
     * be prohibited from adding [[User]]s altogether. In that case, the modification attempt would succeed, but the
     * [[User]] couldn't be added to the system again.
     *
     * @return `true` if the [[Subject]] may add [[User]]s to the system, `false` otherwise.
     */
    def subjectMayAddUser: Boolean

    /**
     * Determines whether the [[Subject]] associated with the corresponding authorization component is allowed to export
     * events from the internal event log.
     *
     * @return `true` if events may be exported, `false` otherwise.
     */
    def subjectMayExportEvents: Boolean

    /**
     * Determines whether the [[Subject]] associated with the corresponding authorization component is allowed to export
     * histories.
     *
     * @return `true` if histories may be exported, `false` otherwise.
     */
    def subjectMayExportHistories: Boolean
    /**
     * Determines whether the [[Subject]] associated with the corresponding authorization component is allowed to export
     * a dump of the current variable state.
     *
     * @return `true` if dumps may be exported, `false` otherwise.
     */
    def subjectMayExportDump: Boolean
    /**
     * Determines whether the [[Subject]] associated with the corresponding authorization component is allowed to change
     * [[User]] attributes that are otherwise unmodifiable.
     *
     * This corresponds to the respective method in [[UserManagement]] but restricted by the privileges associated with the
     * underlying permission profile.
     *
     * @return `true` if restricted attributes may be modified, `false` otherwise.
     */
    def subjectMayChangeRestrictedUserAttributes: Boolean

    /**
     * Determines whether the [[Subject]] associated with the corresponding authorization component is allowed to change
     * [[User]] attributes. Delegates to [[subjectMayChangeRestrictedUserAttributes]].
     *
     * @return `true` if attributes may be modified, `false` otherwise.
     */
    def subjectMayChangeUserAttributes: Boolean =
    // Overriding only subjectMayChangeRestrictedUserAttributes also changes this result unless
    // this method is overridden too.
    subjectMayChangeRestrictedUserAttributes

    /**
     * Determines whether the [[Subject]] associated with the corresponding authorization component is allowed to remove
     * users from the system. Note that the relevant authorization decision will always be made with respect to the permission
     * profile of the modifying user. Therefore it is possible that a particular [[User]] may modify another user and yet
     * be prohibited from removing users altogether. In that case, the modification attempt would succeed, but the
     * removal couldn't be performed again.
     *
     * @return `true` if the [[Subject]] may remove [[User]]s from the system, `false` otherwise.
     */
    def subjectMayRemoveUser: Boolean
    /**
     * Determines whether the [[Subject]] associated with the corresponding authorization component is allowed to change
     * the password of the given user.
     *
     * This corresponds to the respective method in [[UserManagement]] but restricted by the privileges associated with the
     * underlying permission profile.
     *
     * @return `true` if passwords may be reset, `false` otherwise.
     */
    def subjectMayResetPassword: Boolean
  }

  /**
   * Returns the minimum allowed [[Role]] for users.
   *
   * @return The minimum allowed [[Role]] for users.
   */
  def minUserLevel: Role

  /**
   * Determines whether a [[Role]] for a new or modified user can be freely configured.
   *
   * @return `true` if roles are fixed and cannot be modified, `false` otherwise.
   */
  def isMinUserLevelFixed = false

  /**
   * Returns a permission profile corresponding to a given [[Role]] and [[Channel]].
   *
   * This method serves as the extension point for custom roles. Custom authorization components can override it to provide
   * additional roles and corresponding permission profiles. If this method is overridden the overriding method should delegate to
   * the base implementation which provides profiles for the default roles.
   *
   * @param role The [[Role]] corresponding to the requested permission profile.
   * @param channel The [[Channel]] corresponding to the requested permission profile.
   * @return The requested permission profile.
   */
  protected[this] def permissionProfileForRole(role: Role, channel: Channel.Symbol = Channel.Local): PermissionProfile

  /**
   * Returns the minimum required [[Role]] necessary to access a given functionality according to the supplied criteria.
   *
   * @param access The predicate whose application to a given role's permission profile shows whether the role provides access to the
   *               functionality in question.
   * @return The minimum required role and `None` if none of the default rules suffice.
   */
  def requiredRoleForAccess(access: PermissionProfile => Boolean): Option[Role] =
    // Returns the first role in orderedRoles whose profile passes the predicate, and find stops
    // evaluating at that role. Profiles are taken with the default Local channel, so remote
    // restrictions never affect the answer.
    orderedRoles.find { role =>
      access(permissionProfileForRole(role))
    }

  /**
   * One hook per default role, each chosen by channel. permissionProfileForRole dispatches to
   * these.
   */
  protected[this] def disabledUserManagementProfile(channel: Channel.Symbol): PermissionProfile
  protected[this] def anonymousProfile(channel: Channel.Symbol): PermissionProfile
  protected[this] def levelOneProfile(channel: Channel.Symbol): PermissionProfile
  protected[this] def levelTwoProfile(channel: Channel.Symbol): PermissionProfile
  protected[this] def adminProfile(channel: Channel.Symbol): PermissionProfile
  protected[this] def serviceProfile(channel: Channel.Symbol): PermissionProfile
}

/**
 * The default implementation of the [[AuthorizationComponent]].
 */
trait DefaultAuthorizationComponent extends AuthorizationComponent with BasicAccessRules with DefaultAnonymousPermissions
  with DefaultLevelOnePermissions with DefaultLevelTwoPermissions with DefaultAdminPermissions with DefaultServicePermissions
  with DefaultSystemPermissions {
  // UserManagementModeComponent is additionally required for the currentUserManagementMode lookup
  // in permissionProfileForRole.
  this: SessionComponent with BasicRoleComponent with SubjectComponent with UserManagementModeComponent =>

  /**
   * A trait that further restricts the functionality of an underlying core permission profile to accommodate the more stringent
   * security constraints required for non-local channels.
   */
  protected[authorization] trait RemoteAccessRestrictions extends PermissionProfile {
    /**
     * Stackable override: this must be linearized after a concrete profile so super reaches it.
     * Paths marked local-only are hidden on remote channels, and all other paths defer to the
     * underlying profile.
     */
    abstract override def isPathVisible(path: CanonicalPath) =
      !isOnlyLocallyVisible(path) && super.isPathVisible(path)
    /**
     * Every mutating or exporting permission below is false on remote channels, whatever the
     * underlying role grants.
     */
    abstract override def isWritable(path: CanonicalPath) = false
    abstract override def isCommandAllowed[A <: SymbolList#Symbol](symbol: A, path: CanonicalPath) = false
    abstract override def subjectMayAcknowledge(priority: Priority.Symbol) = false
    abstract override val subjectMayAddUser = false
    abstract override val subjectMayExportEvents = false
    abstract override val subjectMayExportHistories = false
    abstract override val subjectMayExportDump = false
    abstract override val subjectMayChangeRestrictedUserAttributes = false
    abstract override val subjectMayRemoveUser = false
    abstract override val subjectMayResetPassword = false
  }

  /**
   * The default minimum user level is anonymous.
   */
  def minUserLevel: Role = Anonymous

  def permissionProfile(session: Session) =
    // A closed session falls back to anonymous only while user management is enabled. With it
    // disabled, a closed session keeps the profile of its maxRole.
    if (isUserManagementEnabled && session.isClosed) anonymousProfile(session.channel)
    else permissionProfileForRole(session.maxRole, session.channel)

  /**
   * Service is matched before the user management mode is checked, so the service profile is the
   * same in every mode. Overrides that add custom roles must handle them before delegating here,
   * because unknown roles reach the throwing default case.
   */
  protected[this] def permissionProfileForRole(role: Role, channel: Channel.Symbol = Channel.Local) = role match {
    case Service => serviceProfile(channel)
    case _ => currentUserManagementMode match {
      // In Disabled mode every role except Service collapses to one profile, including Admin and
      // SystemRole. This also means SystemRole on a remote channel does not throw in this mode.
      case UserManagementMode.Disabled => disabledUserManagementProfile(channel)
      case _ => role match {
        case Anonymous => anonymousProfile(channel)
        case UserLevel1 => levelOneProfile(channel)
        case UserLevel2 => levelTwoProfile(channel)
        case Admin => adminProfile(channel)
        case SystemRole => systemProfile(channel)
        // Roles outside the defaults fail loudly rather than falling back to a weaker profile.
        case _ => throw new IllegalArgumentException(s"Unsupported role: $role for channel ${channel.name}!")
      }
    }
  }

  /**
   * Reached for every non-Service role while the mode is Disabled.
   */
  protected[this] def disabledUserManagementProfile(channel: Channel.Symbol): PermissionProfile = channel match {
    case Channel.Local => DisabledUserManagementProfile
    // A remote session with user management disabled gets only the remote anonymous profile, so
    // disabling user management never widens remote access.
    case _ => anonymousProfile(channel)
  }

  protected[this] def anonymousProfile(channel: Channel.Symbol): PermissionProfile = channel match {
    case Channel.Local => LocalAnonymousProfile
    case _ => RemoteAnonymousProfile
  }

  protected[this] def levelOneProfile(channel: Channel.Symbol): PermissionProfile = channel match {
    case Channel.Local => LocalLevelOneProfile
    case _ => RemoteLevelOneProfile
  }

  protected[this] def levelTwoProfile(channel: Channel.Symbol): PermissionProfile = channel match {
    case Channel.Local => LocalLevelTwoProfile
    case _ => RemoteLevelTwoProfile
  }

  protected[this] def adminProfile(channel: Channel.Symbol): PermissionProfile = channel match {
    case Channel.Local => LocalAdminProfile
    case _ => RemoteAdminProfile
  }

  protected[this] def serviceProfile(channel: Channel.Symbol): PermissionProfile = channel match {
    case Channel.Local => LocalServiceProfile
    case _ => RemoteServiceProfile
  }

  // the internal system role is only allowed locally
  protected[this] def systemProfile(channel: Channel.Symbol): PermissionProfile = channel match {
    case Channel.Local => LocalSystemProfile
    // Because of this, permissionProfile throws for a remote session whose maxRole is SystemRole,
    // unless the mode is Disabled.
    case _ => throw new IllegalArgumentException("Remote system sessions are not allowed.")
  }

  // constants
  protected[this] val LocalAnonymousProfile: PermissionProfile = new DefaultAnonymousPermissionProfile

  /**
   * Each profile is created once per component instance and shared by every session with the same
   * role and channel.
   */
  protected[this] val RemoteAnonymousProfile: PermissionProfile = new RemoteAnonymousPermissionProfile

  protected[this] val LocalLevelOneProfile: PermissionProfile = new DefaultLevelOnePermissionProfile

  protected[this] val RemoteLevelOneProfile: PermissionProfile = new RemoteLevelOnePermissionProfile

  protected[this] val LocalLevelTwoProfile: PermissionProfile = new DefaultLevelTwoPermissionProfile

  protected[this] val RemoteLevelTwoProfile: PermissionProfile = new RemoteLevelTwoPermissionProfile

  protected[this] val LocalAdminProfile: PermissionProfile = new DefaultAdminPermissionProfile

  protected[this] val RemoteAdminProfile: PermissionProfile = new RemoteAdminPermissionProfile

  protected[this] val LocalServiceProfile: PermissionProfile = new DefaultServicePermissionProfile

  protected[this] val RemoteServiceProfile: PermissionProfile = new RemoteServicePermissionProfile

  protected[this] val LocalSystemProfile: PermissionProfile = new DefaultSystemPermissionProfile

}
