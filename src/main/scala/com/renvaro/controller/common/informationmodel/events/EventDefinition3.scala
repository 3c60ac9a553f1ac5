/*
 * Defines an event type whose message takes three typed arguments, along with the events of that
 * type. The definition holds the type id, a message function and defaults for priority, kind,
 * subclass and notification channels. apply builds an Ev from three argument values plus optional
 * context, with no id yet and with notification data derived from its visibility. Ev reads its
 * type id, kind and subclass from the enclosing definition and builds its message by calling the
 * definition's function on its own arguments.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.EventDefinition.{defaultContext, defaultKind, defaultNotificationChannels, defaultPriority, defaultProceduralContext, defaultSession, defaultSubclass, defaultSubject, defaultTimestamp, defaultVisibility}
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import org.joda.time.DateTime

/**
 * Each of the three argument types needs an implicit RemoteAwareLocalizer where the definition is
 * created.
 */
final class EventDefinition3[A1: RemoteAwareLocalizer, A2: RemoteAwareLocalizer, A3: RemoteAwareLocalizer]
  (typeId: EventTypeId,
   message: (A1, A2, A3) => String,
   priority: Priority.Symbol = defaultPriority,
   kind: EventKind.Symbol = defaultKind,
   subclass: EventSubclass = defaultSubclass,
   notificationChannels: Set[NotificationChannel.Type.Symbol] = defaultNotificationChannels)
  extends AbstractEventDefinition(typeId, priority, kind, subclass, notificationChannels) {
  // this is for creating the actual event with values
  case class Ev private[EventDefinition3] (a1: A1, a2: A2, a3: A3, context: CanonicalPath = defaultContext, subject: Option[SubjectId] = defaultSubject,
                proceduralContext: Option[CanonicalPath] = defaultProceduralContext, session: Option[SessionId] = defaultSession,
                timestamp: DateTime = defaultTimestamp, visibility: EventVisibility.Symbol = defaultVisibility, id: EventId = EventId.Unassigned,
                override val priority: Priority.Symbol = EventDefinition3.super.priority, notificationDataOpt: Option[NotificationData])
    extends Event {
    type Copy = Ev

    def typeId = EventDefinition3.super.typeId

    def kind = EventDefinition3.super.kind

    def subclass = EventDefinition3.super.subclass

    def acknowledgedEventId: Option[EventId] = None // not an acknowledgement event

    /**
     * Arguments are listed in the same order, a1, a2, a3, as the parameters of the message
     * function.
     */
    def arguments: scala.collection.immutable.Seq[RemoteLocalizableValue[_]] = Vector(RemoteLocalizableValue(a1), RemoteLocalizableValue(a2), RemoteLocalizableValue(a3))

    def message = EventDefinition3.this.message(a1, a2, a3)

    def withId(id: EventId)  = {
      // An unassigned id may be set to any value, and a set id may only be set again to the same
      // value: with id 7, withId(7) passes and withId(8) throws IllegalArgumentException.
      require((this.id == EventId.Unassigned) || (id == this.id), "Must not re-assign an event identifier")
      copy(id = id)
    }

    /**
     * Replaces any notification data already present.
     */
    def withNotificationData(notificationData: NotificationData) = copy(notificationDataOpt = Some(notificationData))
  }

  def apply(a1: A1, a2: A2, a3: A3, context: CanonicalPath = defaultContext, subject: Option[SubjectId] = defaultSubject,
            proceduralContext: Option[CanonicalPath] = defaultProceduralContext, session: Option[SessionId] = defaultSession,
            timestamp: DateTime = defaultTimestamp, visibility: EventVisibility.Symbol = defaultVisibility, priority: Priority.Symbol = super.priority) = {
    // Notification data depends only on the visibility and is computed before the event exists.
    val notificationDataOpt = defaultNotificationDataOpt(visibility)
    // Every new event starts with EventId.Unassigned, so withId is the only way to give it an id.
    new Ev(a1, a2, a3, context, subject, proceduralContext, session, timestamp, visibility = visibility,
      id = EventId.Unassigned,  priority =  priority, notificationDataOpt = notificationDataOpt)
  }
}
