/*
 * Supplies an OTA check whose storage capability test reports true without consulting anything.
 */
package com.valsavel.bpc.cloud

import akka.actor.ActorRef
import akka.util.Timeout
import com.renvaro.controller.cloud.api.prerequisites.OtaCheck
import com.renvaro.controller.utils.logging.Logger

import scala.concurrent.{ExecutionContext, Future}

trait BpcOtaCheck extends OtaCheck {
  /**
   * These abstract members are supplied by the mixing class, for example as constructor vals.
   */
  def informationModelRoot: ActorRef
  def informationModelAskTimeout: Timeout
  def logger: Logger

  def isStorageOtaCapable()(implicit ec: ExecutionContext): Future[Boolean] = Future.successful(true)
}
