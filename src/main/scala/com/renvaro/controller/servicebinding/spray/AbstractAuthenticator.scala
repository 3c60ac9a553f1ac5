/*
 * Adapts AbstractAsyncAuthenticator to akka-http's AsyncAuthenticator function type.
 */
package com.renvaro.controller.servicebinding.spray

import scala.concurrent.Future
import akka.http.scaladsl.server.directives._
import akka.http.scaladsl.server.Directives._

trait AbstractAuthenticator[A] extends AsyncAuthenticator[A] with AbstractAsyncAuthenticator[A] {
  /**
   * Ignores the supplied credentials and always calls authenticate with None.
   */
  def apply(credentials: Credentials): Future[Option[A]] = authenticate(None)
}
