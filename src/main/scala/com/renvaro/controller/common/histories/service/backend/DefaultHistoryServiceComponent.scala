/*
 * Routes history service requests to the persistence and sampling actors supplied by the self-type
 * components, and rejects history queries whose estimated sample count would reach the configured
 * threshold. On Stop the actor switches into a stopping state, waits for both actors to confirm,
 * then replies Stopped to the original requester and terminates itself.
 */
package com.renvaro.controller.common.histories.service.backend

import akka.actor.{Actor, ActorRef, Props, Status}
import akka.util.Timeout
import com.renvaro.controller.common.histories.api.request._
import com.renvaro.controller.common.histories.api.response.{MaxSampleSizeExceeded, Stopped}
import com.renvaro.controller.common.histories.service.{Generations, HistoryServiceSettingsV2, HistoryServiceComponent, HistoryPersistenceComponent, HistorySamplingComponent, StartSampling}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.akka.{AkkaLogging, NameWithSequenceNumberSupport}
import org.joda.time.DateTime

import scala.concurrent.Future

trait DefaultHistoryServiceComponent extends HistoryServiceComponent {
  this: HistoryPersistenceComponent
    with HistorySamplingComponent
    with InformationmodelConfigComponent =>

  protected[this] def historyServiceSettingsV2: HistoryServiceSettingsV2

  object HistoryServiceActor extends NameWithSequenceNumberSupport {
    def props(generations: Generations): Props = Props(new HistoryServiceActor(generations))
  }

  class HistoryServiceActor(generations: Generations) extends Actor with AkkaLogging {

    /**
     * The per-track estimate comes from the generation chosen for the query resolution and is
     * multiplied by the number of paths. For example, 500 samples per track over 4 paths gives
     * 2000, which is rejected if the threshold is 2000 or less, because reaching the threshold
     * already counts as exceeded.
     */
    private[this] def handleHistoryQuery(query: HistoryQuery): Unit = {
      val minGeneration =
        generations.getGenerationForResolution(query.resolution, historyServiceSettingsV2.samplingInterval)
      val estimatedSamplesPerTrack = historyServiceSettingsV2.estimateSamplesInInterval(
        minGeneration,
        query.from,
        query.until,
        DateTime.now)
      val estimatedSamples = estimatedSamplesPerTrack * query.paths.size

      if (estimatedSamples >= informationmodelConfig.settings.sampleCountThreshold) {
        sender ! MaxSampleSizeExceeded
      } else {
        persistenceActor.forward(query)
      }
    }

    // Asks the sampling and persistence actors to stop and pipes a single Stopped back to itself once both did.
    private[this] def stopService(): Unit = {
      import akka.pattern.{ask, pipe}
      import context.dispatcher
      import scala.concurrent.duration._
      // If either stop reply takes longer than this, the combined future fails and reaches this
      // actor as Status.Failure in the stopping state.
      implicit val timeout: Timeout = 30.seconds

      val allStopped = Future.traverse(Seq(samplingActor, persistenceActor)) { actor =>
        (actor ? Stop).mapTo[Stopped.type]
      }
      allStopped.map(stopped => Stopped).pipeTo(self)
      // The sender is captured here because the piped Stopped arrives later with this actor as its
      // sender.
      context.become(stopping(sender()))
    }

    override def receive: Receive = {
      case Stop => stopService()
      case command: Command => persistenceActor.forward(command)
      case query: HistoryQuery => handleHistoryQuery(query)
      case samplesQuery: SamplesQuery => persistenceActor.forward(samplesQuery)
      case countSamples: CountSamples => persistenceActor.forward(countSamples)
      case StartSampling => samplingActor ! StartSampling
    }

    private[this] def stopping(theSenderWaitingForAStopped: ActorRef): Receive = {
      case Stopped =>
        theSenderWaitingForAStopped ! Stopped
        context.stop(self)
      // A failed or timed-out stop still terminates this actor, but the waiting requester gets no
      // reply.
      case Status.Failure(t) =>
        logger.error("Failed to terminate all history service actors.", t)
        context.stop(self)
    }
  }

}
