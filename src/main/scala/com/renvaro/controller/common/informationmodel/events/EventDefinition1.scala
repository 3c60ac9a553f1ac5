/*
 * Defines an event type whose events carry one argument of type A1, together with the type id,
 * default priority, kind, subclass and notification channels handed to AbstractEventDefinition.
 * Calling apply on a definition builds an Ev with no id assigned yet and notification data chosen
 * from its visibility. Each Ev reads its type id, kind, subclass and message text back from the
 * definition that built it. Ids can then be set once through withId, and notification data
 * replaced through withNotificationData.
 */
package com.renvaro.controller.common.informationmodel.events

import collection.immutable
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import org.joda.time.DateTime
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData

/**
 * The context bound means a definition can only be built where an implicit RemoteAwareLocalizer
 * for A1 is in scope.
 */
final class EventDefinition1[A1 : RemoteAwareLocalizer](
																	typeId : EventTypeId,
																	message : (A1) => String,
																	priority : Priority.Symbol = EventDefinition.defaultPriority,
																	kind : EventKind.Symbol = EventDefinition.defaultKind,
																	subclass : EventSubclass = EventDefinition.defaultSubclass,
                                  notificationChannels : immutable.Set[NotificationChannel.Type.Symbol] = EventDefinition.defaultNotificationChannels
																	)
	extends AbstractEventDefinition(typeId, priority, kind, subclass, notificationChannels) {

	/**
	 * Unless given, priority falls back to the definition's own priority, and notification data
	 * comes from the inherited defaultNotificationDataOpt for the chosen visibility.
	 */
	def apply(a1 : A1,
	          context : CanonicalPath = EventDefinition.defaultContext,
            subject : Option[SubjectId] = EventDefinition.defaultSubject,
            proceduralContext : Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
            session : Option[SessionId] = EventDefinition.defaultSession,
	          timestamp : DateTime = EventDefinition.defaultTimestamp,
            visibility : EventVisibility.Symbol = EventDefinition.defaultVisibility,
            priority : Priority.Symbol = EventDefinition1.super.priority
             ) = new Ev(a1,context,subject,proceduralContext,session,timestamp,visibility,EventId.Unassigned,priority,defaultNotificationDataOpt(visibility))

	/**
	 * The constructor is private to the definition, so events are created through apply.
	 */
	case class Ev private[EventDefinition1](
		                                       a1 : A1,
		                                       context : CanonicalPath = EventDefinition.defaultContext,
		                                       subject : Option[SubjectId] = EventDefinition.defaultSubject,
		                                       proceduralContext : Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
		                                       session : Option[SessionId] = EventDefinition.defaultSession,
		                                       timestamp : DateTime = EventDefinition.defaultTimestamp,
                                           visibility : EventVisibility.Symbol = EventDefinition.defaultVisibility,
		                                       id : EventId = EventId.Unassigned,
		                                       priority : Priority.Symbol = EventDefinition1.super.priority,
                                           val notificationDataOpt : Option[NotificationData]
		                                       ) extends Event {
    type Copy = Ev

		// type, kind and subclass are those of the definition
		def typeId : EventTypeId = EventDefinition1.super.typeId

    def kind : EventKind.Symbol = EventDefinition1.super.kind

    def subclass : EventSubclass = EventDefinition1.super.subclass

    def acknowledgedEventId : Option[EventId] = None

		/**
		 * The single argument is wrapped so it can be localized remotely, in argument order.
		 */
		def arguments : immutable.Seq[RemoteLocalizableValue[_]] = Vector(
			RemoteLocalizableValue(a1)
		)

		/**
		 * The text is computed on each call by applying the definition's message function to a1.
		 */
		def message : String = EventDefinition1.this.message(a1)

    def withId(id : EventId) : Ev = {
      // An unassigned id accepts any value; if the id is already 5, withId(5) returns an equal
      // copy and withId(7) throws IllegalArgumentException.
      require(this.id == EventId.Unassigned || id == this.id, "Must not re-assign an event identifier")
      this.copy(id = id)
    }

    // Only the notification data changes; id and all other fields are kept by copy.
    def withNotificationData(notificationData : NotificationData) : Copy = copy(notificationDataOpt = Some(notificationData))
	}
}
