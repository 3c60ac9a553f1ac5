package com.renvaro.controller.utils.xml.xmlpull

import org.xmlpull.v1.{XmlPullParser => JXmlPullParser}

/**
 * XmlPullParser-Events.
 *
 * These events can occur even if they are not wanted:
 *   - [[StartDocument]]
 *   - [[Text]] (only whitespace)
 *   - [[EndDocument]]
 *
 * This events are only reported if relaxed is set to true in [[XmlPullParser#setFeature]]:
 * <pre>
 *   parser.setFeature(XmlPullParser.FEATURE_XML_ROUNDTRIP, true)
 * </pre>
 *   - [[CDSect]]
 *   - [[EntityRef]]
 *   - [[IgnorableWhitespace]]
 *   - [[ProcessingInstruction]]
 *   - [[Comment]]
 *   - [[DocDecl]]
 *
 **/
object XmlPullEvent {
  /**
   * returns XmlPullEvent for an eventType.
   * This requires that eventType is one of XmlPullParser's constants (START_TAG, TEXT, etc)
   */
  def apply[A <: XmlPullEvent](eventType: Int, targetClass: Class[A]): A = {
    val result = apply(eventType)
    // A type mismatch throws IllegalArgumentException rather than ClassCastException. For example,
    // START_TAG with classOf[XmlPullHighlevelEvent] returns StartTag, but START_DOCUMENT with it
    // throws.
    if(targetClass.isInstance(result))
      targetClass.cast(result)
    else
      throw new IllegalArgumentException(s"Event type: $eventType designates ${result.getClass} instead of ${targetClass}")
  }
  /**
   * returns XmlPullEvent for an eventType.
   * This requires that eventType is one of XmlPullParser's constants (START_TAG, TEXT, etc)
   */
  def apply(eventType: Int): XmlPullEvent = {
    // Rejecting out-of-range values here gives an IllegalArgumentException instead of
    // ArrayIndexOutOfBoundsException.
    if(0 <= eventType && eventType < eventByEventType.length)
      // Option turns an unclaimed null slot into the same "not an event" error.
      Option(eventByEventType(eventType)).getOrElse(throwNotAnEvent(eventType))
    else
      throwNotAnEvent(eventType)
  }
  private def throwNotAnEvent(eventType: Int): Nothing =
    throw new IllegalArgumentException(s"Not an XmlPullEvent.eventType: $eventType")
  
  /**
   * all values for XmlPullEvent
   */
  val allEvents: Seq[XmlPullEvent with Serializable with Product] = Seq(
    StartDocument, EndDocument,
    StartTag, EndTag,
    Text,
    CDSect,
    EntityRef,
    IgnorableWhitespace,
    ProcessingInstruction,
    Comment,
    DocDecl)
  
  /**
   * Index equals eventType, so the size is the largest eventType plus one. Slots no event claims
   * stay null. allEvents must stay declared above this val, or it is still null when the array is
   * built.
   */
  private val eventByEventType: Array[XmlPullEvent] = {
    val max = allEvents.map(_.eventType).max
    val result = new Array[XmlPullEvent](max + 1)
    allEvents.foreach { e =>
      result(e.eventType) = e
    }
    result
  }
}

/**
 * A new case object must also be listed in allEvents, or apply rejects its eventType.
 */
sealed trait XmlPullEvent {
  /**
   * the eventType as defined by XmlPullParser (START_TAG or TEXT or ...)
   */
  def eventType: Int
}

/**
 * These events are reported even in non relaxed mode
 * (and can not be suppressed in relaxed mode).
 */
sealed trait XmlPullHighlevelEvent extends XmlPullEvent

/**
 * marker trait for XmlPullEvents that report XmlPullParser's state
 */
sealed trait XmlPullStateEvent extends XmlPullEvent


/**
 * StartDocument is deliberately not an XmlPullHighlevelEvent, unlike the other state events.
 */
case object StartDocument extends XmlPullStateEvent {
  override val eventType = JXmlPullParser.START_DOCUMENT
}

case object EndDocument extends XmlPullStateEvent with XmlPullHighlevelEvent {
  override val eventType = JXmlPullParser.END_DOCUMENT
}

case object StartTag extends XmlPullStateEvent with XmlPullHighlevelEvent {
  override val eventType = JXmlPullParser.START_TAG
}

case object EndTag extends XmlPullStateEvent with XmlPullHighlevelEvent {
  override val eventType = JXmlPullParser.END_TAG
}

case object Text extends XmlPullStateEvent with XmlPullHighlevelEvent {
  override val eventType = JXmlPullParser.TEXT
}

case object CDSect extends XmlPullEvent {
  override val eventType = JXmlPullParser.CDSECT
}

case object EntityRef extends XmlPullEvent {
  override val eventType = JXmlPullParser.ENTITY_REF
}

case object IgnorableWhitespace extends XmlPullEvent {
  override val eventType = JXmlPullParser.IGNORABLE_WHITESPACE
}

case object ProcessingInstruction extends XmlPullEvent {
  override val eventType = JXmlPullParser.PROCESSING_INSTRUCTION
}

case object Comment extends XmlPullEvent {
  override val eventType = JXmlPullParser.COMMENT
}

case object DocDecl extends XmlPullEvent {
  override val eventType = JXmlPullParser.DOCDECL
}
