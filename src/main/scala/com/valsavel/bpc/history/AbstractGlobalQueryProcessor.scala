/*
 * Fans one history or samples query out to a set of service actors and returns one merged response
 * to the requester. On start it sends the query to each service, watches it, and switches to a
 * subclass receive seeded with the service count. Every reply goes through continueOrFinish, which
 * either forwards to the origin and stops at zero pending or installs the next receive carrying
 * the merged response.
 */
package com.valsavel.bpc.history

import akka.actor.{Actor, ActorRef}
import com.renvaro.controller.common.histories.api.request.{Query, SamplesQuery, HistoryQuery}
import com.renvaro.controller.common.histories.api.response.Response
import com.renvaro.controller.utils.akka.AkkaLogging
import AbstractGlobalQueryProcessor._

object AbstractGlobalQueryProcessor {
  sealed trait QueryToServices {
    def query: Query
    def origin: ActorRef
    def services: Set[ActorRef]
  }
  case class HistoryQueryToServices(query: HistoryQuery, origin: ActorRef, services: Set[ActorRef]) extends QueryToServices
  case class SamplesQueryToServices(query: SamplesQuery, origin: ActorRef, services: Set[ActorRef]) extends QueryToServices
}

abstract class AbstractGlobalQueryProcessor extends Actor with AkkaLogging {
  def queryToProcess: QueryToServices

  override def preStart() {
    queryToProcess.services.foreach { receiver =>
      receiver ! queryToProcess.query
      context.watch(receiver)
    }
    context.become(receiveResponses(queryToProcess.services.size))
  }

  override def receive: Receive = Map.empty
  protected[this] def receiveResponses(pendingReceivers: Int): Receive

  final protected[this] def continueOrFinish[R <: Response](pending: Int, response: R)(nextReceive: (Int, R) => Receive) {
    val newPending = pending - 1
    // For example, with three services the third reply brings pending from 1 to 0 and triggers the
    // send.
    if (newPending == 0) {
      logger.debug(s"No more pending services ... respond with merged $response")
      queryToProcess.origin ! response
      context.stop(self)
    } else {
      logger.debug(s"Still some pending responses: $pending")
      context.become(nextReceive(newPending, response))
    }
  }
}
