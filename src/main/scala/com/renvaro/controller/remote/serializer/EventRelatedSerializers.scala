/*
 * Builds the binary serializers used to send event-model values to remote peers: events, event
 * query criteria, field comparisons, sorted event sets, and the query, subscription and
 * acknowledgement messages. Most message types are derived with Generic.generic, which picks up
 * the implicit serializers declared here for their fields. Event is written field by field and
 * read back as Event.Default. Query criteria are prefixed with a byte discriminator that selects
 * the serializer for each case, and nested criteria reach back through a lazily wrapped instance.
 * The trait must be mixed in with BasicIMSerializers and LabelledGenericSerializers, which supply
 * the base codecs.
 */
package com.renvaro.controller.remote.serializer

import java.io.NotSerializableException
import java.nio.ByteBuffer
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events._
import query._
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.utils.compiler.CompilerHelper
import com.renvaro.controller.utils.serialization.Serializer
import Serializer._
import scala.collection.immutable

trait EventRelatedSerializers { this: BasicIMSerializers with LabelledGenericSerializers =>
  /**
   * The sequence number of EventId.Unassigned decodes to the Unassigned value itself rather than
   * to EventId.from, so an unassigned id comes back as Unassigned after a round trip.
   */
  private[serializer] implicit val eventIdSerializer: Serializer[EventId] = long.biMap(l => if (EventId.Unassigned.sequenceNumber == l) EventId.Unassigned else EventId.from(l))(_.sequenceNumber)
  /**
   * Not implicit; eventSerializer passes it explicitly through option(sessionIdSerializer).
   */
  private[serializer] val sessionIdSerializer: Serializer[SessionId] = string.biMap(SessionId.apply)(_.string)
  private[serializer] implicit val eventTypeIdSerializer: Serializer[EventTypeId] = string.biMap(EventTypeId.apply)(_.string)
  private[serializer] implicit val eventSubclassSerializer: Serializer[EventSubclass] = string.biMap(EventSubclass.apply)(_.string)
  // arguments are not transferred; they are always read back as an empty list
  private[serializer] implicit val remoteLocalizableValueSerializer: Serializer[immutable.Seq[RemoteLocalizableValue[_]]] = provided(immutable.Seq.empty)
  /**
   * Implicit so that generically derived messages with a notification-channel field can find it.
   */
  private[serializer] implicit val notificationChannelSerializer: Serializer[NotificationChannel.Type.Symbol] = symbolSerializerTyped(NotificationChannel.Type)
  /**
   * Not implicit; only eventSerializer uses it, wrapped in option(...).
   */
  private[serializer] val notificationDataSerializer: Serializer[NotificationData] = Generic.generic
  private[serializer] val eventOrderingSerializer: Serializer[Event.Ordering] = Generic.generic
  implicit val eventSerializer: Serializer[Event] = new Serializer[Event] {
    // Event is abstract, so it is written field by field and read back as Event.Default
    override def serializeTo(event: Event, byteBuffer: ByteBuffer): Unit = {
      // The buffer holds no field names, so the write order here must match the constructor
      // argument order in deserializeFrom, and a new field has to go in at the same position in
      // both.
      eventTypeIdSerializer.serializeTo(event.typeId, byteBuffer)
      eventSubclassSerializer.serializeTo(event.subclass, byteBuffer)
      symbolSerializerTyped(EventKind).serializeTo(event.kind, byteBuffer)
      symbolSerializerTyped(Priority).serializeTo(event.priority, byteBuffer)
      eventIdSerializer.serializeTo(event.id, byteBuffer)
      string.serializeTo(event.message, byteBuffer)
      dateTime.serializeTo(event.timestamp, byteBuffer)
      // Optional fields go through option(...), so both None and Some values round-trip.
      option(subjectID).serializeTo(event.subject, byteBuffer)
      canonicalPath.serializeTo(event.context, byteBuffer)
      option(canonicalPath).serializeTo(event.proceduralContext, byteBuffer)
      option(sessionIdSerializer).serializeTo(event.session, byteBuffer)
      symbolSerializerTyped(EventVisibility).serializeTo(event.visibility, byteBuffer)
      option(notificationDataSerializer).serializeTo(event.notificationDataOpt, byteBuffer)
      option(eventIdSerializer).serializeTo(event.acknowledgedEventId, byteBuffer)
      remoteLocalizableValueSerializer.serializeTo(event.arguments, byteBuffer)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): Event = {
      // Scala evaluates constructor arguments left to right, so the reads happen in the same
      // sequence as the writes; reordering these arguments would misread the buffer.
      val buildMyEvent = new Event.Default(
        eventTypeIdSerializer.deserializeFrom(byteBuffer),
        eventSubclassSerializer.deserializeFrom(byteBuffer),
        symbolSerializerTyped(EventKind).deserializeFrom(byteBuffer),
        symbolSerializerTyped(Priority).deserializeFrom(byteBuffer),
        eventIdSerializer.deserializeFrom(byteBuffer),
        string.deserializeFrom(byteBuffer),
        dateTime.deserializeFrom(byteBuffer),
        option(subjectID).deserializeFrom(byteBuffer),
        canonicalPath.deserializeFrom(byteBuffer),
        option(canonicalPath).deserializeFrom(byteBuffer),
        option(sessionIdSerializer).deserializeFrom(byteBuffer),
        symbolSerializerTyped(EventVisibility).deserializeFrom(byteBuffer),
        option(notificationDataSerializer).deserializeFrom(byteBuffer),
        option(eventIdSerializer).deserializeFrom(byteBuffer),
        remoteLocalizableValueSerializer.deserializeFrom(byteBuffer)
      )
      buildMyEvent
    }
  }

