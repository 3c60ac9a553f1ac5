/*
 * Abstract asynchronous check answering whether storage is OTA capable.
 */
package com.renvaro.controller.cloud.api.prerequisites

import scala.concurrent.{ ExecutionContext, Future }

trait OtaCheck {

  def isStorageOtaCapable()(implicit ec: ExecutionContext): Future[Boolean]
}
