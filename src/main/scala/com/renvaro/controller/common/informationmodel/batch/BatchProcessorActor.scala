/*
 * Sends every request of a batch to the information model root, then collects one response per
 * request path and sends the batch's combined response message to the origin once no path is left
 * pending. Each response is matched to a pending path, and the actor then switches to a new
 * receive state holding the smaller pending list and the gathered responses. A scheduled timeout,
 * restarted when the requests go out and on each handled response, poisons the actor if responses
 * stop arriving. The parent is told Done whenever the actor stops.
 */
package com.renvaro.controller.common.informationmodel.batch

import akka.actor.{ActorRef, Actor, PoisonPill}
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.utils.akka.AkkaLogging
import scala.language.postfixOps

class BatchProcessorActor(informationModelRoot: ActorRef, origin: ActorRef, requestBatch: DisassemblingMultiple[_, _, _]) extends Actor with AkkaLogging
{
	private[this] var poisoner = Option.empty[akka.actor.Cancellable]

	private[this] val requests: Seq[AddressedV2[_]] = requestBatch.wrappedTargets(origin)

	override def preStart()
	{
		super.preStart()
		if(requests nonEmpty)
		{
			requests foreach (informationModelRoot ! _)
			resetTimeOut()
		}
		else context stop self
	}

	override def postStop()
	{
		// Reached on every stop: an empty batch, a completed batch, or a timeout.
		context.parent ! Done
		super.postStop()
	}

	def receive = waitForResponses(requests map (_ path))

	private[this] def waitForResponses(remaining: Seq[Path], responses: Seq[Response] = Seq.empty): Receive =
	{
		// The destroyed child is the one listed in oldValue's children but not in newValue's; if
		// it is not pending, the response is dropped without resetting the timeout.
		case x: DestroySuccess if x.oldValue != null && x.newValue != null => processDomainInfoResponse(x, x.path, x.newValue.children, x.oldValue.children, remaining, responses)
		case x: InvalidChildPattern if remaining contains (x.path / x.itemName) => processResponse(x, x.path / x.itemName, remaining, responses)
		case x: ChildrenImmutable if remaining contains (x.path / x.targetChild) => processResponse(x, x.path / x.targetChild, remaining, responses)
		// A response whose path is not pending is still appended and still resets the timeout.
		case response: Response => processResponse(response, response path, remaining, responses)
	}

	private def processDomainInfoResponse(response: Response, domain: Path, lessChildren: Seq[PathElement], moreChildren: Seq[PathElement], remaining: Seq[Path], responses: Seq[Response]) =
	{
		val targetPath = moreChildren diff lessChildren collectFirst{case x if remaining.contains(domain / x) => domain / x}
		targetPath foreach (processResponse(response, _, remaining, responses))
	}

	private[this] def processResponse(response: Response, path: Path, remaining: Seq[Path], responses: Seq[Response]) =
	{
		resetTimeOut()
		// filterNot removes every equal entry, so duplicate request paths are cleared by a single
		// response.
		val newRemaining = remaining filterNot (_ == path)
		val newResponses = responses :+ response
		if(newRemaining isEmpty)
		{
			origin ! (requestBatch responseMessage newResponses)
			poisoner foreach (_ cancel ())
			context stop self
		}
		else context become waitForResponses(newRemaining, newResponses)
	}

	// Stops this actor if no further response arrives within the response timeout
	private[this] def resetTimeOut()
	{
		// self is captured here because the scheduled block runs outside the actor's message
		// handling.
		val victim = self
		poisoner foreach (_ cancel ())
		import context.dispatcher
		poisoner = Some(context.system.scheduler.scheduleOnce(OperationBatchDispatcher.ResponseTimeout)
		{
			logger error s"TIMEOUT! Expected more responses for $requestBatch"
			victim ! PoisonPill
		})
	}
}
