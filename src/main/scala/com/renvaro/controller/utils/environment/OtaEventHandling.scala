/*
 * Lets an actor subscribe to OtaEvent on the system event stream and, on receipt, log the reason
 * and call shutdownService. subscribeToOtaEvents must run before listeningToOtaEvents sees any
 * event.
 */
package com.renvaro.controller.utils.environment

import akka.actor._
import com.renvaro.controller.utils.logging.Logging

trait OtaEventHandling { _: Actor with Logging =>
  
  protected def serviceName: String
  protected def shutdownService: () => Unit
  
  protected[this] def subscribeToOtaEvents() {
    context.system.eventStream.subscribe(self, classOf[OtaEvent])
  }
  
  protected[this] def listeningToOtaEvents: Receive = {
    case OtaEvent(detailMessage) =>
    logger.info(s"Shutting down service $serviceName due to the following reason: $detailMessage")
    shutdownService()
  }
}
