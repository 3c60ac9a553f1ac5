/*
 * Holds a notification's acknowledgement flag, optional acknowledging subject, optional timestamp
 * and delivery channels, and renders only the flag and subject as text.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.symbollists.NotificationChannel
import org.joda.time.DateTime

case class NotificationData(hasBeenAcknowledged:Boolean,
                            subject: Option[SubjectId],
                            timestamp: Option[DateTime],
                            channels: Set[NotificationChannel.Type.Symbol]) {
  override def toString() = {
    hasBeenAcknowledged match {
      // An acknowledged notification without a subject prints just "acked"; with one it appends "
      // by " and the subject's string.
      case true => "acked"  + subject.fold("")(" by " + _.string)
      // Subject is ignored here even when present.
      case false => "unacked"
    }
  }
}
