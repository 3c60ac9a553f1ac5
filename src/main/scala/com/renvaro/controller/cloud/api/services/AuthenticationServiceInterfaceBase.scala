/*
 * Declares an asynchronous contract for exchanging a username and password for a JWT access token.
 * The result is a sealed type: either an authenticated token, or a failure that carries an OAuth
 * 2.0 error code string.
 */
package com.renvaro.controller.cloud.api.services

import com.renvaro.controller.cloud.api.AuthJwt
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.{AuthenticationResult, Credentials}
import com.renvaro.controller.utils.http.HttpClient
import com.renvaro.controller.utils.types.ProperSerializable

import scala.concurrent.{ExecutionContext, Future}

private[controller] trait AuthenticationServiceInterfaceBase {

  /**
    * Authenticates against the auth server to obtain an access token (JWT)
    */
  def authenticate(credentials: Credentials)(implicit client: HttpClient, ec: ExecutionContext): Future[AuthenticationResult]

}

object AuthenticationServiceInterfaceBase {

  final case class Credentials(
      username: String
    , plaintextPassword: String
  ) extends ProperSerializable {
    /**
     * Only the username is checked, after trimming whitespace: a username of "  " gives false,
     * while an empty password still gives true.
     */
    val nonEmpty: Boolean = username.trim.nonEmpty

  }

  sealed trait AuthenticationResult extends ProperSerializable

  object AuthenticationResult {

    final case class Authenticated(val token: AuthJwt) extends AuthenticationResult

    /**
     * Each flag is an exact, case-sensitive match on error, so at most one is true, and an
     * unrecognised code leaves them all false.
     */
    final case class AuthenticationFailed(val error: String) extends AuthenticationResult {

      // OAuth 2.0 error codes
      val invalidRequest: Boolean = error == "invalid_request"
      val invalidClient: Boolean = error == "invalid_client"
      val invalidGrant: Boolean = error == "invalid_grant"
      val invalidScope: Boolean = error == "invalid_scope"
      val unauthorizedClient: Boolean = error == "unauthorized_client"
      val unsupportedGrantType: Boolean = error == "unsupported_grant_type"
    }
  }

}
