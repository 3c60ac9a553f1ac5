/*
 * Builds events that carry six typed arguments, for one event type whose message function and
 * default priority, kind, subclass and notification channels are fixed when the definition is
 * created. Calling apply with six values and any optional context, subject, session, timestamp,
 * visibility or priority returns an inner Ev with an unassigned id. Its notification data comes
 * from the inherited defaultNotificationDataOpt for the chosen visibility. Ev reads its type id,
 * kind, subclass and message function from the definition instance that made it, so its type
 * depends on that instance. An id is assigned later through withId, and notification data can be
 * replaced through withNotificationData.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import org.joda.time.DateTime

/**
 * Event definition taking six arguments
 */
final class EventDefinition6[A1: RemoteAwareLocalizer, A2: RemoteAwareLocalizer, A3: RemoteAwareLocalizer, A4: RemoteAwareLocalizer, A5: RemoteAwareLocalizer, A6: RemoteAwareLocalizer](typeId: EventTypeId,
                                                                                                                                                                             message: (A1, A2, A3, A4, A5, A6) => String,
                                                                                                                                                                             priority: Priority.Symbol = EventDefinition.defaultPriority,
                                                                                                                                                                             kind: EventKind.Symbol = EventDefinition.defaultKind,
                                                                                                                                                                             subclass: EventSubclass = EventDefinition.defaultSubclass,
                                                                                                                                                                             notificationChannels: Set[NotificationChannel.Type.Symbol] = EventDefinition.defaultNotificationChannels) extends AbstractEventDefinition(typeId, priority, kind, subclass, notificationChannels) {

  /**
   * The priority default refers to the constructor's priority, so an event takes the definition's
   * priority unless the caller overrides it here. Notification data is derived from the visibility
   * actually passed, not from the default visibility.
   */
  def apply(a1: A1,
            a2: A2,
            a3: A3,
            a4: A4,
            a5: A5,
            a6: A6,
            context: CanonicalPath = EventDefinition.defaultContext,
            subject: Option[SubjectId] = EventDefinition.defaultSubject,
            proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
            session: Option[SessionId] = EventDefinition.defaultSession,
            timestamp: DateTime = EventDefinition.defaultTimestamp,
            visibility: EventVisibility.Symbol = EventDefinition.defaultVisibility,
            priority: Priority.Symbol = priority) =
    // Every new event starts with EventId.Unassigned, so withId can give it a real id later.
    Ev(a1, a2, a3, a4, a5, a6, context, subject, proceduralContext, session, timestamp, visibility, EventId.Unassigned, priority, defaultNotificationDataOpt(visibility))

  /**
   * The constructor is private to the enclosing definition, so outside code cannot call new Ev and
   * must go through apply.
   */
  case class Ev private[EventDefinition6](a1: A1,
                                          a2: A2,
                                          a3: A3,
                                          a4: A4,
                                          a5: A5,
                                          a6: A6,
                                          context: CanonicalPath = EventDefinition.defaultContext,
                                          subject: Option[SubjectId] = EventDefinition.defaultSubject,
                                          proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
                                          session: Option[SessionId] = EventDefinition.defaultSession,
                                          timestamp: DateTime = EventDefinition.defaultTimestamp,
                                          visibility: EventVisibility.Symbol = EventDefinition.defaultVisibility,
                                          id: EventId = EventId.Unassigned,
                                          priority: Priority.Symbol = priority,
                                          notificationDataOpt: Option[NotificationData]) extends Event {
    /**
     * Fixing Copy to Ev makes withNotificationData return this same event type.
     */
    type Copy = Ev

    def typeId = EventDefinition6.this.typeId

    def kind = EventDefinition6.this.kind

    def subclass = EventDefinition6.this.subclass

    /**
     * Events from this definition never acknowledge another event.
     */
    def acknowledgedEventId: Option[EventId] = None

    /**
     * The arguments keep the order a1 to a6, the same order the message function receives them in.
     */
    def arguments: scala.collection.immutable.Seq[RemoteLocalizableValue[_]] = Vector(RemoteLocalizableValue(a1), RemoteLocalizableValue(a2), RemoteLocalizableValue(a3), RemoteLocalizableValue(a4), RemoteLocalizableValue(a5), RemoteLocalizableValue(a6))


    /**
     * The text is rebuilt from the stored arguments on each call, not cached.
     */
    def message = EventDefinition6.this.message(a1, a2, a3, a4, a5, a6)

    def withId(id: EventId) = {
      // An id may be set once, or set again to the same value. For example, Unassigned to X passes
      // and X to X passes, but X to Y or X back to Unassigned fails require with
      // IllegalArgumentException.
      require(this.id == EventId.Unassigned || id == this.id, "Must not re-assign an event identifier")
      // copy returns a new Ev and leaves this one unchanged.
      copy(id = id)
    }

    /**
     * Any notification data already present is replaced, with no check.
     */
    def withNotificationData(notificationData: NotificationData): Copy = copy(notificationDataOpt = Some(notificationData))
  }

}