  /**
   * Both collection serializers reuse eventSerializer for each element and differ only in the
   * collection type they produce.
   */
  private[serializer] val eventsSerializer: Serializer[scala.collection.Seq[Event]] = collection(eventSerializer)
  private[serializer] val eventsImmutableSerializer: Serializer[immutable.Seq[Event]] = collection(eventSerializer)
  private[serializer] implicit val comparisonOperatorSerializer: Serializer[ComparisonOperator] = {
    // ComparisonOperator is an open trait; its operators travel by name
    val operators = Seq(Equals, NotEquals, LessThan, LessThanOrEquals, GreaterThan, GreaterThanOrEquals)
    // Operators are matched by their toString name against the six listed values; a name not in
    // the list fails with NotSerializableException, so any new operator must be added to the list
    // before it can be read back.
    string.biMap[ComparisonOperator](name =>
      operators.find(_.toString == name).getOrElse(throw new NotSerializableException(s"Unknown comparison operator $name")))(_.toString)
  }
  implicit val orderedEventFieldSerializer: Serializer[OrderedEventField[_]] = Generic.generic
  private[serializer] val eventFieldComparisonSerializer: Serializer[EventFieldComparison[_]] = {
    // Picks the codec for a comparison's value from its field, e.g. TimestampField uses dateTime
    // and ProceduralContextField uses option(canonicalPath); seven fields are mapped.
    def valueCodec(field: OrderedEventField[_]): Serializer[_] = {
      import com.renvaro.controller.common.informationmodel.events.query.EventFields._
      field match {
        case ContextField => canonicalPath
        case IdField => eventIdSerializer
        case PriorityField => symbolSerializerTyped(Priority)
        case ProceduralContextField => option(canonicalPath)
        case TimestampField => dateTime
        case TypeIdField => eventTypeIdSerializer
        case VisibilityField => symbolSerializerTyped(EventVisibility)
      }
    }
    // Builds a serializer tied to a single field. The field goes through provided(field), so the
    // read side gets it from the closure and does not take it from the buffer; the outer
    // discriminator has already encoded it.
    def comparisonSerializer[V](field: OrderedEventField[V]): Serializer[EventFieldComparison[V]] =
      new Serializer[EventFieldComparison[V]] {
        def serializeTo(efc: EventFieldComparison[V], byteBuffer: ByteBuffer): Unit = {
          provided[OrderedEventField[V]](field).serializeTo(efc.field, byteBuffer)
          comparisonOperatorSerializer.serializeTo(efc.operator, byteBuffer)
          // The cast is needed because valueCodec returns Serializer[_]; it depends on valueCodec
          // pairing each field with the codec for its value type V.
          valueCodec(field).asInstanceOf[Serializer[V]].serializeTo(efc.value, byteBuffer)
        }
        def deserializeFrom(byteBuffer: ByteBuffer): EventFieldComparison[V] = {
          EventFieldComparison(provided[OrderedEventField[V]](field).deserializeFrom(byteBuffer), comparisonOperatorSerializer.deserializeFrom(byteBuffer),
            valueCodec(field).asInstanceOf[Serializer[V]].deserializeFrom(byteBuffer))
        }
      }
    // The comparison's field is serialized first and acts as the discriminator; on read, the
    // decoded field picks comparisonSerializer(field), which then reads the operator and the
    // value.
    orderedEventFieldSerializer.asDiscriminatorFor[EventFieldComparison[_]] { field =>
      comparisonSerializer(field).asInstanceOf[Serializer[EventFieldComparison[_]]]
    }(_.field) //select the serializer based on the `efc.field`
  }

