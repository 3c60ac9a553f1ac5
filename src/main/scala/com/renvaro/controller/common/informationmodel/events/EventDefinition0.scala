/*
 * Defines an event type with a fixed message and no arguments. An instance of EventDefinition0 is
 * a definition, and its apply builds events of the inner class Ev. Each Ev reads its type, kind,
 * message and subclass from the definition that created it, so these values never drift between an
 * event and its definition. Events start with an unassigned identifier and can receive one only
 * once through withId. Notification data comes from the definition's channels and the event's
 * visibility, and can later be replaced.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.events.notification._
import org.joda.time.DateTime

/**
 * A message without additional arguments.
 */
final class EventDefinition0(typeId: EventTypeId,
                                      val message: String,
                                      priority: Priority.Symbol = EventDefinition.defaultPriority,
                                      kind: EventKind.Symbol = EventDefinition.defaultKind,
                                      subclass: EventSubclass = EventDefinition.defaultSubclass,
                                      notificationChannels: Set[NotificationChannel.Type.Symbol]  = EventDefinition.defaultNotificationChannels)
  extends AbstractEventDefinition(typeId, priority, kind, subclass, notificationChannels) {

  /**
   * Builds an event with EventId.Unassigned and notification data derived from the visibility, so
   * any visibility other than General yields None. The priority parameter defaults to the
   * definition's priority, which lets a single event override it.
   */
  def apply(context: CanonicalPath = EventDefinition.defaultContext,
            subject: Option[SubjectId] = EventDefinition.defaultSubject,
            proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
            session: Option[SessionId] = EventDefinition.defaultSession,
            timestamp: DateTime = EventDefinition.defaultTimestamp,
            visibility: EventVisibility.Symbol = EventDefinition.defaultVisibility,
            priority: Priority.Symbol = priority) : Ev = {
    Ev(context, subject, proceduralContext, session, timestamp, visibility, EventId.Unassigned, priority, defaultNotificationDataOpt(visibility))
  }

  /**
   * As an inner case class, Ev is a path-dependent type: events of two different definitions have
   * distinct types. notificationDataOpt has no default, so direct construction must pass it, while
   * apply fills it in.
   */
  case class Ev(
                           context: CanonicalPath = EventDefinition.defaultContext,
                           subject: Option[SubjectId] = EventDefinition.defaultSubject,
                           proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
                           session: Option[SessionId] = EventDefinition.defaultSession,
                           timestamp: DateTime = EventDefinition.defaultTimestamp,
                           visibility: EventVisibility.Symbol = EventDefinition.defaultVisibility,
                           id: EventId = EventId.Unassigned,
                           priority: Priority.Symbol = priority,
                           notificationDataOpt: Option[NotificationData]) extends Event {
    type Copy = Ev

    /**
     * These are read from the enclosing definition rather than stored, so copies made by copy keep
     * them with no extra fields.
     */
    def typeId = EventDefinition0.this.typeId
    def kind = EventDefinition0.this.kind
    def arguments = Nil
    def acknowledgedEventId: Option[EventId] = None

    def message = EventDefinition0.this.message
    def subclass = EventDefinition0.this.subclass

    def withId(id: EventId) = {
      // An unassigned event accepts any id. An assigned event accepts only its own id again, so
      // repeating the call succeeds, while changing the id throws IllegalArgumentException. The
      // result is a copy, and this event is left as it was.
      require(this.id == EventId.Unassigned || id == this.id, "Must not re-assign an event identifier")
      this.copy(id = id)
    }
    /**
     * Returns a copy with any earlier notification data replaced; unlike withId, it makes no check
     * on the existing value.
     */
    def withNotificationData(notificationData: NotificationData) = {
      this.copy(notificationDataOpt = Some(notificationData))
    }

  }
}
