/*
 * Defines event types whose message is built from a partial function over a list of localizable
 * arguments. A definition holds the type id, priority, kind, subclass and notification channels.
 * Its apply creates inner Ev events, each tied to that definition instance, and those events read
 * the shared fields back from it. The message is rebuilt on each call. When the partial function
 * does not match the arguments, the message falls back to listing the argument values. The
 * companion is the only way to build a definition, since the constructor is private.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import org.joda.time.DateTime

import scala.collection.immutable.Seq

/** An event definition that supports an arbitrary number of arguments.
  *
  * @note The message is not built when the event is created, but each time `message` is called on the event.
  */
class GenericEventDefinition private (typeId: EventTypeId,
                                      priority: Priority.Symbol,
                                      kind: EventKind.Symbol,
                                      subclass: EventSubclass,
                                      notificationChannels: Set[NotificationChannel.Type.Symbol])
                                      (message: PartialFunction[Seq[RemoteLocalizableValue[_]], String])
  extends AbstractEventDefinition(typeId, priority, kind, subclass, notificationChannels) {

  /**
   * Holds the fallback message, which lists each argument's value in parentheses, e.g. values 3
   * and "x" give "(3, x)".
   */
  private[GenericEventDefinition] object Ev {
    def fallbackMessage(arguments: Seq[RemoteLocalizableValue[_]]): String = arguments.map(_.value).mkString("(", ", ", ")")
  }

  /**
   * The constructor is private to the definition, so events come from the definition's apply;
   * notificationDataOpt has no default and must always be given.
   */
  case class Ev private[GenericEventDefinition](arguments: Seq[RemoteLocalizableValue[_]],
                                         context: CanonicalPath = EventDefinition.defaultContext,
                                         subject: Option[SubjectId] = EventDefinition.defaultSubject,
                                         proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
                                         session: Option[SessionId]  = EventDefinition.defaultSession,
                                         timestamp: DateTime = EventDefinition.defaultTimestamp,
                                         visibility: EventVisibility.Symbol = EventDefinition.defaultVisibility,
                                         id: EventId = EventId.Unassigned,
                                         priority: Priority.Symbol = priority,
                                         notificationDataOpt: Option[NotificationData]
                        ) extends Event {
    type Copy = Ev

    /**
     * These are delegated to the enclosing definition, so every event it creates reports the same
     * values.
     */
    override def typeId = GenericEventDefinition.this.typeId
    override def kind = GenericEventDefinition.this.kind
    override def subclass = GenericEventDefinition.this.subclass
    override def acknowledgedEventId: Option[EventId] = None

    override def message: String = {
      // The partial function runs only if it is defined for these arguments; otherwise the
      // fallback listing is used.
      GenericEventDefinition.this.message.applyOrElse(arguments, Ev.fallbackMessage)
    }

    def withId(id: EventId) = {
      // An id can be set once: Unassigned may become any id, and re-setting the same id is
      // allowed, but a different id makes require throw IllegalArgumentException.
      require(this.id == EventId.Unassigned || id == this.id, "Must not re-assign an event identifier")
      copy(id = id)
    }

    def withNotificationData(notificationData: NotificationData): Copy = copy(notificationDataOpt = Some(notificationData))

  }

  /**
   * Turns the variadic arguments into an immutable Seq and derives the notification data from the
   * chosen visibility.
   */
  def apply(context: CanonicalPath = EventDefinition.defaultContext,
            subject: Option[SubjectId] = EventDefinition.defaultSubject,
            proceduralContext: Option[CanonicalPath] = EventDefinition.defaultProceduralContext,
            session: Option[SessionId] = EventDefinition.defaultSession,
            timestamp: DateTime = EventDefinition.defaultTimestamp,
            visibility: EventVisibility.Symbol = EventDefinition.defaultVisibility,
            priority: Priority.Symbol = priority)
           (arguments: RemoteLocalizableValue[_]*) = Ev(arguments.to[Seq], context, subject, proceduralContext, session, timestamp, visibility, priority = priority, notificationDataOpt = defaultNotificationDataOpt(visibility))
}

object GenericEventDefinition {
  /** The event type of a given generic definition. */
  type Ev[ED <: GenericEventDefinition] = ED#Ev

  /**
   * The definition's only public constructor; the message function is passed in a second parameter
   * list.
   */
  def apply(
             typeId: EventTypeId,
             priority: Priority.Symbol = EventDefinition.defaultPriority,
             kind: EventKind.Symbol = EventDefinition.defaultKind,
             subclass: EventSubclass = EventDefinition.defaultSubclass,
             notificationChannels: Set[NotificationChannel.Type.Symbol] = EventDefinition.defaultNotificationChannels
           )(message: PartialFunction[Seq[RemoteLocalizableValue[_]], String]) =
    new GenericEventDefinition(typeId, priority, kind, subclass, notificationChannels)(message)
}
