/*
 * Provides implicit Formatter instances that turn event ids, symbols, paths, session ids and
 * subject ids into strings and back, for use by the XML writer. Each one pairs a toString with a
 * fromString that returns an Option, so a parse can report failure as None. All symbol-list types
 * share one generic formatter, built through a factory that keeps each list's own symbol type.
 */
package com.renvaro.controller.common.export.service.writer.xml

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.utils.formatter.Formatter

import scala.util.Try

object EventFormatters {

  implicit case object EventIdFormatter extends Formatter[EventId] {
    def toString(a: EventId) = a.sequenceNumber.toString
    /**
     * Try turns a non-numeric input such as "abc" (toLong throws) or any exception from
     * EventId.from into None, while "42" gives Some(EventId.from(42)).
     */
    def fromString(string: String) = Try(EventId.from(string.toLong)).toOption
  }
  implicit case object EventTypeIdFormatter extends Formatter[EventTypeId] {
    def toString(a: EventTypeId) = a.string
    def fromString(string: String): Option[EventTypeId] = Some(EventTypeId(string))
  }

  case class SymbolListFormatter[A <: SymbolList](list: A) extends Formatter[A#Symbol] {
    def toString(a: A#Symbol) = a.name
    /**
     * A symbol is written as its name, and reading looks that name up again in the same list.
     */
    def fromString(string: String) = list.get(string)
  }
  // Yields a formatter typed by the path-dependent symbol type of the given list
  object SymbolListFormatterFactory {
    def apply(list: SymbolList): Formatter[list.Symbol] = new SymbolListFormatter[list.type](list)
  }

  implicit val EventKindFormatter = SymbolListFormatterFactory(EventKind)
  implicit val PriorityFormatter = SymbolListFormatterFactory(Priority)
  implicit val EventVisibilityFormatter = SymbolListFormatterFactory(EventVisibility)
  implicit val NotificationChannelTypeFormatter = SymbolListFormatterFactory(NotificationChannel.Type)

  implicit case object PathFormatter extends Formatter[CanonicalPath] {
    def toString(a: CanonicalPath) = a.toString
    /**
     * The path is canonicalized on read, so any input string gives Some of its canonical form.
     */
    def fromString(string: String): Option[CanonicalPath] = Some(Path(string).canonicalized)
  }

  implicit case object EventSubClassFormatter extends Formatter[EventSubclass] {
    def toString(a: EventSubclass) = a.string
    def fromString(string: String): Option[EventSubclass] = Some(EventSubclass(string))
  }

  implicit case object SessionIdFormatter extends Formatter[SessionId] {
    def toString(a: SessionId) = a.string
    def fromString(string: String): Option[SessionId] = Some(SessionId(string))
  }

  implicit def SubjectIdFormatter: Formatter[SubjectId] = SubjectId.Formatter
}
