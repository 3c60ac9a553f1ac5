/*
 * Fetches a ValueRange asynchronously from a source of type S. The information-model variant takes
 * an ActorRef as its source and declares typed paths for the minimum and maximum.
 */
package com.valsavel.bpc.fbs.api.range

import akka.actor.ActorRef
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding._
import com.renvaro.controller.utils.constraint._

import scala.concurrent.{ExecutionContext, Future}

trait RangeSource[S, V] {
  def rangeFuture(source: S)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[ValueRange[V]]
}

object RangeSource {

  trait InformationModel[V] extends RangeSource[ActorRef, V] {
    def minPath: TypedPath[V]
    def maxPath: TypedPath[V]
  }
}
