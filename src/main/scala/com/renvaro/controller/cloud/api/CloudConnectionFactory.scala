/*
 * Builds connections of type C from properties typed by C's own ConnProp member, given a logger
 * factory.
 */
package com.renvaro.controller.cloud.api

import com.renvaro.controller.utils.logging.LoggerFactory

trait CloudConnectionFactory[C <: CloudConnection] {
  def createConnection(properties: C#ConnProp)(implicit loggerFactory: LoggerFactory): C
}
