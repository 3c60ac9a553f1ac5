package com.renvaro.controller.utils.logging

/**
 * Marker trait for companion objects such that logging concerns can be separated in trait extension
 *
 * See [[DefaultLoggingCompanion]] and [[DefaultLoggingComponent]] for details
 */
trait LoggingCompanion extends Logging {
  /**
   * Widened to package scope so CompanionLogging can read a companion's logger.
   */
  protected[logging] def logger: Logger
}
