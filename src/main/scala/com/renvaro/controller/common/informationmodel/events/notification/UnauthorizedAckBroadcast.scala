/*
 * Defines two AiBroadcast messages: one carrying a priority, one without data.
 */
package com.renvaro.controller.common.informationmodel.events.notification

import com.renvaro.controller.utils.broadcast.AiBroadcast
import com.renvaro.controller.common.informationmodel.events.Priority

case class UnauthorizedAckBroadcast(prio: Priority.Symbol) extends AiBroadcast

/**
 * Singleton with no fields.
 */
case object DatabaseCorruptionBroadcast extends AiBroadcast
