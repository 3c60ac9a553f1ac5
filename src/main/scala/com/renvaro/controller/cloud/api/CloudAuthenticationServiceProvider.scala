/*
 * Declares an asynchronous way to obtain the cloud authentication actor, given an implicit
 * timeout.
 */
package com.renvaro.controller.cloud.api

import akka.actor._
import akka.util.Timeout
import scala.concurrent.Future

trait CloudAuthenticationServiceProvider {
  def cloudAuthenticationActor(implicit timeout: Timeout): Future[ActorRef]
}
