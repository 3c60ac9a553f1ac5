package com.renvaro.controller.common.histories.service

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.common.histories.service.HistoryInitializationActor.DeliverHistoryActor
import com.renvaro.controller.common.informationmodel.logic.SystemInitializationActor.AllUnitModelsReady

object HistoryInitializationActor {
	sealed trait HistoryInitializationMessage
	case class DeliverHistoryActor(historyActor: ActorRef) extends HistoryInitializationMessage

	def props = Props(new HistoryInitializationActor)
}

/**
 * Actor that starts sampling on the history actor only once all unit models are ready
 * and the history actor has been delivered, in whichever order these two events arrive.
 */
final class HistoryInitializationActor extends Actor {

	private[this] var optionalHistoryActor: Option[ActorRef] = None
	private[this] var isUnitModelReady = false

	override def receive = {
		case AllUnitModelsReady(_) =>
			isUnitModelReady = true
			// Both handlers check for the other event, so sampling starts whichever message
			// arrives second.
			if(optionalHistoryActor.isDefined) {
				initialize()
			}

		case DeliverHistoryActor(historyActor) =>
			optionalHistoryActor = Some(historyActor)
			if(isUnitModelReady) {
				initialize()
			}
	}

	private[this] def initialize() = {
		// Sends StartSampling at most once, because this actor stops right after. Later messages
		// to it go to dead letters.
		optionalHistoryActor.foreach(actor => actor ! StartSampling)
		context.stop(self) // The main purpose of this Actor is completed. Stopping oneself to save ressources.
	}

}
