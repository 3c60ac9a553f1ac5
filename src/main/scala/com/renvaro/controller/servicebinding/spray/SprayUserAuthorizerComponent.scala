package com.renvaro.controller.servicebinding.spray

import com.renvaro.controller.common.informationmodel.auth.AbstractUserManagement
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

/**
 * AuthorizerComponents for Spray / HttpServerCnxns.
 */
trait SprayUserAuthorizerComponent {
  // The self type makes this component usable only together with the authenticator component,
  // whose userManagement it shares.
  this: SprayUserAuthenticatorComponent =>

  protected[this] val userManagement: AbstractUserManagement
  import userManagement._

  /**
   * Trait for Authorizers. Authorizers provide an easy way to fine-grained control access.
   */
  trait SprayAuthorizer {
    /**
     * Return all parameters, that are necessary to perform the required authorisation checks.
     * @param session currently used session
     * @return checks for path access rights and service event visibility
     */
    protected[this] def checksForSession(session: Session): AuthorizerChecks
  }

  trait AuthorizerChecks {
    /**
     * Return true, if reading the given path is permitted.
     * @param path given path
     * @return true, if permitted, otherwise false
     */
    def pathReadIsPermitted(path: CanonicalPath): Boolean
    /**
     * Return true, if writing the given path is permitted.
     * @param path given path
     * @return true, if permitted, otherwise false
     */
    def pathWriteIsPermitted(path: CanonicalPath): Boolean
    /**
     * Return true, if service events shall be visible to current user.
     * @return true, if permitted, otherwise false
     */

    def areServiceEventsVisible: Boolean
  }

  /**
   * Authorizer, which provides configurable access control depending on a users role.
   */
  trait UserAuthorizer extends SprayAuthorizer {

    /**
     * The permission profile is resolved once when the checks are built, so all path checks on one
     * checks object use the same profile.
     */
    override protected[this] def checksForSession(session: Session): AuthorizerChecks =
      new AuthorizerChecks {
        val profile                          = permissionProfile(session)
        def pathReadIsPermitted(path: CanonicalPath) = profile.isPathVisible(path)
        def pathWriteIsPermitted(path: CanonicalPath) = profile.isWritable(path)
        // Evaluated once at construction; later role changes in the session are not reflected in
        // this checks object.
        val areServiceEventsVisible                   = session.isSubjectInRole(Service)
      }
  }

  /**
   * Authorizer, which permits unrestricted access.
   */
  trait UnrestrictedAuthorizer extends SprayAuthorizer {

    /**
     * Grants every read, write and service-event visibility regardless of session.
     */
    override protected[this] def checksForSession(session: Session): AuthorizerChecks =
      new AuthorizerChecks {
        def pathReadIsPermitted(path: CanonicalPath) = true
        def pathWriteIsPermitted(path: CanonicalPath) = true
        val areServiceEventsVisible                   = true
      }
  }
}
