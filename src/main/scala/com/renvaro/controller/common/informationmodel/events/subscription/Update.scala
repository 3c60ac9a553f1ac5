/*
 * Models the updates sent for an event query: a Full snapshot of matching events in query order
 * with an optional total count, and Incremental changes (Added, Removed, Changed).
 * Incremental.apply turns an incoming event into incrementals, optionally filtered by a criterion.
 * Full.updated folds them into a snapshot so its events and count follow the stream, returning a
 * new copy each time.
 */
package com.renvaro.controller.common.informationmodel.events.subscription

import com.renvaro.controller.common.informationmodel.events.Event._
import com.renvaro.controller.common.informationmodel.events._
import com.renvaro.controller.common.informationmodel.events.notification.NotificationData
import com.renvaro.controller.common.informationmodel.events.query.EventQueryCriterion
import com.renvaro.controller.utils.types._

import scala.math.Ordering.Implicits._

sealed trait Update extends ProperSerializable

object Update {

    case class Full(criterion: EventQueryCriterion,
                    events: SortedEventsSet,
                    totalSizeOption: Option[Int]) extends Update {
        import events.eventOrdering
        import Incremental._

        /**
         * Truncates events via SortedEventsSet.take but keeps totalSizeOption, so the count can
         * exceed the events held.
         */
        def take(amount: Int): Full = Full(
            criterion,
            events take amount,
            totalSizeOption
        )

        def updated(incremental: Incremental): Full = incremental match {
            case Added(event) =>
                val largestExistingEventOption = events.lastOption
                // an event ordered after the last contained one is not added
                val newEvents = largestExistingEventOption.fold {
                    SortedEventsSet.single(event, eventOrdering)
                } { largestExistingEvent =>
                    // With events ordered 1, 3, 5, adding 4 gives 1, 3, 4, 5 while adding 7 leaves
                    // the set as is; the total grows by one either way.
                    if (event > largestExistingEvent) events else events.+(event)
                }
                val newTotalSizeOption = totalSizeOption.map(_ + 1)
                copy(events = newEvents, totalSizeOption = newTotalSizeOption)
            case Removed(event) if events.sortedEvents.contains(event) =>
                remove(event)
            case Removed(event) => // not yet in full update object?
                val newTotalSizeOption = if (criterion(event)) {
                    // A matching event still counted toward the total although it was not held;
                    // max stops the count below 0.
                    totalSizeOption.map(orig => math.max(0, orig - 1))
                } else totalSizeOption
                copy(totalSizeOption = newTotalSizeOption)
            case Changed(oldEvent, newEvent) =>

                // Example: an event that stops matching gives -1, turning a total of 10 into 9.
                def totalSizeDelta = (criterion(oldEvent), criterion(newEvent)) match {
                    case (false, false) => 0 // nothing relevant updated
                    case (false, true)  => 1
                    case (true, false)  => -1
                    case (true, true)   => 0 // handled below
                }

                val newTotalSizeOption = totalSizeOption.map(totalSize => math.max(0, totalSize + totalSizeDelta))
                val eventsContainsOldEvent = events.sortedEvents.contains(oldEvent)
                val removeOld = eventsContainsOldEvent
                // The new version is inserted only in place of a held old version that it can
                // replace, and only if it still matches.
                val addNew = eventsContainsOldEvent && criterion(newEvent)
                val newEvents = if (removeOld) if (addNew) events.-(oldEvent).+(newEvent) else events.-(oldEvent) else events

                copy(
                    events          = newEvents,
                    totalSizeOption = newTotalSizeOption
                )
        }

        def updated(incrementals: Seq[Incremental]): Full =
            // Applies the incrementals in sequence order; an empty sequence returns this snapshot.
            incrementals.foldLeft(this: Full)(_ updated _)

        override def toString = s"FullUpdate(totalSize=${totalSizeOption getOrElse "N/A"}, criterion=$criterion, " + s"eventIds=${events.sortedEvents.toSeq.map(event => event.id) mkString ", "})"

        private def remove(event: Event): Full = {
            val newEvents = events.-(event)
            val newTotalSizeOption = totalSizeOption.map(_ - 1)
            copy(events = newEvents, totalSizeOption = newTotalSizeOption)
        }

    }

    object Full {

        /**
         * Sorts the result's events by the query's ordering and takes the query's criteria as the
         * criterion.
         */
        def apply(eventQueryResult: EventQueryResult): Full = Full(
            criterion       = eventQueryResult.query.criteria,
            events          = SortedEventsSet.from(eventQueryResult.events, eventQueryResult.query.eventOrdering),
            totalSizeOption = eventQueryResult.totalSizeOption
        )

        private def containsIgnoringOrdering(sortedEventsSet: SortedEventsSet)(event: Event): Boolean =
            sortedEventsSet.sortedEvents.foldLeft(false) { _ || _ == event }

    }

    sealed trait Incremental extends Update {
        def event: Event
    }

    object Incremental {
        /**
         * A Changed update is kept or dropped by whether its old or its new event matches.
         */
        def apply(criterion: EventQueryCriterion)(event: Event): Seq[Incremental] = {
            apply(event).filter {
                _ match {
                    case Added(event)         => criterion.apply(event)
                    case Removed(event)       => criterion.apply(event)
                    case Changed(oldEvent, newEvent) => criterion.apply(oldEvent) || criterion.apply(newEvent)
                }
            }
        }

        /**
         * The AcknowledgementEvent case must precede the catch-all Event case; an acknowledgement
         * yields both its own addition and a change of the acknowledged event.
         */
        def apply(event: Event): Seq[Incremental] = event match {
            case event: AcknowledgementEvent => Seq(Added(event), Changed(event.acknowledgedEvent, event.upToDateAcknowledgedEvent))
            case event: Event                => Seq(Added(event))
        }

        case class Added(event: Event) extends Incremental

        case class Removed(event: Event) extends Incremental

        case class Changed(oldEvent: Event, newEvent: Event) extends Incremental {
            def event = oldEvent
        }

        object Changed {
            def apply(oldEvent: Event, newNotificationData: NotificationData): Changed =
                Changed(oldEvent, oldEvent.withNotificationData(newNotificationData))
        }
    }

}
