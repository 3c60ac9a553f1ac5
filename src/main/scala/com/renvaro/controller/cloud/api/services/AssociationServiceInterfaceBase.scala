/*
 * Declares an asynchronous operation that associates a device using a JWT and device ID token
 * through an implicit HTTP client, and the outcomes it can return.
 */
package com.renvaro.controller.cloud.api.services

import com.renvaro.controller.cloud.api.AuthJwt
import com.renvaro.controller.utils.http.HttpClient

import scala.concurrent.{ExecutionContext, Future}

private[cloud] object AssociationServiceInterfaceBase {
  /**
   * Sealed, so matches over these three outcomes are checked for exhaustiveness; NotAuthorized is
   * kept apart from a general Failure.
   */
  sealed trait AssociationResult
  object AssociationResult {
    final case class Failure(cause: Throwable) extends AssociationResult
    case object Success extends AssociationResult
    case object NotAuthorized extends AssociationResult
  }
}

private[cloud] trait AssociationServiceInterfaceBase {
  import AssociationServiceInterfaceBase._

  def associateDevice(deviceId: String, authorizationToken: AuthJwt, deviceIdToken: String)(implicit client: HttpClient,
                                                                                             ec: ExecutionContext): Future[AssociationResult]
}
