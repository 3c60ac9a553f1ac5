package com.renvaro.controller.utils.logging

/**
 * LoggingComponent with Default Logging components defined as inner classes for simple mixin and implicit resolution
 */
trait DefaultLoggingComponent extends LoggingComponent {self =>

  /**
   * Inner traits take their factory from the enclosing component, so every mixin in it shares one
   * LoggerFactory.
   */
  trait DefaultLogging extends com.renvaro.controller.utils.logging.DefaultLogging {

    override implicit def loggerFactory: LoggerFactory = self.loggerFactory

  }

  trait DefaultLoggingCompanion extends com.renvaro.controller.utils.logging.DefaultLoggingCompanion {

    override implicit def loggerFactory: LoggerFactory = self.loggerFactory

  }
}
