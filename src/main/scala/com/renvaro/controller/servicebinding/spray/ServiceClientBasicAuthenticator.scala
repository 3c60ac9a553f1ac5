/*
 * Wraps another asynchronous authenticator so that a remote anonymous session it yields is
 * reported as no session, and issues one fixed challenge for the configured realm.
 */
package com.renvaro.controller.servicebinding.spray

import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.headers.{HttpChallenge, HttpCredentials}
import com.renvaro.controller.common.informationmodel.auth.AbstractUserManagement

import scala.concurrent.{ExecutionContext, Future}

object ServiceClientBasicAuthenticator {
  /**
   * The factory takes the inner authenticator before the realm, while the constructor takes them
   * the other way round.
   */
  def apply[U <: AbstractUserManagement, S <: U#Session](userManagement: U, authenticator: AbstractAsyncAuthenticator[S], realm: String)(implicit ec: ExecutionContext): ServiceClientBasicAuthenticator[U, S] =
    new ServiceClientBasicAuthenticator[U, S](userManagement, realm, authenticator)
}

class ServiceClientBasicAuthenticator[U <: AbstractUserManagement, S <: U#Session](userManagement: U, realm: String, authenticator: AbstractAsyncAuthenticator[S])(implicit executionContext: ExecutionContext) extends AbstractAsyncAuthenticator[S] {

  // A remote anonymous session counts as not authenticated
  override def authenticate(credentials: Option[HttpCredentials]): Future[Option[S]] = authenticator.authenticate(credentials).map {
    // Matched by equality with the user management's RemoteAnonymousSession; any other result,
    // None included, passes through unchanged.
    case Some(anonymousSession) if anonymousSession == userManagement.RemoteAnonymousSession => {
      None
    }
    case x => x
  }

  /**
   * The request is ignored, so every request gets the same ServiceClientBasic challenge for this
   * realm.
   */
  def challengeForRequest(httpRequest: HttpRequest): HttpChallenge = HttpChallenge(scheme = "ServiceClientBasic", realm = realm)

}
