/*
 * Answers one history query with each path's history combined with its variable metadata, then
 * stops. On a HistoryQuery it records the sender, forwards the query to the history actor and
 * browses every path on the information-model root. The history result and the browse replies may
 * arrive in any order. The combined info goes back as Right only once the history result has
 * arrived and no path remains. The first error is sent back as Left instead.
 */
package com.renvaro.controller.servicebinding.spray.utils

import akka.actor._
import scala.concurrent.duration._

import com.renvaro.controller.common.informationmodel.messages.{ItemHasNoHistory, PathNotFound, Browse, VariableInfo, BrowseResponse}
import com.renvaro.controller.common.informationmodel.structure
import com.renvaro.controller.common.informationmodel.symbollists.HistoryKind
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata
import com.renvaro.controller.utils.akka.{NameWithSequenceNumberSupport, AkkaLogging}
import com.renvaro.controller.common.histories.api.request.HistoryQuery
import com.renvaro.controller.common.informationmodel.messages.AddressedV2
import com.renvaro.controller.common.histories.api.response.MaxSampleSizeExceeded
import com.renvaro.controller.common.histories.api.response.HistoricalData
import com.renvaro.controller.common.informationmodel.messages.SessionData

/**
 * Collects the history of the queried paths together with their metadata and
 * replies with either the combined history information or an error.
 */
class VariableHistoryInfoActor private(historyActor: ActorRef,
                                       informationModelRoot: ActorRef,
                                       timeout: Duration) extends Actor with AkkaLogging {

	/**
	 * Only the first HistoricalData is kept; the guarded case no longer matches later ones, so
	 * they reach the unexpected-message branch.
	 */
	private[this] var optionalQueryResult: Option[HistoricalData] = None
	private[this] var metadataByPath: Map[structure.CanonicalPath, VariableMetadata[_]] = Map.empty
	private[this] var remainingPaths: Set[structure.CanonicalPath] = Set.empty
	/**
	 * Set when the HistoryQuery arrives; every Right or Left reply goes to this sender.
	 */
	private[this] var replyTo: ActorRef = _

	// If no message arrives within timeout, ReceiveTimeout is delivered and the actor stops
	// without replying.
	context.setReceiveTimeout(timeout)

	private[this] def sendResult(result: HistoricalData): Unit = {
		val info = VariableHistoryInfo.extractHistoryInfo(result.tracks, metadataByPath)
		replyTo ! Right(info)
		// Stopping after the reply means each instance answers at most once.
		context.stop(self)
	}

	private[this] def sendError(error: AnyRef): Unit = {
		replyTo ! Left(error)
		context.stop(self)
	}

	// Replies only once all metadata has arrived and the history query has been answered
	private[this] def respondIfComplete(): Unit = if (remainingPaths.isEmpty) {
		// Does nothing until the history result is stored; the HistoricalData case calls this
		// again.
		optionalQueryResult foreach sendResult
	}

	override def receive: Receive = {
		case hq: HistoryQuery =>
			this.replyTo = sender()
			// Each path stays pending until a browse reply with history metadata removes it.
			this.remainingPaths ++= hq.paths
			historyActor ! hq
			hq.paths foreach { path =>
				// The browse runs under the default system session, not the caller's.
				informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Browse)
			}

		case e@MaxSampleSizeExceeded =>
			sendError(e)

		case result: HistoricalData if optionalQueryResult.isEmpty =>
			this.optionalQueryResult = Some(result)
			respondIfComplete()

		case browseResponse: BrowseResponse =>
			val path = browseResponse.path
			browseResponse.itemInfo match {
				// Only variables whose history kind is HistoryAvailable count; any other item
				// aborts the whole query with ItemHasNoHistory.
				case VariableInfo(metadata, _) if metadata.historyKind.symbol == HistoryKind.HistoryAvailable =>
					val canonicalPath = path.canonicalized
					metadataByPath = metadataByPath.updated(canonicalPath, metadata)
					remainingPaths -= canonicalPath
					respondIfComplete()

				case _ =>
					sendError(ItemHasNoHistory(path))
			}

		case e: PathNotFound =>
			logger.error(e.toString)
			sendError(e)

		case ReceiveTimeout =>
			context.stop(self)
			// No reply is sent on timeout.
			logger.error("The HistoryInfoActor received a timeout and stopped itself.")

		case unexpected => logger.error("Received unexpected message collecting history information: " + unexpected)
	}
}
object VariableHistoryInfoActor extends NameWithSequenceNumberSupport {
	def props(historyActor: ActorRef, root: ActorRef, timeout: Duration): Props = {
		Props(new VariableHistoryInfoActor(historyActor, root, timeout))
	}
}
