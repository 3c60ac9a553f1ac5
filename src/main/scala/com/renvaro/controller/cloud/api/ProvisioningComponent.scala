package com.renvaro.controller.cloud.api

import scala.concurrent.{ExecutionContext, Future}

/**
 * An implementation is bound to one parameter type and returns one data type.
 */
trait ProvisioningComponent[A <: ProvisioningParameters, B <: ProvisionedData] {
  /**
    * Provisions device and returns the provisioned data.
    * Provisioned data is dependent on implementation.
    */
  def provisionDevice(parameters: A)(implicit ec: ExecutionContext): Future[B]
}
