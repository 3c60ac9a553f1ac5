/*
 * Contract for a per-process history sampler: start it, stop it with an outcome, then await its
 * shutdown.
 */
package com.valsavel.bpc.process.api

import akka.actor.ActorRef
import com.renvaro.controller.common.histories.api.response.Stopped
import com.valsavel.bpc.process.api.ProcessHistoryServiceAPI.StopSamplingResponse

import scala.concurrent.Future

object ProcessHistoryServiceAPI {

  /**
   * Sealed, so a match on a stop result only has to cover the two outcomes below.
   */
  sealed trait StopSamplingResponse
  case object SamplingStopped extends StopSamplingResponse
  case object StoppingSamplingFailed extends StopSamplingResponse

}

trait ProcessHistoryServiceAPI {

  def historyServiceActor: ActorRef

  def startSampling(): Unit

  def stopSampling(): Future[StopSamplingResponse]

  def stopFuture: Future[Stopped.type]
}
