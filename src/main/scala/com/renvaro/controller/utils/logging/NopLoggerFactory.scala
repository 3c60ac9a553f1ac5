/*
 * Hands back the one shared no-op logger for any name.
 */
package com.renvaro.controller.utils.logging

object NopLoggerFactory extends LoggerFactory {
  override def apply(name: String): Logger = NopLogger
}
