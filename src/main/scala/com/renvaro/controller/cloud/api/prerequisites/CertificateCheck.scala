/*
 * Abstract asynchronous check answering whether a valid certificate is installed.
 */
package com.renvaro.controller.cloud.api.prerequisites

import scala.concurrent.{ ExecutionContext, Future }

trait CertificateCheck {

  def isValidCertificateInstalled()(implicit ec: ExecutionContext): Future[Boolean]
}
