/*
 * Writes one initial variable value to a typed path. It sends an addressed Write under the default
 * system session to the information-model root actor and returns the reply as a future.
 */
package com.valsavel.bpc.fbs.api.puzzlepieces

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.binding.TypedPath
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, SessionData, Write, WriteResponse}
import com.renvaro.controller.common.informationmodel.variables.VariableValue

import scala.concurrent.{ExecutionContext, Future}

case class ValueInitializer[V](typedPath:TypedPath[V], initialValue:VariableValue[V]) {

  /**
   * The ask fails the future if no reply comes within the implicit timeout, and mapTo fails it if
   * the reply is not a WriteResponse.
   */
  def initialize(informationmodelRoot:ActorRef)(implicit executionContext: ExecutionContext, timeout: Timeout): Future[WriteResponse[_]] = {
    (informationmodelRoot ? AddressedV2(typedPath.path, SessionData.defaultSystem, Write(initialValue))).mapTo[WriteResponse[_]]
  }
}
