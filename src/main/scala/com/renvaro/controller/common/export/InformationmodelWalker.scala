package com.renvaro.controller.common.export

import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{ActorRef, Cancellable}
import akka.pattern.{ask, pipe}
import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.IMStructureWalker.fDeepDomainInfo
import com.renvaro.controller.common.informationmodel.structure._
import com.renvaro.controller.utils.concurrent.CancellableFuture.CancelException

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

/**
 * Cancellation only sets a flag, which is checked before the deep walk starts and during it
 * through the callback; the pending Browse ask is not aborted.
 */
class InformationmodelWalker(informationModelRoot: ActorRef, startPath: Path) extends Cancellable {
	private[this] val cancelled = new AtomicBoolean(false)
	override def isCancelled: Boolean = cancelled.get()
	/**
	 * Always reports success, even when the walker is already cancelled.
	 */
	override def cancel(): Boolean = {
		cancelled.set(true)
		true
	}

	/**
	  * Asynchronously creates a dump of the nodes below a given start path.
	  *
	  * @param maxDepth the maximum depth to recurse into the IM; `None` for unlimited
	  * @return a `Future` containing the requested nodes below the start path
	  */
	def dump(maxDepth: Option[Int]) (implicit informationModelAskTimeout: Timeout): Future[ItemNode] = {
		// a new dump clears an earlier cancellation
		cancelled.set(false)

		(informationModelRoot ? AddressedV2(startPath, SessionData.defaultSystem, Browse)).mapTo[Response].flatMap {
			case BrowseResponse(start, info : DomainInfo) =>
				// A cancel that arrives while the Browse ask is pending fails the dump with
				// CancelException instead of starting the walk.
				if (isCancelled) Future failed CancelException
				else fDeepDomainInfo(start, informationModelRoot, maxDepth, _ ⇒ true, () ⇒ isCancelled)
			case PathNotFound(notFound, lastFound, reason) =>
				// Thrown inside flatMap, so it fails the returned Future rather than reaching the
				// caller of dump.
				throw new IllegalArgumentException("Information model meta start path MUST BE present! But " +
					notFound + " is not available, last found: " + lastFound + ".")
			case e =>
				throw new IllegalArgumentException(s"Information model dumps MUST start with a domain! ($e)")
		}
	}

	/**
	  * Asynchronously creates a dump of the nodes below a given start path,
	  * which is then sent to the given actor.
	  *
	  * @param actor the actor to send the dump to
	  * @param maxDepth the maximum depth to recurse into the IM; `None` for unlimited
	  * @return a `Future` containing the requested nodes below the start path
	  */
	def dumpToActor(actor: ActorRef, maxDepth: Option[Int] = None)(implicit informationModelAskTimeout: Timeout): Future[ItemNode] =
		// A failed dump reaches the actor as Status.Failure; the same Future is also returned.
		dump(maxDepth) pipeTo actor

}
object InformationmodelWalker {
	/**
	 * Splits only the direct children; shallow or non-domain nodes give two empty sequences.
	 */
	private[export] def variablesDomains(node: ItemNode): (Seq[VariableNode[_]], Seq[DomainNode]) =
		node match {
			case complete: CompleteDomainNode =>
				val vars = complete.children.collect { case v : VariableNode[_] => v }
				val domains = complete.children.collect { case d : DomainNode => d }
				(vars, domains)
			case shallow: ShallowDomainNode =>
				(Seq.empty, Seq.empty)
			case _ =>
				(Seq.empty, Seq.empty)
		}
}
