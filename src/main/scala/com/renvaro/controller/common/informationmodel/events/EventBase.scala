/*
 * Declares the abstract classification accessors: type id, subclass, kind and priority.
 */
package com.renvaro.controller.common.informationmodel.events

trait EventBase {
  def typeId:EventTypeId
  def subclass:EventSubclass
  def kind:EventKind.Symbol
  def priority:Priority.Symbol

}
