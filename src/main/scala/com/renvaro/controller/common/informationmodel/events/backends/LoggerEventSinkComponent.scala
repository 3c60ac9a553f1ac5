package com.renvaro.controller.common.informationmodel.events.backends

import scala.collection.concurrent
import com.renvaro.controller.common.informationmodel.events.{Priority, Event, EventSink, EventSinkComponent, EventTypeId}
import com.renvaro.controller.utils.logging.{Logger, LoggingComponent}

/**
 * The backend that logs Events. The logger name is ``loggerNamePrefix`.`Event.typeId`.
 * <p>
 * Messages are logged as follows:<ul>
 *   <li>Info, Notice - `Event.toString` as info</li>
 *   <li>Alarm, Warn - `Event.toString` as warning</li>
 *   <li>Error and any other priority - `Event.toString` as error</li>
 * </ul>
 */
private[events] trait LoggerEventSinkComponent extends EventSinkComponent {
    this : LoggingComponent =>

  class LoggerEventSink(loggerNamePrefix: String = "ev") extends EventSink {

    /**
     * With the default prefix and a type id string `foo`, the logger name is `ev.foo`.
     */
    protected[this] def loggerName(typeId: EventTypeId): String = loggerNamePrefix +"." + typeId.string

    private[this] val loggers: concurrent.Map[String, Logger] = new concurrent.TrieMap[String, Logger]

    /**
     * One logger per type id string, created through loggerFactory only when missing and reused
     * afterwards.
     */
    private[this] def logger(typeId: EventTypeId): Logger = loggers.getOrElseUpdate(typeId.string, loggerFactory(loggerName(typeId)))

    /**
     * Picks the logger call for a priority, following the mapping in the class comment.
     */
    private def logMethod(priority: Priority.Symbol): (Logger, String) => Unit =
      priority match {
        case Priority.Alarm | Priority.Warn => (logger: Logger, message: String) => logger.warn(message)
        case Priority.Error                 => (logger: Logger, message: String) => logger.error(message)
        case Priority.Notice | Priority.Info  => (logger: Logger, message: String) => logger.info(message)
        // Priorities not listed above are logged as errors rather than dropped.
        case _                              => (logger: Logger, message: String) => logger.error(message)
      }

    override def apply(event: Event): Unit = logMethod(event.priority)(logger(event.typeId), event.toString)
  }

}
