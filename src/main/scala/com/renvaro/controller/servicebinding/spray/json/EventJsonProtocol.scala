/*
 * Builds the spray-json codecs for events, event query filters and query responses. A filter
 * arrives as JSON: an array becomes a conjunction of its elements. An object is routed by its
 * "name" key through a chain of partial functions to a comparison, membership or substring filter,
 * to an and/or/not combination, or to an empty conjunction. Events have two encodings: the
 * implicit EventJsonWriter used for query results and adjacent-event responses, and the private
 * EventJsonFormat behind eventToString and eventFromString, which also carries notification and
 * acknowledgement data.
 */
package com.renvaro.controller.servicebinding.spray.json

import com.renvaro.controller.common.informationmodel.auth.{ LocalUserId, AnonymousId, UnknownSubjectId, SubjectId }
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.events.query.{ ContainsFilterField, EventFields, OrderedEventField }
import EventFields._
import com.renvaro.controller.common.informationmodel.events.{ EventSubclass, EventKind, Event, EventQueryResult, EventId, EventTypeId, SessionId, AdjacentEventsResponse, Priority, RemoteLocalizableValue }
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.{ NotificationChannel, EventVisibility }
import com.renvaro.controller.servicebinding.spray.utils._
import com.renvaro.controller.servicebinding.spray.{ FilterObject, ContainsFilterObject, InFilterObject, ComparisonFilterObject, OrFilterObject, NotFilterObject, AndFilterObject }
import org.joda.time.DateTime
import spray.json._

/**
 * This object contains the spray-json formats for the classes of the event information model. Only the formats
 * needed externally are declared as implicits. For other formats it is ensured that they are only visible
 * in the needed context to avoid accidental use of wrong formats.
 */
object EventJsonProtocol extends DefaultJsonProtocol {

  /**
   * These delegate to ValueTypedValueJsonProtocol so that DateTime and CanonicalPath fields
   * resolve implicitly in the filter, notification and event codecs below.
   */
  private[this] implicit def dateTimeFormat: JsonFormat[DateTime] = ValueTypedValueJsonProtocol.DateTimeJsonFormat
  private[this] implicit def canonicalPathFormat: JsonFormat[CanonicalPath] = ValueTypedValueJsonProtocol.canonicalPathJsonFormat

  /**
   * The same keys name event fields when writing and select the filter type when reading, so a
   * filter's "name" must equal the field key it targets.
   */
  private[this] val IdName = "id"
  private[this] val TypeIdName = "typeId"
  private[this] val SubclassName = "subclass"
  private[this] val KindName = "kind"
  private[this] val PriorityName = "priority"
  private[this] val MessageName = "message"
  private[this] val SubjectIdName = "subjectId"
  private[this] val ContextName = "context"
  private[this] val ProceduralContextName = "proceduralContext"
  private[this] val SessionName = "session"
  private[this] val VisibilityName = "visibility"
  private[this] val NotificationName = "notify"
  private[this] val AcknowledgedEventIdName = "acknowledged"

  private[this] val And = "and"
  private[this] val Or = "or"
  private[this] val Not = "not"
  /**
   * Keys inside a single filter object, e.g. {"name":"id","op":"<","val":5}.
   */
  private[this] val valueKeyword = "val"
  private[this] val operatorKeyword = "op"
  private[this] val nameKeyword = "name"

  // Maps the optional name and operator of a filter to the matching filter object.
  type FilterObjectConversion = PartialFunction[(Option[String], Option[String]), FilterObject]

  /**
   * Only the name is matched; the operator is read later by createComparisonFilterObject, so
   * {"name":"id","op":"<","val":5} yields a ComparisonFilterObject built from "<" and the id
   * mapped from 5.
   */
  @inline private def getIdFilterObject(json: JsValue): FilterObjectConversion = {
    case (Some(IdName), _) ⇒ createComparisonFilterObject[EventId](json)
  }

  @inline private def getSubjectFilterObject(json: JsValue): FilterObjectConversion = {
    // The "val" is read as a plain String even though the field type is Option[SubjectId].
    case (Some(SubjectIdName), _) ⇒ createContainsFilterObject[Option[SubjectId]](json) // the subject field is a contains field
  }

  @inline private def getContextFilterObject(json: JsValue): FilterObjectConversion = {
    case (Some(ContextName), _) ⇒ createContainsFilterObject[CanonicalPath](json)
  }

  @inline private def getProceduralContextFilterObject(json: JsValue): FilterObjectConversion = {
    case (Some(ProceduralContextName), _) ⇒ createContainsFilterObject[CanonicalPath](json)
  }

