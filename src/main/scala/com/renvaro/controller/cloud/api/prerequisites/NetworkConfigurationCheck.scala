/*
 * Abstract asynchronous check answering whether the network configuration is valid.
 */
package com.renvaro.controller.cloud.api.prerequisites

import scala.concurrent.{ ExecutionContext, Future }

trait NetworkConfigurationCheck {

  def isNetworkConfigurationValid()(implicit ec: ExecutionContext): Future[Boolean]
}
