package com.renvaro.controller.common.histories.service

import akka.actor.ActorRef

/**
 * Stackable trait pattern for [[com.renvaro.controller.common.histories.api.HistoryApi]] realizations.
 */
trait HistoryServiceComponent {
	/**
	 * Left abstract so the concrete realization that mixes in this trait supplies the actor.
	 */
	protected def historyServiceActor: ActorRef
}
