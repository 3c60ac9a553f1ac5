/*
 * Bundles a subscription's event criterion, page size, total-size flag and ordering, and builds
 * from them the EventQuery the subscription runs.
 */
package com.renvaro.controller.common.informationmodel.events.subscription

import com.renvaro.controller.common.informationmodel.events.{Event, EventQuery}
import com.renvaro.controller.common.informationmodel.events.query.EventQueryCriterion

/**
 * Marking eventOrdering implicit makes it an implicit value inside the class body.
 */
case class SubscriptionTopic(criterion: EventQueryCriterion, take: Int, returnTotalSize: Boolean, implicit val eventOrdering: Event.Ordering) {
  // the query always starts at the first event
  val eventQuery = new EventQuery(criterion, 0, take, returnTotalSize, eventOrdering)

  /**
   * Prints criterion last, after the scalar settings, unlike the constructor order.
   */
  override def toString: String =
    s"SubscriptionTopic(take=$take, returnTotalSize=$returnTotalSize, eventOrdering=$eventOrdering, " + s"criterion=$criterion)"
}
