/*
 * Defines an event type whose events carry five localizable arguments. The definition holds the
 * type id, a message function and default priority, kind, subclass and notification channels;
 * `apply` builds an `Ev` from the five arguments plus context, subject, session, timestamp and
 * visibility. Each `Ev` reads its type id, kind and subclass from its definition and renders its
 * message through the definition's function. An id can be set once through `withId`, and
 * notification data can be replaced through `withNotificationData`.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import NotificationChannel.Type
import org.joda.time.{DateTime => Date}
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import EventVisibility.{Symbol => EventVisibility}
import EventKind.{Symbol => EventKind}
import Priority.{Symbol => Priority}

/**
 * Each type argument needs an implicit `RemoteAwareLocalizer` in scope wherever a definition is
 * created.
 */
final class EventDefinition5[
A1: RemoteAwareLocalizer, A2 : RemoteAwareLocalizer, A3 : RemoteAwareLocalizer,
A4 : RemoteAwareLocalizer, A5 : RemoteAwareLocalizer
](typeId: EventTypeId,message: (A1, A2, A3, A4, A5) => String, priority: Priority = EventDefinition.defaultPriority, kind: EventKind = EventDefinition.defaultKind, subclass: EventSubclass = EventDefinition.defaultSubclass, notificationChannels: Set[Type.Symbol] = EventDefinition.defaultNotificationChannels)
	extends AbstractEventDefinition(typeId, priority, kind, subclass, notificationChannels) {
	
	/**
	 * An event of this definition
	 *
	 * @param context Causal context specification for this event
	 * @param subject The subject that causes this event, if applicable
	 * @param proceduralContext The procedural context of this event
	 */
	case class Ev private[EventDefinition5](a1: A1, a2: A2, a3: A3, a4: A4, a5: A5, context: CanonicalPath = EventDefinition.defaultContext,
						  subject: Option[SubjectId] = EventDefinition.defaultSubject,
						  proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
						  session: Option[SessionId] = EventDefinition.defaultSession,
						  timestamp: Date = EventDefinition.defaultTimestamp,
						  visibility: EventVisibility = EventDefinition.defaultVisibility,
						  id: EventId = EventId.Unassigned, priority: Priority = EventDefinition5.super.priority,
						  notificationDataOpt: Option[NotificationData]) extends Event {
		/**
		 * `copy`, `withId` and `withNotificationData` all return this same event type.
		 */
		type Copy = Ev
		
		/**
		 * These members come from the enclosing definition, so every event of one definition
		 * shares them.
		 */
		def typeId = EventDefinition5.super.typeId
		def kind = EventDefinition5.super.kind
		def subclass = EventDefinition5.super.subclass
		/**
		 * Events of this definition never acknowledge another event.
		 */
		def acknowledgedEventId: Option[EventId] = None
		
		def arguments: scala.collection.immutable.Seq[RemoteLocalizableValue[_]] =
			// Arguments are kept in declaration order, `a1` to `a5`, matching the parameter order
			// of `message`.
			Vector(RemoteLocalizableValue(a1), RemoteLocalizableValue(a2), RemoteLocalizableValue(a3), RemoteLocalizableValue(a4), RemoteLocalizableValue(a5))
		def message = EventDefinition5.this.message(a1, a2, a3, a4, a5)
		
		def withId(id: EventId) = {
			// An unassigned id may take any value, and re-applying the same id is allowed. Passing
			// a different id to an event that already has one throws `IllegalArgumentException`.
			require(this.id == EventId.Unassigned || id == this.id, "Must not re-assign an event identifier")
			copy(id = id)
		}
		def withNotificationData(notificationData: NotificationData): Copy = copy(notificationDataOpt = Some(notificationData))
	}
	
	def apply(a1: A1, a2: A2, a3: A3, a4: A4, a5: A5, context: CanonicalPath = EventDefinition.defaultContext,
				 subject: Option[SubjectId] = EventDefinition.defaultSubject,
				 proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
				 session: Option[SessionId] = EventDefinition.defaultSession,
				 timestamp: Date = EventDefinition.defaultTimestamp,
				 visibility: EventVisibility = EventDefinition.defaultVisibility,
				 priority: Priority = super.priority) =
		// `Ev`'s constructor is private to this class, so this is how other code creates events.
		// The initial notification data is derived from the chosen visibility.
		new Ev(a1, a2, a3, a4, a5, context, subject, proceduralContext, session, timestamp, visibility, priority = priority, notificationDataOpt = defaultNotificationDataOpt(visibility))
}
