/*
 * Abstract asynchronous check answering whether the cloud is reachable.
 */
package com.renvaro.controller.cloud.api.prerequisites

import scala.concurrent.{ ExecutionContext, Future }

trait CloudReachableCheck {

  def isCloudReachable()(implicit ec: ExecutionContext): Future[Boolean]
}
