/*
 * Matches notification events to a configured context path and turns matching events into a
 * message prefixed with a short name. The sealed trait supplies the formatting in apply, and each
 * case class decides a match differently: by equal path, by ancestry, or by containment.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import com.renvaro.controller.common.informationmodel.events.Event
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.types.ProperSerializable

/** Maps events whose context matches this mapping to a message prefixed with the short name. */
sealed trait ContextMapping extends ProperSerializable with PartialFunction[Event, String] {
  def context: CanonicalPath
  def shortName: String

  /**
   * Callers should test isDefinedAt first, since a non-matching event throws; shortName "db" with
   * message "down" yields "db: down".
   */
  def apply(event: Event): String = {
    if (!isDefinedAt(event)) throw new NoSuchElementException(s"${this} cannot be applied to ${event}")
    else s"${shortName}: ${event.message}"
  }
}

final case class ExactContextMapping(context: CanonicalPath,
                               shortName: String) extends ContextMapping {

  /**
   * Matches only an event whose context path is equal to this one.
   */
  override def isDefinedAt(event: Event): Boolean = event.context == this.context
}

final case class DescendantContextMapping(context: CanonicalPath, shortName: String) extends ContextMapping {
  /**
   * The mapping's path must be the ancestor.
   */
  override def isDefinedAt(event: Event): Boolean = context.isAncestorOf(event.context)
}

final case class ContainsContextMapping(context: CanonicalPath, shortName: String) extends ContextMapping {
  /**
   * The direction is reversed here: the event's path must contain the mapping's path.
   */
  override def isDefinedAt(event: Event): Boolean = event.context.contains(context)
}
