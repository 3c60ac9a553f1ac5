/*
 * Package-private reasons a subscription ends: termination or a direct unsubscribe request.
 */
package com.renvaro.controller.common.informationmodel.imaccess

private[imaccess] sealed trait UnsubscribeReason
private[imaccess] object UnsubscribeReason {
  case object Termination extends UnsubscribeReason
  case object DirectUnsubscribe extends UnsubscribeReason
}