  @inline private def getPriorityFilterObject(json: JsValue): FilterObjectConversion = {
    // Membership filter: "val" must be a JSON array of priority symbols.
    case (Some(PriorityName), _) ⇒ createInFilterObject[Priority.Symbol](json)
  }

  @inline private def getVisibilityLevelFilterObject(json: JsValue): FilterObjectConversion = {
    case (Some(VisibilityName), _) ⇒ createInFilterObject[EventVisibility.Symbol](json)
  }

  @inline private def getTimestampFilterObject(json: JsValue): FilterObjectConversion = {
    case (Some(InformationModelJsonProtocol.TimestampName), _) ⇒ createComparisonFilterObject[DateTime](json)
  }

  @inline private def getTypeIdFilterObject(json: JsValue): FilterObjectConversion = {
    case (Some(TypeIdName), _) ⇒ createInFilterObject[EventTypeId](json)
  }

  @inline private def getMessageFilterObject(json: JsValue): FilterObjectConversion = {
    case (Some(MessageName), _) ⇒ createContainsFilterObject[String](json)
  }

  /**
   * Applies only when neither name nor op is present; the keys are tested in the order and, or,
   * not, so an object holding both "and" and "or" is read as an and-filter.
   */
  @inline private def getCombinedFilterObject(json: JsValue, fields: Map[String, JsValue]): FilterObjectConversion = {
    case (None, None) if fields.contains(And) ⇒ andFilterFormat.read(json)
    case (None, None) if fields.contains(Or) ⇒ orFilterFormat.read(json)
    case (None, None) if fields.contains(Not) ⇒ notFilterFormat.read(json)
  }

  /**
   * Last fallback: an object with neither name nor op and no combinator key, such as {}, becomes
   * an empty AndFilterObject.
   */
  @inline private val noFilterObject: FilterObjectConversion = {
    case (None, None) ⇒ AndFilterObject(Seq())
  }

  /**
   * Arrays are read element by element: [] gives an empty AndFilterObject, a one-element array
   * unwraps to that element's filter, and longer arrays become an AndFilterObject of all elements.
   * Nested arrays recurse the same way.
   */
  implicit val filterReader: RootJsonReader[FilterObject] = new RootJsonReader[FilterObject] {
    def read(json: JsValue): FilterObject = json match {
      case JsArray(array) ⇒
        val filters = array.map(read)
        filters match {
          case Seq() ⇒ AndFilterObject(Seq())
          case Seq(singleFilter) ⇒ singleFilter
          case multipleFilters ⇒ AndFilterObject(multipleFilters)
        }
      case JsObject(fields) ⇒
        // convertTo throws a DeserializationException if "name" or "op" is present but not a
        // string.
        val name = fields.get(nameKeyword).map(_.convertTo[String])
        val operator = fields.get(operatorKeyword).map(_.convertTo[String])
        val conversion = getIdFilterObject(json) orElse
          getSubjectFilterObject(json) orElse
          getContextFilterObject(json) orElse
          getProceduralContextFilterObject(json) orElse
          getPriorityFilterObject(json) orElse
          getVisibilityLevelFilterObject(json) orElse
          getTimestampFilterObject(json) orElse
          getTypeIdFilterObject(json) orElse
          getMessageFilterObject(json) orElse
          getCombinedFilterObject(json, fields) orElse
          noFilterObject
        // Reached when no branch matches, e.g. {"name":"foo"} or {"op":"="} without a name; such
        // input is rejected rather than ignored.
        conversion.applyOrElse((name, operator), (_: (Option[String], Option[String])) ⇒
          throw new DeserializationException(s"Deserialization of $json not supported"))
      // Strings, numbers, booleans and null are not valid filters.
      case x ⇒ throw new DeserializationException(s"Deserialization of $x not supported")
    }
  }
  /**
   * lift yields a format usable only for reading. It must be declared before the and/or/not
   * formats, because jsonFormat1 picks up the FilterObject format when those vals are initialized.
   */
  private[this] implicit val filterFormat: RootJsonFormat[FilterObject] = lift(filterReader)

  private[this] val andFilterFormat: RootJsonFormat[AndFilterObject] = jsonFormat1(AndFilterObject)
  private[this] val orFilterFormat: RootJsonFormat[OrFilterObject] = jsonFormat1(OrFilterObject)
  private[this] val notFilterFormat: RootJsonFormat[NotFilterObject] = jsonFormat1(NotFilterObject)

