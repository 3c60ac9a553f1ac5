/*
 * Defines a two-argument event type: the definition holds the per-type settings and a message
 * function, and its apply builds Ev instances that carry both arguments plus context, subject,
 * session, timestamp and visibility. Each Ev reads its type id, kind and subclass back from the
 * enclosing definition and renders its text through the definition's message function. Ids start
 * unassigned and can be set once through withId.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.events.EventDefinition._
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import org.joda.time.DateTime
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

import scala.collection.immutable

/**
 * Both argument types need a RemoteAwareLocalizer in implicit scope; unset settings fall back to
 * the defaults imported from EventDefinition.
 */
final class EventDefinition2[A1: RemoteAwareLocalizer, A2: RemoteAwareLocalizer](
                                      typeId:        EventTypeId,
                                      message:       (A1, A2) => String,
                                      priority:      Priority.Symbol = defaultPriority,
                                      kind:          EventKind.Symbol = defaultKind,
                                      subclass:      EventSubclass = defaultSubclass,
                                      notificationChannels:
                                                     Set[NotificationChannel.Type.Symbol] = defaultNotificationChannels
                                    ) extends AbstractEventDefinition(typeId, priority, kind, subclass, notificationChannels) {

  /**
   * The priority parameter defaults to this definition's priority, and notification data is
   * derived from the chosen visibility, so callers cannot pass it directly.
   */
  def apply(
             a1:                A1,
             a2:                A2,
             context:           CanonicalPath = defaultContext,
             subject:           Option[SubjectId] = defaultSubject,
             proceduralContext: Option[CanonicalPath] = defaultProceduralContext,
             session:           Option[SessionId] = defaultSession,
             timestamp:         DateTime = defaultTimestamp,
             visibility:        EventVisibility.Symbol = defaultVisibility,
             priority:          Priority.Symbol = priority
           ): Ev =
    new Ev(a1, a2, context, subject, proceduralContext, session, timestamp, visibility,
       priority = priority,
       notificationDataOpt = this.defaultNotificationDataOpt(visibility))

  /**
   * The constructor is private to EventDefinition2, so outside code gets events through apply; as
   * an inner class, each Ev type belongs to its own definition instance.
   */
  case class Ev private[EventDefinition2](
                                         a1:                A1,
                                         a2:                A2,
                                         context:           CanonicalPath = defaultContext,
                                         subject:           Option[SubjectId] = defaultSubject,
                                         proceduralContext: Option[CanonicalPath] = defaultProceduralContext,
                                         session:           Option[SessionId] = defaultSession,
                                         timestamp:         DateTime = defaultTimestamp,
                                         visibility:        EventVisibility.Symbol = defaultVisibility,
                                         id:                EventId = EventId.Unassigned,
                                         priority:          Priority.Symbol = priority,
                                         notificationDataOpt:  Option[NotificationData]
                                         ) extends Event {

    type Copy = Ev

    /**
     * Type id, kind and subclass are taken from the enclosing definition rather than stored in
     * each event.
     */
    def typeId = EventDefinition2.this.typeId
    def kind = EventDefinition2.this.kind
    def subclass = EventDefinition2.this.subclass
    /**
     * Events of this definition never acknowledge another event.
     */
    def acknowledgedEventId: Option[EventId] = None

    /**
     * Arguments are wrapped in the same order, a1 then a2, that the message function takes them.
     */
    def arguments: immutable.Seq[RemoteLocalizableValue[_]] = Vector(
      RemoteLocalizableValue(a1), RemoteLocalizableValue(a2))

    def message: String = EventDefinition2.this.message(a1, a2)

    def withId(id: EventId): Ev = {
      // With id Unassigned any id is accepted; once the id is X, withId(X) still succeeds, but
      // withId(Y) throws IllegalArgumentException.
      require(this.id == EventId.Unassigned || id == this.id, "Must not re-assign an event identifier")
      copy(id = id)
    }

    /**
     * Replaces any existing notification data in a copy and leaves this event unchanged.
     */
    def withNotificationData(notificationData: NotificationData): Ev.this.Copy = copy(notificationDataOpt = Some(notificationData))
  }
}
