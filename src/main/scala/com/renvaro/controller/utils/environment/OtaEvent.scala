/*
 * Message on the event stream giving the reason a service should shut down.
 */
package com.renvaro.controller.utils.environment

case class OtaEvent(detailMessage: String)
