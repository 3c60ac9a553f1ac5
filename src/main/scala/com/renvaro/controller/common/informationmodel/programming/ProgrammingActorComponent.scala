/*
 * Exposes the programming actor reference to components that mix this in.
 */
package com.renvaro.controller.common.informationmodel.programming

import akka.actor.ActorRef

trait ProgrammingActorComponent {

	def programmingActor: ActorRef
}
