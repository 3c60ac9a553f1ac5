/*
 * Reports whether the host has at least one non-loopback IP address by resolving each string from
 * NetworkUtils.ipAddresses inside a Future. An empty list gives false. A resolution exception is
 * not recovered, so it fails the returned future.
 */
package com.renvaro.controller.cloud.prerequisites

import com.renvaro.controller.cloud.api.prerequisites.NetworkConfigurationCheck
import com.renvaro.controller.utils.net.NetworkUtils

import scala.concurrent.{ExecutionContext, Future}

trait DefaultNetworkConfigurationCheck extends NetworkConfigurationCheck{
  override def isNetworkConfigurationValid()(implicit ec: ExecutionContext): Future[Boolean] = Future {
    import java.net.InetAddress
    NetworkUtils.ipAddresses.map(InetAddress.getByName).filterNot(_.isLoopbackAddress).nonEmpty
  }
}
