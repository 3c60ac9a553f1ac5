/*
 * Defines an event type whose occurrences carry four typed arguments. The class holds the settings
 * shared by every occurrence: type id, default priority, kind, subclass, notification channels and
 * the message function. `apply` builds an `Ev` from the four arguments plus per-occurrence
 * context. `Ev` reads the shared settings back from its enclosing definition and renders its
 * message from its own arguments.
 */
package com.renvaro.controller.common.informationmodel
package events

import structure.CanonicalPath
import symbollists.{EventVisibility=>EvV, NotificationChannel}
import auth.SubjectId
import notification._
import org.joda.time.DateTime

/**
 * Each argument type needs an implicit `RemoteAwareLocalizer` wherever a definition is created.
 */
final class EventDefinition4[A1 : RemoteAwareLocalizer, A2 : RemoteAwareLocalizer, A3 : RemoteAwareLocalizer, A4 : RemoteAwareLocalizer](
   typeId : EventTypeId,
   message: (A1,A2,A3,A4) => String,
   priority : Priority.Symbol = EventDefinition.defaultPriority,
   kind: EventKind.Symbol = EventDefinition.defaultKind,
   subclass: EventSubclass = EventDefinition.defaultSubclass,
   notificationChannels: Set[NotificationChannel.Type.Symbol] = EventDefinition.defaultNotificationChannels
) extends AbstractEventDefinition(typeId, priority, kind, subclass, notificationChannels){

  /**
   * Priority falls back to the definition's own priority. Notification data is derived from the
   * chosen visibility. The id stays `Unassigned` until `withId` is called.
   */
  def apply(a1 : A1,
            a2 : A2,
            a3 : A3,
            a4 : A4,
            context:CanonicalPath=EventDefinition.defaultContext,
            subject: Option[SubjectId]=EventDefinition.defaultSubject,
            proceduralContext: Option[CanonicalPath]=EventDefinition.defaultProceduralContext,
            session: Option[SessionId]=EventDefinition.defaultSession,
            timestamp: DateTime=EventDefinition.defaultTimestamp,
            visibility: EvV.Symbol = EventDefinition.defaultVisibility,
            priority : Priority.Symbol = super.priority) = Ev(
    a1,a2,a3,a4,context,subject,proceduralContext,session,timestamp,visibility,
    priority = priority, notificationDataOpt = defaultNotificationDataOpt(visibility)
  )

  /**
   * The constructor is private to `EventDefinition4`, so outside code builds occurrences only
   * through `apply`.
   */
  case class Ev private[EventDefinition4](
                        a1:A1,
                        a2:A2,
                        a3:A3,
                        a4:A4,
                        context:CanonicalPath=EventDefinition.defaultContext,
                        subject: Option[SubjectId]=EventDefinition.defaultSubject,
                        proceduralContext: Option[CanonicalPath]=EventDefinition.defaultProceduralContext,
                        session: Option[SessionId]=EventDefinition.defaultSession,
                        timestamp: DateTime=EventDefinition.defaultTimestamp,
                        visibility: EvV.Symbol = EventDefinition.defaultVisibility,
                        id : EventId = EventId.Unassigned,
                        priority : Priority.Symbol = EventDefinition4.super.priority,
                        notificationDataOpt: Option[NotificationData]) extends Event{
    type Copy = Ev

    def typeId = EventDefinition4.super.typeId
    def kind = EventDefinition4.super.kind
    def subclass = EventDefinition4.super.subclass

    def acknowledgedEventId: Option[EventId] = None

    /**
     * The order a1 to a4 matches the parameter order of the message function.
     */
    def arguments: scala.collection.immutable.Seq[RemoteLocalizableValue[_]] = Vector(
      RemoteLocalizableValue(a1),
      RemoteLocalizableValue(a2),
      RemoteLocalizableValue(a3),
      RemoteLocalizableValue(a4)
    )

    def message = EventDefinition4.this.message(a1,a2,a3,a4)
    def withId(id : EventId) = {
      // An id may be set only once. From `Unassigned`, setting 7 succeeds, and setting 7 again on
      // that result is accepted. Setting 8 on it fails the `require` with an
      // `IllegalArgumentException`.
      require(this.id == EventId.Unassigned||(id == this.id), "Must not re-assign an event identifier")
      copy(id = id)
    }
    /**
     * Replaces any notification data already present.
     */
    def withNotificationData(notificationData: NotificationData): Copy = copy(notificationDataOpt = Some(notificationData))
  }
}
