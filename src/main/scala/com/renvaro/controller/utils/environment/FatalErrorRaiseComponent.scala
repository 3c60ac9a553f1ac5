/*
 * Offers two interchangeable ways to raise a FatalErrorException: one publishes it on the actor
 * system's event stream and then blocks forever via WaitIndefinitely, the other simply throws it.
 * The message-and-cause overload wraps its arguments into the exception and delegates.
 */
package com.renvaro.controller.utils.environment

import com.renvaro.controller.utils.concurrent.WaitIndefinitely
import com.renvaro.controller.utils.akka.ActorSystemComponent

trait FatalErrorRaiseComponent {
  protected[this] final def raiseFatalError(msg: String, cause: Throwable): Nothing = raiseFatalError(FatalErrorException(msg, cause))
  
  protected[this] def raiseFatalError(fee: FatalErrorException): Nothing 
  
  protected[environment] def waitOrThrow(fee: FatalErrorException): Nothing
}

trait PublishOnEventStreamFatalErrorRaiseComponent extends FatalErrorRaiseComponent {
  // The self-type requires ActorSystemComponent, which supplies actorSystem.
  _: ActorSystemComponent =>
    
  protected[this] final override def raiseFatalError(fee: FatalErrorException) = {
    // Publishing must come first, because waitOrThrow never returns.
    actorSystem.eventStream.publish(fee)
    waitOrThrow(fee)
  }
  
  protected[environment] override final def waitOrThrow(fee: FatalErrorException) = WaitIndefinitely()
}

trait ThrowingFatalErrorRaiseComponent extends FatalErrorRaiseComponent {
  
  protected[this] override final def raiseFatalError(fee: FatalErrorException) = waitOrThrow(fee)
  
  protected[environment] override final def waitOrThrow(fee: FatalErrorException) = throw fee
}
