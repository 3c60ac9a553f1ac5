/*
 * Wraps an actor reference so it is typed as a session client.
 */
package com.renvaro.controller.common.export.service

import akka.actor.ActorRef

final case class SessionClient(value: ActorRef)
