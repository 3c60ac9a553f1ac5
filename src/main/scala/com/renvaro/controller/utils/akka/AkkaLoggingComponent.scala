package com.renvaro.controller.utils
package akka

import logging._

import _root_.akka.event._

/**
 * ActorSystemComponent that provides akka backed logging.
 *
 * Example usage:
 * {{{
 * trait SampleLoggingComponent extends AkkaLoggingComponent {
 *   protected[this] final lazy val someLogger = loggerFactory("SampleComponent-name")
 * }
 * }}}
 * */
trait AkkaLoggingComponent extends LoggingComponent { this: ActorSystemComponent =>
  /** See [[LoggingComponent#loggerFactory! the supertype's contract.]]
   * */
  implicit protected[this] lazy val loggerFactory: AkkaLoggerFactory = new AkkaLoggerFactory()

  /**
   * Every logger made here wraps an adapter bound to this component's actorSystem, so making the
   * first logger forces that system into existence.
   */
  class AkkaLoggerFactory extends LoggerFactory {
    /**
     * Make a new logger for the specified source.
     *
     * @param logSource The object that is the source of the log messages; something with the akka.event.LogSource typeclass
     * */
    private[this] def mkLogger[T: LogSource](logSource: T): Logger = new AkkaLogger(createLoggingAdapterWithFilter(actorSystem, logSource))

    def apply(name: String): Logger = mkLogger(name)

    override def apply(clazz: Class[_]): Logger = mkLogger(clazz)

    /**
     * Any source with a LogSource instance is accepted; String and Class arguments pick the more
     * specific overloads above instead.
     */
    def apply[T: LogSource](logSource: T): Logger = mkLogger(logSource)
  }

}
