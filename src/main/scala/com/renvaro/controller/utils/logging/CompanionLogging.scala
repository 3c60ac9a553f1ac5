package com.renvaro.controller.utils.logging

import com.renvaro.controller.utils.HasCompanion

/**
 * Components extending this trait include a logger from its companion
 */
trait CompanionLogging extends Logging with HasCompanion[LoggingCompanion] {

  /**
   * Every instance shares its companion's logger, so no logger is built per instance.
   */
  final protected[logging] def logger: Logger = companion.logger

}
