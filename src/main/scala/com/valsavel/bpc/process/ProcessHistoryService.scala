/*
 * Runs the file-backed history recording for one process and keeps the global history actor aware
 * of it. At construction it builds an anonymous subclass of the history service whose sampling
 * hooks register and unregister the inner history actor with the global actor. The public methods
 * log the process and delegate to that inner service, so start, stop and shutdown all flow through
 * it.
 */
package com.valsavel.bpc.process

import java.io.File

import akka.actor.{ActorRef, ActorSystem}
import akka.pattern.ask
import com.renvaro.controller.common.histories.api.response.Stopped
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.utils.logging.{DefaultLoggingCompanion, LoggerFactory}
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.constants.BpcValues
import com.valsavel.bpc.history.{BpcICHistoryServiceWithFile, GlobalHistoryService}
import com.valsavel.bpc.process.ProcessHistoryService.databaseFileName
import com.valsavel.bpc.process.api.{ProcessHistoryServiceAPI, ProcessId}
import com.valsavel.bpc.realm.BpcUnitRealm

import scala.concurrent.Future
import com.renvaro.controller.utils.concurrent.FutureOps

object ProcessHistoryService {
  val databaseFileName = "history.persistence.db"
}

class ProcessHistoryService(actorSystem: ActorSystem,
                            informationModelRoot: ActorRef,
                            globalHistoryActor: ActorRef,
                            bpcUnitRealm: BpcUnitRealm,
                            processId: ProcessId,
                            applicationConfig: BpcApplicationConfig,
                            includes: Set[CanonicalPath])
                           (implicit val loggerFactory: LoggerFactory)
  extends ProcessHistoryServiceAPI with DefaultLoggingCompanion {

  /**
   * Per-process database location, for example processRecordsPath "/data/records" and process
   * string "p1" give "/data/records/p1/history.persistence.db"; the folder uses asString, while
   * the service name below uses uuid.
   */
  private[this] val dbFile = new File(s"${applicationConfig.storage.processRecordsPath}/${processId.asString}/$databaseFileName")

  /**
   * Created eagerly when this class is constructed, so the inner service and its actor exist
   * before any start or stop call.
   */
  private[this] val historyService: BpcICHistoryServiceWithFile = {
    new BpcICHistoryServiceWithFile(actorSystem,
      informationModelRoot,
      loggerFactory,
      BpcValues.valueTypeRegistry,
      BpcValues.symbolListRegistry,
      s"BPC-Process-History-${processId.uuid}",
      includes,
      Set.empty,
      dbFile) {

      import actorSystem.dispatcher

      override def onStartSampling(sampledPaths: Set[CanonicalPath]): Unit = {
        super.onStartSampling(sampledPaths)

        // A one-way tell sent after the parent's start logic, telling the global service which
        // paths this actor now samples.
        globalHistoryActor ! GlobalHistoryService.Message.RegisterSubHistoryService(historyServiceActor, sampledPaths)
      }

      override def onStopSampling(): Future[Unit] = {
        logger.info(s"Unregistering history actor from global history service: $historyServiceActor")

        // unregister regardless of whether stopping the sampling succeeded
        super.onStopSampling().either
          .flatMap(_ => globalHistoryActor.?(GlobalHistoryService.Message.UnregisterSubHistoryService(historyServiceActor))(informationmodelConfig.timeout.historyServiceAsk))
          .map(_ => ())
      }
    }
  }

  override def historyServiceActor: ActorRef = historyService.historyServiceActor

  override def startSampling(): Unit = {
    logger.info(s"Start sampling of history service with ${processId}")
    historyService.startSampling()
  }

  override def stopSampling(): Future[ProcessHistoryServiceAPI.StopSamplingResponse] = {
    logger.info(s"Stop sampling of history service with ${processId}")

    historyService.stopSampling()
  }

  override def stopFuture: Future[Stopped.type] = {
    logger.info(s"Stopping history service with ${processId} ...")

    historyService.shutdownFuture
  }
}
