/*
 * Holds paging, counting, filter and ordering options for an event query and converts them into an
 * EventQuery, parsing the optional filter string as JSON through the implicit FilterObject reader.
 */
package com.renvaro.controller.servicebinding.spray

import com.renvaro.controller.common.informationmodel.events.Event
import com.renvaro.controller.common.informationmodel.events.Event.Ordering.IncreasingId
import com.renvaro.controller.common.informationmodel.events.query.AnyEvent
import com.renvaro.controller.common.informationmodel.events.EventQuery
import spray.json._

private[spray] case class EventQueryParameters(
    drop: Int,
    take: Int,
    count: Boolean,
    optionalFilter: Option[String],
    ascending: Boolean)(implicit reader: JsonReader[FilterObject]
) {

  /**
   * Parsed when the object is constructed, so malformed JSON throws at construction rather than in
   * toEventQuery.
   */
  private[this] val criterion = optionalFilter.map(_.parseJson.convertTo[FilterObject].toEventQueryCriterion)

  /**
   * No filter means AnyEvent; ascending selects IncreasingId, otherwise the default event
   * ordering.
   */
  def toEventQuery =
    new EventQuery(
      criteria = criterion.getOrElse(AnyEvent),
      drop = drop,
      take = take,
      returnTotalSize = count,
      eventOrdering = if (ascending) IncreasingId else Event.Ordering.Default
    )
}
