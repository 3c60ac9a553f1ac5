/*
 * Defines Slick Isomorphism values that let domain types be stored as plain column types. Each
 * pairs a function from the domain value to a Long, Int, String or other primitive with its
 * inverse, which is used when reading rows back. Time conversions sit in DateTime and are imported
 * one at a time, since the two millis-based ones both map time.DateTime to Long and would be
 * ambiguous together. The rest live in Implicits, with all symbol lists going through one generic
 * symbolIso.
 */
package com.renvaro.controller.persistence

import org.joda.time
import org.joda.time.format.ISODateTimeFormat
import org.joda.time.DateTimeZone
import com.renvaro.controller.common.histories.service.Generation
import slick.lifted.Isomorphism
import com.renvaro.controller.common.informationmodel.structure.{ CanonicalPath, ChildReference, Path }
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.symbollists.{ NotificationChannel, Quality, EventVisibility }
import com.renvaro.controller.common.informationmodel.variables.SymbolList
import com.renvaro.controller.utils.unsigned._
import com.renvaro.controller.common.informationmodel.auth.authentication.{ Hash, Algorithm, Salt }
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import scala.collection.immutable.Seq

object Isos {

  /// joda.time

  object DateTime {
    /**
     * maps a DateTime to its epoch milliseconds and back,
     * the resulting DateTime is in the default time zone
     */
    implicit val viaMillisIso = new Isomorphism[time.DateTime, Long](
      _.getMillis, new time.DateTime(_))

    /**
     * identical to viaMillisIso, but makes sure resulting DateTime is in UTC time zone
     */
    implicit val viaMillisUtcIso = new Isomorphism[time.DateTime, Long](
      _.getMillis, new time.DateTime(_, DateTimeZone.UTC))

    /**
     * Prints and parses ISO-8601 with milliseconds in UTC, so the zone is written as Z and a
     * parsed value always comes back in UTC, whatever zone it was written from.
     */
    implicit val viaISODateTimeFormatIso = {
      val format = ISODateTimeFormat.dateTime().withZoneUTC()
      new Isomorphism[time.DateTime, String](
        format.print, format.parseDateTime)
    }
  }

  object Implicits {
    implicit val generationIso = new Isomorphism[Generation, Int](
      _.value, new Generation(_))

    /**
     * Reading goes through Path(_) and then canonicalized, so a stored string is normalized again
     * rather than taken as already canonical.
     */
    implicit val canonicalPathIso = new Isomorphism[CanonicalPath, String](
      x => x.toString, Path(_).canonicalized)

    implicit val childReferenceIso = new Isomorphism[ChildReference, String](
      _.nameAsString, ChildReference(_))

    implicit val sessionIdIso = new Isomorphism[SessionId, String](
      _.string, new SessionId(_))

    // unknown channel names are dropped
    implicit val notificationChannelsIso = new Isomorphism[Set[NotificationChannel.Type.Symbol], String](
      x => x.map(_.name).mkString(","),
      _.split(",").flatMap(NotificationChannel.Type.get(_: String))(scala.collection.breakOut)
    )

    implicit val eventIdIso = new Isomorphism[EventId, Long](
      _.sequenceNumber, EventId.from(_))

    implicit val eventTypeIdIso = new Isomorphism[EventTypeId, String](
      _.string, new EventTypeId(_))

    implicit val eventSubclassIso = new Isomorphism[EventSubclass, String](
      _.string, new EventSubclass(_))
    /**
     * Takes the SymbolList explicitly or from implicit scope, and the result type depends on that
     * list's Symbol type, so each list gets its own iso. Writes the symbol's Int value and
     * rebuilds it by applying the list to that Int.
     */
    implicit def symbolIso(implicit symbolList: SymbolList) = new Isomorphism[symbolList.Symbol, Int](
      _.value, symbolList(_))
    implicit val qualityIso = symbolIso(Quality)
    implicit val eventKindIso = symbolIso(EventKind)
    implicit val priorityIso = symbolIso(Priority)
    implicit val eventVisibilityIso = symbolIso(EventVisibility)
    implicit val seqRemoteLocalizableValueIso = new Isomorphism[Seq[RemoteLocalizableValue[_]], String](
      x => "", // TODO: values are not stored yet
      x => Seq.empty) // TODO: values are not restored yet
    implicit val pathIso = new Isomorphism[Path, String](
      _.toString, Path(_))
    implicit val durationIso = new Isomorphism[org.joda.time.Duration, Long](
      _.getMillis, new org.joda.time.Duration(_))

    // unsigned
    implicit val uByteIso = new Isomorphism[UByte, Byte](
      _.byteValue, new UByte(_))

    /**
     * Each unsigned wrapper is written as the signed primitive of the same width through its
     * shortValue, intValue or longValue accessor and rebuilt with its constructor, so no wider
     * column type is needed.
     */
    implicit val uShortIso = new Isomorphism[UShort, Short](
      _.shortValue, new UShort(_))

    implicit val uIntIso = new Isomorphism[UInt, Int](
      _.intValue, new UInt(_))

    implicit val uLongIso = new Isomorphism[ULong, Long](
      _.longValue, new ULong(_))

    // authentication

    implicit val algorithmIso = new Isomorphism[Algorithm, String](
      _.name, new Algorithm(_)
    )

    implicit val hashIso = new Isomorphism[Hash, String](
      _.value, new Hash(_)
    )

    implicit val saltIso = new Isomorphism[Salt, String](
      _.value, new Salt(_)
    )

    /**
     * The fallback for fromStringOrElse: reading a string the formatter can't parse throws
     * IllegalArgumentException carrying that string instead of producing a SubjectId.
     */
    private[this] val throwWrongSubjectId: String => Nothing =
      str => throw new IllegalArgumentException(s"Malformed or unknown SubjectId string: $str")
    implicit val subjectIdIso = new Isomorphism[SubjectId, String](
      SubjectId.Formatter.toString,
      SubjectId.Formatter.fromStringOrElse(_, throwWrongSubjectId)
    )
  }
}
