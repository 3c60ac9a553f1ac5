package com.renvaro.controller.common.histories.service

import akka.actor.ActorRef

/**
 * Stackable trait pattern for [[com.renvaro.controller.common.histories.api.HistoryApi]] realizations with sampling.
 */
trait HistorySamplingComponent {
	/**
	 * Left abstract so the concrete realization that mixes in this trait supplies the actor.
	 */
	protected def samplingActor: ActorRef
}
