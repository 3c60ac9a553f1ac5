package com.renvaro.controller.utils.logging

/**
 * LoggingComponent that provides a no-op logger
 */
trait NopLoggingComponent extends LoggingComponent {

  /**
   * A lazy val satisfies the abstract def; its inferred type is the NopLoggerFactory singleton
   * type.
   */
  implicit lazy val loggerFactory = NopLoggerFactory

}
