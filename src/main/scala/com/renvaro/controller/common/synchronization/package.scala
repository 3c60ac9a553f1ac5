/*
 * Maps protocol names to short identifiers, visible only inside the synchronization package.
 */
package com.renvaro.controller.common

package object synchronization {
  private[synchronization] val SupportedProtocols: Map[String, String] = Map(
  "ModbusRTU" -> "rtu")
}
