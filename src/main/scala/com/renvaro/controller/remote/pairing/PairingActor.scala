/*
 * An Akka FSM that resolves a remote actor by path with Identify and forwards ProperSerializable
 * messages to it once paired, stashing them until then. It starts in WaitingForRemote with
 * Retries(0), and preStart sends the first Identify and arms a timeout. A negative identity or a
 * timeout moves it to WaitingForRetry, which resends Identify after retryDelay milliseconds.
 * Losing the paired remote returns it to retrying with a count of 1.
 */
package com.renvaro.controller.remote.pairing

import akka.actor._
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.types.ProperSerializable
import com.renvaro.controller.utils.environment.PublishOnEventStreamFatalErrorRaiseComponent
import akka.util.Timeout
import scala.concurrent.duration._

private[pairing] object PairingActor {
	
	def props(actorPath: String, retryDelay: Long, maxRetriesOpt: Option[Int])
	         (implicit pairingTimeout: Timeout): Props =
			Props(new PairingActor(actorPath, retryDelay, maxRetriesOpt))
	
	private case object RetryPairing
	
	private case object PairingTimeout
	
	
	//States
	sealed trait State
	
	case object WaitingForRemote extends State
	
	case object Paired extends State
	
	case object WaitingForRetry extends State
	
	//Data
	sealed trait Data
	
	case class PairedRemote(actor: ActorRef) extends Data
	
	case class Retries(count: Int) extends Data
	
}

private[pairing] class PairingActor(remoteActorAddress: String,
                                    retryDelay: Long,
                                    maxRetriesOpt: Option[Int])
                                   (implicit pairingTimeout: Timeout)
		extends FSM[PairingActor.State, PairingActor.Data] with Stash with AkkaLogging
		with PublishOnEventStreamFatalErrorRaiseComponent {
	
	import PairingActor._
	
	/**
	 * Holds only the latest pending timeout; schedulePairingTimeout cancels the previous one
	 * first, so at most one PairingTimeout is armed from here.
	 */
	private[this] var timeoutTask: Option[Cancellable] = None
	
	
	override def preStart() {
		connectToRemote()
	}
	
	private[this] def connectToRemote() {
		context.system.actorSelection(remoteActorAddress) ! Identify(remoteActorAddress)
		// The reply and the timeout race; whichever arrives first in WaitingForRemote decides the
		// transition.
		schedulePairingTimeout()
	}
	
	private[this] def retryPairing(retry: Int) {
		context.system.scheduler.scheduleOnce(
			                                     retryDelay.millis
		                                     ) {
			self ! RetryPairing
		}(context.system.dispatcher)
	}
	
	private[this] def cancelPairingTimeout() {
		timeoutTask.foreach(_.cancel())
	}
	
	private[this] def schedulePairingTimeout() {
		cancelPairingTimeout()
		timeoutTask = Some(context.system.scheduler.scheduleOnce(
			                                                        pairingTimeout.duration, self,
			                                                        PairingTimeout
		                                                        )(context.dispatcher, self)
		)
	}
	
	startWith(WaitingForRemote, Retries(0))
	
	when(WaitingForRemote) {
		// The backticks match only replies whose correlation id equals the configured address.
		case Event(ActorIdentity(`remoteActorAddress`, Some(remoteRef)), _) =>
			cancelPairingTimeout()
			logger.info(s"connected to remote actor $remoteRef.")
			// Watching is what delivers the Terminated event that Paired handles.
			context.watch(remoteRef)
			// Unstashed messages are re-enqueued and processed after the move to Paired, so they
			// are forwarded in their original order.
			unstashAll()
			goto(Paired) using PairedRemote(remoteRef)
		
		case Event(ActorIdentity(`remoteActorAddress`, None), Retries(retries)) =>
			val newCount = retries + 1
			logger.error(s"Unable to connect to remote actor $remoteActorAddress.")
			retryPairing(newCount)
			goto(WaitingForRetry) using Retries(newCount)
		
		case Event(PairingTimeout, Retries(retries)) =>
			val newCount = retries + 1
			logger.error(s"Timeout trying to connect to remote actor $remoteActorAddress.")
			retryPairing(newCount)
			goto(WaitingForRetry) using Retries(newCount)
		
		case Event(akkaMessage: ProperSerializable, _) =>
			stash()
			stay()
	}
	
	when(WaitingForRetry) {
		case Event(RetryPairing, Retries(retries)) =>
		
			maxRetriesOpt match {
				case Some(maxRetries) =>
					// Example with maxRetries = 2: counts 1 and 2 reconnect, but count 3 satisfies
					// 3 > 2, so it stays here and schedules no further RetryPairing.
					if(retries > maxRetries) {
						logger.error(s"Attempt $retries: Unable to connect to remote actor " +
						          s"$remoteActorAddress.")
						stay()
					
					} else {
					
						connectToRemote()
						goto(WaitingForRemote) using Retries(retries)
					}
				case None =>
					connectToRemote()
					goto(WaitingForRemote) using Retries(retries)
			}
		
		case Event(akkaMessage: ProperSerializable, _) =>
			stash()
			stay()
	}
	
	when(Paired) {
		case Event(akkaMessage: ProperSerializable, PairedRemote(remoteActor)) =>
		
			logger.debug(s"Forwarding $akkaMessage to $remoteActor")
			remoteActor forward akkaMessage
			stay()
		
		// The guard ignores Terminated for any actor other than the current remote.
		case Event(Terminated(deceased), PairedRemote(remoteActor)) if deceased == remoteActor =>
		
			logger.warn(
				        s"Paired actor communication down for $remoteActorAddress, trying to " +
				        s"reconnect  ..."
			        )
			retryPairing(1)
			goto(WaitingForRetry) using Retries(1)
		
		// Messages that are not ProperSerializable are logged and dropped, not forwarded.
		case Event(akkaMessage, PairedRemote(remoteActor)) =>
		
			logger.error(s"Cannot forward ${akkaMessage.getClass} : $akkaMessage to $remoteActor")
			stay()
	}
	
	whenUnhandled {
		// Catches anything no state matched, such as a PairingTimeout reaching WaitingForRetry or
		// Paired, and only logs it.
		case Event(e, _) =>
			logger.debug(s"Received Unknown event in ${this.stateName}: $e")
			stay
	}
	
	
}
