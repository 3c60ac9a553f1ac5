/*
 * Wraps a session identifier string in a value class, so it is not mixed up with other strings.
 */
package com.renvaro.controller.common.informationmodel.events

final case class SessionId(string: String) extends AnyVal
