/*
 * Contract for asynchronous authentication. It builds a challenge from the request and returns a
 * future of the authenticated value, or None.
 */
package com.renvaro.controller.servicebinding.spray

import scala.concurrent.Future
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.headers.{HttpChallenge, HttpCredentials}

trait AbstractAsyncAuthenticator[A] {
  def challengeForRequest(httpRequest: HttpRequest): HttpChallenge
  def authenticate(credentialsOpt: Option[HttpCredentials]): Future[Option[A]]
}