  /**
   * An EventId is encoded as its sequence number, so it appears in JSON as a number.
   */
  implicit val eventIdFormat: JsonFormat[EventId] = MappedJsonFormat.Any[EventId, Long](
    sequenceNumber ⇒ EventId.from(sequenceNumber))(
    _.sequenceNumber
  )

  implicit val eventTypeIdFormat: JsonFormat[EventTypeId] = MappedJsonFormat.Any[EventTypeId, String](
    string ⇒ EventTypeId(string))(
    _.string
  )
  implicit val eventSubclassFormat: JsonFormat[EventSubclass] = MappedJsonFormat.Any[EventSubclass, String](
    string ⇒ EventSubclass(string))(
    _.string
  )
  /**
   * Symbol-list values such as kind, priority, visibility and notification channel are encoded
   * through SymbolListSymbolJsonFormat for their respective lists.
   */
  implicit val eventKindFormat: JsonFormat[EventKind.Symbol] = SymbolListSymbolJsonFormat(EventKind)
  implicit val priorityFormat: JsonFormat[Priority.Symbol] = SymbolListSymbolJsonFormat(Priority)
  implicit val visibilityLevelFormat: JsonFormat[EventVisibility.Symbol] = SymbolListSymbolJsonFormat(EventVisibility)
  implicit val notificationChannelFormat: JsonFormat[NotificationChannel.Type.Symbol] = SymbolListSymbolJsonFormat(NotificationChannel.Type)

  implicit val sessionIdFormat: JsonFormat[SessionId] = MappedJsonFormat.Any[SessionId, String](
    SessionId)(
    _.string
  )

  /**
   * Exposes SubjectFormat as the implicit subject codec for event reading and notification data.
   */
  implicit val subjectIdFormat: RootJsonFormat[SubjectId] = SubjectFormat

  object SubjectFormat extends RootJsonFormat[SubjectId] {
    /**
     * Reading never fails. The anonymous and unknown identifiers map to their singletons, any
     * other non-empty string becomes a LocalUserId, and both "" and non-strings such as 42 fall
     * back to AnonymousId.
     */
    def read(json: JsValue): SubjectId = json match {
      case JsString(s) if s == AnonymousId.string ⇒ AnonymousId
      case JsString(s) if s == UnknownSubjectId.string ⇒ UnknownSubjectId
      case JsString(name: String) if name.nonEmpty ⇒ LocalUserId(name)
      case _ ⇒ AnonymousId
    }
    def write(obj: SubjectId): JsValue = obj.string.toJson
  }

  /**
   * ComparisonFilterObject.apply receives the "op" string first and the "val" value second,
   * decoded as T.
   */
  private[this] def createComparisonFilterObject[T: JsonFormat: OrderedEventField](json: JsValue) =
    jsonFormat[String, T, ComparisonFilterObject[T]](ComparisonFilterObject.apply, operatorKeyword, valueKeyword).read(json)

  /**
   * The implicits are written out because the value is a JSON array and needs a Seq[T] format, not
   * a T format.
   */
  private[this] def createInFilterObject[T](json: JsValue)(implicit format: JsonFormat[Seq[T]], field: OrderedEventField[T]) =
    jsonFormat[Seq[T], InFilterObject[T]](InFilterObject.apply, valueKeyword).read(json)

  /**
   * T only selects the field type; the "val" value is always decoded as a String.
   */
  private[this] def createContainsFilterObject[T: JsonFormat: ContainsFilterField](json: JsValue) ={
    jsonFormat[String, ContainsFilterObject[T]](ContainsFilterObject.apply, valueKeyword).read(json)
  }

  // Event

  implicit object EventJsonWriter extends RootJsonWriter[Event] {
    /**
     * Public event shape: notification data and acknowledged id are left out, and the subject is
     * written as its raw string. The result then goes through withoutNulls, since spray-json
     * writes a None as JsNull.
     */
    def write(obj: Event): JsValue = JsObject(
      TypeIdName → obj.typeId.toJson,
      SubclassName → obj.subclass.toJson,
      KindName → obj.kind.toJson,
      IdName → obj.id.toJson,
      PriorityName → obj.priority.toJson,
      InformationModelJsonProtocol.TimestampName → obj.timestamp.toJson,
      MessageName → obj.message.toJson,
      SubjectIdName → obj.subject.map(_.string).toJson,
      ContextName → obj.context.toJson,
      ProceduralContextName → obj.proceduralContext.toJson,
      SessionName → obj.session.toJson,
      VisibilityName → obj.visibility.toJson
    ).withoutNulls
  }

