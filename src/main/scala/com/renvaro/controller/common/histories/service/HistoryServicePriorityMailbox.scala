package com.renvaro.controller.common.histories.service

import akka.actor.{PoisonPill, ActorSystem}
import akka.dispatch.{PriorityGenerator, UnboundedStablePriorityMailbox}
import com.renvaro.controller.common.histories.api.request.{HistoryQuery, Stop}
import com.typesafe.config.Config

/**
 * Uses a message's Priority to internally prioritize the backlog of the history service.
 *
 * Lower values are handled first, that is
 * - StartSampling
 * - InitializeDatabase
 * - TakeSample
 * - SampledValues
 * - HistoryQuery
 * - all remaining messages
 * - Stop and PoisonPill are handled last, when all others have been fulfilled
 */
class HistoryServicePriorityMailbox(settings: ActorSystem.Settings, config: Config)
	extends UnboundedStablePriorityMailbox(
		PriorityGenerator {
			case StartSampling => 0
			case InitializeDatabase(_) => 1
			case TakeSample => 2
			case SampledValues(_, _) => 3
			case highOrderQuery: HistoryQuery => 4
			// Stop and PoisonPill share the highest value, so all pending work drains first. The
			// stable mailbox keeps FIFO order within equal priorities.
			case PoisonPill => 6
			case Stop => 6
			case otherwise => 5
		}
	)
