package com.renvaro.controller.utils.logging

/**
 * Component for abstracting concrete implementations of loggers by defining an implicit instance of the
 * LoggerFactory
 * {{{
 * trait SomeLoggedComponent extends DefaultLoggingComponent {
 *   class SomeLogged extends DefaultLogging{
 *     ...
 *   }
 * }
 *
 * trait NoLoggedComponent extends NopLoggingComponent
 * }}}
 */
trait LoggingComponent {

  /**
   * Implicit so factories reach code that takes an implicit LoggerFactory; protected[this] keeps
   * it off other instances.
   */
  protected[this] implicit def loggerFactory: LoggerFactory

}