  /**
   * Writes JsNull for any value. It is not implicit, so it is used only where it is named
   * explicitly.
   */
  object RemoteLocalizableValueJsonWriter extends RootJsonWriter[RemoteLocalizableValue[_]] {
    def write(obj: RemoteLocalizableValue[_]): JsValue = JsNull
  }

  /**
   * Used by EventJsonFormat for the "notify" field, with its own keys acknowledged, subject,
   * timestamp and channels.
   */
  implicit val notificationDataJsonFormat = jsonFormat[Boolean, Option[SubjectId], Option[DateTime], Set[NotificationChannel.Type.Symbol], NotificationData](NotificationData.apply,
    "acknowledged", "subject", "timestamp", "channels")

  private object EventJsonFormat extends RootJsonFormat[Event] {

    /**
     * Unlike EventJsonWriter, this adds notify and acknowledged and encodes the subject through
     * SubjectFormat.
     */
    def write(obj: Event): JsValue = JsObject(
      TypeIdName → obj.typeId.toJson,
      SubclassName → obj.subclass.toJson,
      KindName → obj.kind.toJson,
      IdName → obj.id.toJson,
      PriorityName → obj.priority.toJson,
      InformationModelJsonProtocol.TimestampName → obj.timestamp.toJson,
      MessageName → obj.message.toJson,
      SubjectIdName → obj.subject.toJson,
      ContextName → obj.context.toJson,
      ProceduralContextName → obj.proceduralContext.toJson,
      SessionName → obj.session.toJson,
      VisibilityName → obj.visibility.toJson,
      NotificationName → obj.notificationDataOpt.toJson,
      AcknowledgedEventIdName → obj.acknowledgedEventId.toJson
    ).withoutNulls

    /**
     * Required fields are looked up with fields(...), so a missing one throws
     * NoSuchElementException, and asJsObject rejects non-objects. A written session is not
     * restored: session is always None and arguments empty, so a round trip loses both.
     */
    def read(jsValue: JsValue): Event = {
      val fields = jsValue.asJsObject.fields
      new Event.Default(
        typeId = fields(TypeIdName).convertTo[EventTypeId],
        subclass = fields(SubclassName).convertTo[EventSubclass],
        kind = fields(KindName).convertTo[EventKind.Symbol],
        priority = fields(PriorityName).convertTo[Priority.Symbol],
        id = fields(IdName).convertTo[EventId],
        message = fields(MessageName).convertTo[String],
        timestamp = fields(InformationModelJsonProtocol.TimestampName).convertTo[DateTime],
        subject = fields.get(SubjectIdName).map(_.convertTo[SubjectId]),
        context = fields(ContextName).convertTo[CanonicalPath],
        proceduralContext = fields.get(ProceduralContextName).map(_.convertTo[CanonicalPath]),
        session = None,
        visibility = fields(VisibilityName).convertTo[EventVisibility.Symbol],
        notificationDataOpt = fields.get(NotificationName).map(_.convertTo[NotificationData]),
        acknowledgedEventId = fields.get(AcknowledgedEventIdName).map(_.convertTo[EventId]),
        arguments = scala.collection.immutable.Seq()
      )
    }
  }

  /**
   * String round trip through the full format, including notification and acknowledgement data.
   */
  def eventToString(event: Event): String = EventJsonFormat.write(event).compactPrint
  def eventFromString(string: String): Event = EventJsonFormat.read(string.parseJson)
  /**
   * Seq and Option of Event resolve to this format, so query results and adjacent-event responses
   * use the public EventJsonWriter shape; it cannot read.
   */
  private implicit val eventFormat: RootJsonFormat[Event] = lift(EventJsonWriter)

  /**
   * "count" comes from totalSizeOption and is dropped when absent.
   */
  implicit object EventQueryResultJsonWriter extends RootJsonWriter[EventQueryResult] {
    def write(obj: EventQueryResult): JsValue = JsObject(
      "events" → obj.events.toJson,
      "incomplete" → obj.incomplete.toJson,
      "count" → obj.totalSizeOption.toJson
    ).withoutNulls
  }

  private val PreviousName = "previous"
  private val NextName = "next"

  /**
   * Either neighbour may be absent; each is written with the public event shape.
   */
  implicit object AdjacentEventsResponseJsonWriter extends RootJsonWriter[AdjacentEventsResponse] {
    def write(obj: AdjacentEventsResponse): JsValue = JsObject(
      PreviousName → obj.previousEvent.toJson,
      NextName → obj.nextEvent.toJson
    ).withoutNulls
  }
}
