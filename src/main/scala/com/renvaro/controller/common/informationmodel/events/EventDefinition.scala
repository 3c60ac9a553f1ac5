/*
 * Supplies the fallback values that event definitions and their events use as parameter defaults
 * when a caller passes none; EventDefinition itself adds nothing to EventBase.
 */
package com.renvaro.controller.common.informationmodel.events

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import org.joda.time.DateTime
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}

/**
 * Holds default values for event fields that an event definition may impose.
 */
trait EventDefinition extends EventBase

object EventDefinition {
  def defaultSubject : Option[SubjectId] = None
  def defaultContext : CanonicalPath = Path.empty
  def defaultProceduralContext : Option[CanonicalPath] = None
  def defaultSession : Option[SessionId] = None
  /**
   * A def, so each use reads the clock again: an event built without a timestamp gets the time of
   * its own construction, not a time fixed when this object loaded.
   */
  def defaultTimestamp : DateTime = DateTime.now
  def defaultPriority: Priority.Symbol = Priority.Info
  def defaultKind: EventKind.Symbol = EventKind.Single
  def defaultSubclass: EventSubclass = EventSubclass.Unspecified
  def defaultVisibility: EventVisibility.Symbol = EventVisibility.General
  /**
   * Empty by default, so definitions that name no channels produce no default notification data.
   */
  def defaultNotificationChannels : Set[NotificationChannel.Type.Symbol] = Set()
}
