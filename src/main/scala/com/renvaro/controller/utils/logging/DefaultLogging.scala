package com.renvaro.controller.utils.logging

/**
 * Components extending this trait include a default logger
 */
trait DefaultLogging extends Logging with LoggingComponent {

  /**
   * Lazy so a loggerFactory supplied by a subclass is ready by first use; getClass names the
   * logger after the runtime class.
   */
  final protected[logging] lazy val logger: Logger = loggerFactory(this.getClass)

}
