package com.renvaro.controller.common.informationmodel.auth.authorization

/**
 * Provides the default roles.
 */
trait BasicRoleComponent {

  // ==========================================================================
  // Roles
  // ==========================================================================

  sealed trait Role {
    // Every role must be a case object or case class, or otherwise Product and Serializable.
    this: Product with Serializable =>

    /**
     * Canonical name of this role instance.
     */
    def canonicalName: String

    /**
     * Returns true if this role supersedes another role.
     * A superseding role has all permissions of the superseded role, plus (optionally) more.
     */
    def supersedes(role: Role): Boolean

    /**
     * overwrite this to have the role generate and return a specific localizationId.
     */
    lazy val localizationId: String = "UMR__" + canonicalName

  }

  private object Role {
    /**
     * fromLessThan treats "a supersedes b" as a < b, and reverse puts superseded roles first.
     * Roles where neither supersedes the other compare equal, e.g. Admin and Service.
     */
    implicit val roleOrdering: Ordering[Role] = Ordering.fromLessThan[Role](_.supersedes(_)).reverse
  }

  /**
   * All roles whose permissions are predefined by this component.
   */
  sealed trait BasicRole extends Role {
    this: Product with Serializable =>
  }

  /**
   * A role extending [[BasicRole]]s.  The difference to [[BasicRole]] is just that
   * application code is allowed to extend [[ExtensionRole]]s.
   */
  trait ExtensionRole extends Role {
    this: Product with Serializable =>

    /**
     * Returns the underlying (extended) [[BasicRole]]
     */
    def fallbackRole: BasicRole
  }

  /**
   * If you want to create [[ExtensionRole]]s, you need to override this `Map` to have [[BasicRoleComponent#roleForCanonicalName]]
   * return reasonable results.
   */
  protected[this] def extensionRoleForCanonicalName: PartialFunction[String, ExtensionRole] = Map.empty

  /**
   * Custom roles shall be defined here
   */
  protected[this] def applicationSpecificRoles: Seq[Role] = Seq.empty

  /**
   * All roles, including custom and other roles defined in this component
   */
  final lazy val allRoles: Seq[Role] = applicationSpecificRoles ++ Seq(Anonymous, UserLevel1, UserLevel2, Admin, Service)

  /**
   * Least privileged first, e.g. Anonymous, UserLevel1, UserLevel2, then Admin and Service in
   * allRoles order, since the sort is stable. Lazy, so subclass overrides are read on first use.
   * SystemRole is absent because allRoles omits it.
   */
  final lazy val orderedRoles: Seq[Role] = allRoles.sorted(Role.roleOrdering)

  /**
   * Basic names are tried first, so an extension role reusing a basic canonical name is never
   * returned. Any other unmatched name throws.
   */
  final lazy val roleForCanonicalName: (String => Role) =
    basicRoleForCanonicalName orElse extensionRoleForCanonicalName orElse unrecognizedRole

  /**
   * Matches everything, so it must stay last in the chain.
   */
  private[this] def unrecognizedRole: PartialFunction[String, Role] = {
    case other => throw new IllegalArgumentException(s"Cannot find role for canonical name '$other'.")
  }

  private[this] def basicRoleForCanonicalName: PartialFunction[String, BasicRole] = {
    case Admin.canonicalName      => Admin
    case UserLevel1.canonicalName => UserLevel1
    case UserLevel2.canonicalName => UserLevel2
    case Anonymous.canonicalName  => Anonymous
    case Service.canonicalName    => Service
    case SystemRole.canonicalName => SystemRole
  }

  /** The Anonymous User. */
  case object Anonymous extends BasicRole {
    /**
     * Changing a canonical name changes name lookup and localizationId, e.g. "UMR__Anonymous".
     */
    val canonicalName = "Anonymous"

    /** superseded roles */
    def supersedes(role: Role) = false
  }

  /** A first level user. */
  case object UserLevel1 extends BasicRole {
    val canonicalName = "UserLevel1"

    /** superseded roles */
    def supersedes(role: Role) = role == Anonymous
  }

  /** A second level user. */
  case object UserLevel2 extends BasicRole {
    val canonicalName = "UserLevel2"

    /** superseded roles */
    def supersedes(role: Role) = role == UserLevel1 || role == Anonymous
  }

  /** Administrative privileges. */
  case object Admin extends BasicRole {
    val canonicalName = "Admin"

    /** superseded roles */
    def supersedes(role: Role) = role == UserLevel2 || role == UserLevel1 || role == Anonymous
  }

  /** Another application/service component/ microservice logs in (used for server-2-server communication) */
  case object Service extends BasicRole {
    val canonicalName = "Service"

    /** superseded roles */
    def supersedes(role: Role) = role == UserLevel2 || role == UserLevel1 || role == Anonymous
  }

  /** System level role - to be used for defaultActions and startup/teardown/background-tasks */
  case object SystemRole extends BasicRole {
    val canonicalName = "System"

    /** superseded roles */
    def supersedes(role: Role) = role != this
  }

}
