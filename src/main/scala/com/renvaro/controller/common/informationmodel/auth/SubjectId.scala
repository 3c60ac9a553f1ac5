/*
 * Converts subject ids to and from strings of the form "<letter>/<id>", where the letter picks the
 * variant. Parsing tries one prefix extractor per letter in turn, and toString writes the same
 * prefixes back. AnonymousId and UnknownSubjectId print as "A/" and "U/", and parsing ignores
 * anything after their slash.
 */
package com.renvaro.controller.common.informationmodel.auth

import com.renvaro.controller.utils.performance.Maybe

/**
  * This class represents the unique ID for a User/Service trying to access a Resource
  * Immutable
  */

object SubjectId {
  val todo: SubjectId = SystemSubjectId.default

  implicit case object Formatter extends com.renvaro.controller.utils.formatter.Formatter[SubjectId] {

    private[this] val from: PartialFunction[String, SubjectId] = locally {
      // Matches strings of the form "<head>/<rest>" and builds the id from the rest
      class Unapply(head: Char, subjectIdFromString: String ⇒ SubjectId) {
        def unapply(s: String): Maybe[SubjectId] =
          // The length check makes "" or "L" fail without throwing; "L/bob" yields
          // LocalUserId("bob"), while "L/" yields LocalUserId("").
          if (s.length >= 2 && s(0) == head && s(1) == '/') Maybe(subjectIdFromString(s substring 2))
          else Maybe.Nothing
      }
      val UnapplyA = new Unapply('A', _ ⇒ AnonymousId)
      val UnapplyL = new Unapply('L', LocalUserId(_))
      val UnapplyT = new Unapply('T', SystemSubjectId(_))
      val UnapplyV = new Unapply('V', VisionizeSubjectId(_))
      val UnapplyS = new Unapply('S', ServiceSubjectId(_))
      val UnapplyU = new Unapply('U', _ ⇒ UnknownSubjectId)

      {
        case UnapplyA(subjectId) ⇒ subjectId
        case UnapplyL(subjectId) ⇒ subjectId
        case UnapplyT(subjectId) ⇒ subjectId
        case UnapplyV(subjectId) ⇒ subjectId
        case UnapplyS(subjectId) ⇒ subjectId
        case UnapplyU(subjectId) ⇒ subjectId
      }
    }

    /**
     * Lifted once and reused by every fromString call; a string with no known prefix gives None.
     */
    private[this] val fromLifted: (String) ⇒ Option[SubjectId] = from.lift

    override def fromString(string: String): Option[SubjectId] = fromLifted(string)

    /**
     * An unmatched string goes whole to default, so "X/1" becomes default("X/1").
     */
    override def fromStringOrElse(string: String, default: String ⇒ SubjectId): SubjectId = from.applyOrElse(string, default)

    /**
     * Round-trips with from: LocalUserId("bob") prints "L/bob", which parses back to the same
     * value.
     */
    override def toString(subjectId: SubjectId): String = subjectId match {
      case AnonymousId  ⇒ {
        "A/"
      }
      case LocalUserId(id) ⇒ s"L/$id"
      case SystemSubjectId(id) ⇒ s"T/$id"
      case VisionizeSubjectId(id) ⇒ s"V/$id"
      case ServiceSubjectId(id) ⇒ s"S/$id"
      case UnknownSubjectId ⇒ {
        "U/"
      }
    }
  }

}

/**
 * string holds the bare id, without the prefix the Formatter adds.
 */
trait SubjectId {
  def string: String
}

case object AnonymousId extends SubjectId {
  override val string: String = "(anonymous)"
}

final case class LocalUserId(override val string: String) extends SubjectId

final case class VisionizeSubjectId(override val string: String) extends SubjectId

final case class ServiceSubjectId(override val string: String) extends SubjectId

case object UnknownSubjectId extends SubjectId {
  override val string: String = "(unknown)"
}