  /**
   * Writes the ordering first, then the events; the read side rebuilds the set from both through
   * SortedEventsSet.from.
   */
  implicit val sortedEventsSetSerializer: Serializer[Event.SortedEventsSet] = new Serializer[Event.SortedEventsSet] {
    private val eventsTravSer: Serializer[Traversable[Event]] = collection(eventSerializer)
    override def serializeTo(value: Event.SortedEventsSet, byteBuffer: ByteBuffer): Unit = {
      //maybe use custom serializer for the Event.Ordering part
      eventOrderingSerializer.serializeTo(value.eventOrdering, byteBuffer)
      eventsTravSer.serializeTo(value.sortedEvents, byteBuffer)
    }
    override def deserializeFrom(byteBuffer: ByteBuffer): Event.SortedEventsSet = {
      //maybe use custom serializer for the Event.Ordering part
      val ord = eventOrderingSerializer.deserializeFrom(byteBuffer)
      val es = eventsTravSer.deserializeFrom(byteBuffer)
      // The ordering is read before the events because it was written first.
      Event.SortedEventsSet.from(es, ord)
    }
  }
  /**
   * The lazy val and lazily break the cycle: generically derived And, Or and Not criteria contain
   * nested EventQueryCriterion values and need this implicit while eventQueryCriterionSerializer
   * is still being built.
   */
  private[serializer] implicit lazy val eventQueryCriterionSer: Serializer[EventQueryCriterion] = lazily(eventQueryCriterionSerializer)
  private[serializer] val loadEventSerializer: Serializer[LoadEvent] = Generic.generic
  private[serializer] implicit val eventQuerySerializer: Serializer[EventQuery] = Generic.generic
  private[serializer] val eventQueryResultSerializer: Serializer[EventQueryResult] = Generic.generic
  private[serializer] val subscriptionMessageSerializer: Serializer[subscription.Message] = Generic.generic
  private[serializer] val subscriptionUpdateSerializer: Serializer[subscription.Update] = Generic.generic
  private[serializer] val adjacentEventsMessageSerializer: Serializer[AdjacentEventsMessage] = Generic.generic
  private[serializer] val batchedAckByQuerySerializer: Serializer[BatchedAcknowledgementByQuery] = Generic.generic
  /**
   * BatchedAcknowledgementByQueryComplete is an object, so this serializer handles its singleton
   * type.
   */
  private[serializer] val batchedAckByQueryCompleteSerializer: Serializer[BatchedAcknowledgementByQueryComplete.type] = Generic.generic //singleton serializer
  private[serializer] val acknowledgementEventSerializer: Serializer[AcknowledgementEvent] = Generic.generic
  private[serializer] val addEventSerializer: Serializer[AddEvent] = Generic.generic
  private[serializer] val eventAddedSerializer: Serializer[EventAdded] = Generic.generic

  private[serializer] def eventQueryCriterionSerializer: Serializer[EventQueryCriterion] = {
    // recursive criteria resolve back to this serializer
    def recursiveSer: Serializer[EventQueryCriterion] = lazily(eventQueryCriterionSerializer)
    CompilerHelper.use(recursiveSer)
    val acknowledgementEventQueryCriterion = boolean.biMap[AcknowledgementEventQueryCriterion](acknowledged => AcknowledgementEventQueryCriterion(acknowledged))(_.acknowledged)
    // The type ascriptions tell Generic.generic which case class to derive a serializer for.
    val andEventQuery = (Generic.generic: Serializer[AndEventQuery])
    val anyEvent = provided(AnyEvent)
    val containsEventQueryCriterion = (Generic.generic: Serializer[ContainsEventQueryCriterion])
    val noEvent = provided(NoEvent)
    val notEventQuery = (Generic.generic: Serializer[NotEventQuery])
    val orEventQuery = (Generic.generic: Serializer[OrEventQuery])
    // The read table maps bytes 1 to 8 to case serializers and the write match below maps each
    // case back to its byte, so the two tables must stay in step. For example, AnyEvent writes
    // byte 3 and reads back through provided(AnyEvent); a byte such as 9 throws
    // NotSerializableException.
    Serializer.byte.asDiscriminatorFor[EventQueryCriterion] { index =>
      locally {
        index match {
          case 1 => acknowledgementEventQueryCriterion
          case 2 => andEventQuery
          case 3 => anyEvent
          case 4 => containsEventQueryCriterion
          // After byte 5, eventFieldComparisonSerializer writes its own field discriminator,
          // followed by the operator and the value.
          case 5 => eventFieldComparisonSerializer
          case 6 => noEvent
          case 7 => notEventQuery
          case 8 => orEventQuery
          case unexpected => throw new NotSerializableException(s"Unexpected discriminator $unexpected for EventQueryCriterion")
        }
      }
    } {
      // Write side: the case of the criterion decides its byte before the matching serializer from
      // the table above writes the rest.
      case acd: AcknowledgementEventQueryCriterion => 1
      case and: AndEventQuery => 2
      case AnyEvent => 3
      case ced: ContainsEventQueryCriterion => 4
      case fc: EventFieldComparison[_] => 5
      case NoEvent => 6
      case not: NotEventQuery => 7
      case or: OrEventQuery => 8
    }
  }
}
