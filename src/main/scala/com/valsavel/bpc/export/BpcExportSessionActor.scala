/*
 * Runs an export session that picks a file writer for each export item by its runtime type and
 * otherwise behaves as DefaultExportSessionActor. The actor's Params object feeds both the
 * base-class constructor and the writers built here. Each writer gets its own logger, named from
 * the actor's logger name plus a per-kind suffix.
 */
package com.valsavel.bpc.export

import java.io.File

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.export.api.ExportItem
import com.renvaro.controller.common.export.service.{DefaultExportSessionActor, ExportFileWriter, SessionClient}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.logging.{Logger, LoggerFactory}
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.processrecords.api.ProcessRecordExport

/**
 * Forwards Params fields to the base actor, with bpcLogFiles passed as its logFiles. The base
 * logger comes from the implicit factory under a fixed name.
 */
final class BpcExportSessionActor(params: BpcExportSessionActor.Params)(implicit loggerFactory: LoggerFactory) extends DefaultExportSessionActor(
  initialClient                  = params.initialClient,
  globalTempFolder               = params.globalTempFolder,
  historyServiceActor            = params.historyServiceActor,
  informationModelConfig         = params.informationModelConfig,
  informationModelRoot           = params.informationModelRoot,
  exportTargetPath               = params.exportTargetPath,
  items                          = params.items,
  logFiles                       = params.bpcLogFiles,
  deviceCertificatePublicKeyFile = params.deviceCertificatePublicKeyFileOpt,
  deviceCertificateChainOfTrust  = params.deviceCertificateChainOfTrustOpt
)(loggerFactory("BpcExportSessionActor")) {

  /**
   * Matches on the item's runtime class. Process-record, dump and histories items get writers
   * built here. Any other item falls back to the base implementation.
   */
  override protected[this] def exportFileWriterForItem(item: ExportItem): ExportFileWriter =
    item match {
      case item: ProcessRecordExportItem => processRecordWriter(item)
      case item: com.renvaro.controller.common.export.DumpExportItem => dumpWriter(item)
      case item: com.renvaro.controller.common.export.HistoriesExportItem => historiesWriter(item)
      case _ => super.exportFileWriterForItem(item)
    }

  /**
   * Builds the writer from the shared temp folder, this actor's own reference, the item and the
   * process-record export from Params.
   */
  private[this] def processRecordWriter(item: ProcessRecordExportItem) = writer("ProcessRecord", { logger =>
    new ProcessRecordFileWriter(params.globalTempFolder, self, item, params.processRecordsExport)(logger)
  })

  /**
   * Builds the dump writer from the same information-model root, config, log files and optional
   * certificate files that are handed to the base constructor.
   */
  private[this] def dumpWriter(item: com.renvaro.controller.common.export.DumpExportItem) = writer("SystemDump", { logger =>
    new com.renvaro.controller.common.export.service.writer.DumpFileWriter(
      params.globalTempFolder,
      self,
      item,
      params.informationModelRoot,
      params.informationModelConfig,
      params.bpcLogFiles,
      params.deviceCertificatePublicKeyFileOpt,
      params.deviceCertificateChainOfTrustOpt
    )(logger)
  })

  /**
   * Builds the histories CSV writer, which is given the history service actor and
   * information-model config from Params.
   */
  private[this] def historiesWriter(item: com.renvaro.controller.common.export.HistoriesExportItem) = writer("Histories", { logger =>
    new BpcHistoriesCsvFileWriter(params.globalTempFolder, self, item, params.historyServiceActor, params.informationModelConfig)(logger)
  })

  // Builds a writer with its own sub-logger named after this actor's logger
  private[this] def writer[Writer](loggerName: String, factory: Logger => Writer): Writer = {
    // Each call creates a new sub-logger, so every item gets a fresh one. If logger.name is "A", a
    // histories writer logs as "A_Histories".
    val subLogger = loggerFactory(s"${logger.name}_$loggerName")
    factory(subLogger)
  }
}

object BpcExportSessionActor {

  /**
   * The constructor call is passed by name, so Props builds the actor later. The implicit logger
   * factory is captured with it.
   */
  def props(params: Params)(implicit loggerFactory: LoggerFactory): Props = Props(new BpcExportSessionActor(params))

  case class Params(
    initialClient:                     SessionClient,
    globalTempFolder:                  File,
    historyServiceActor:               ActorRef,
    informationModelConfig:            InformationmodelConfigComponent#InformationmodelConfig,
    informationModelRoot:              ActorRef,
    exportTargetPath:                  File,
    items:                             scala.collection.immutable.Seq[ExportItem],
    bpcLogFiles:                       Seq[File],
    applicationConfig:                 BpcApplicationConfig,
    processRecordsExport:              ProcessRecordExport,
    deviceCertificatePublicKeyFileOpt: Option[File],
    deviceCertificateChainOfTrustOpt:  Option[File]
  )

}
