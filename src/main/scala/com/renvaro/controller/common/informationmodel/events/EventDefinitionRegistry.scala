/*
 * Supplies event type ids and takes definitions to register; the signature of
 * registerEventDefinition keeps the caller's concrete definition type.
 */
package com.renvaro.controller.common.informationmodel.events

private[events] trait EventDefinitionRegistry {

  def freshEventTypeId(): EventTypeId
  def freshLocalEventTypeId(): String
  def makeTypeId(local: String): EventTypeId
  def registerEventDefinition[A <: EventDefinition](eventDefinition: A): A
  def skip(count: Int): Unit

}
