/*
 * Builds the concrete export session actor and picks the file writer for each export item. `props`
 * wraps construction in a `Props` factory so the actor system, not the caller, creates the
 * instance. The class hands the session client, information model root and config to
 * `AbstractExportSessionActor` and keeps the rest for the writers. `exportFileWriterForItem`
 * matches an item's runtime type to a writer and passes each writer `self`, the shared temp folder
 * and a sub-logger named after that writer.
 */
package com.renvaro.controller.common.export.service

import java.io.File

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.export._
import com.renvaro.controller.common.export.api._
import com.renvaro.controller.common.export.service.writer._
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.logging.{Logger, SubLogger}

import scala.collection.immutable

object DefaultExportSessionActor {
  def props(initialClient: SessionClient,
            globalTempFolder: File,
            historyServiceActor: ActorRef,
            informationModelConfig: InformationmodelConfigComponent#InformationmodelConfig,
            informationModelRoot: ActorRef,
            exportTargetPath: File,
            items: immutable.Seq[ExportItem],
            logFiles: Seq[File],
            deviceCertificatePublicKeyFile: Option[File] = None,
            deviceCertificateChainOfTrust: Option[File] = None)(implicit logger: Logger): Props =
    // The block is passed by name, so Akka runs the constructor again each time it instantiates
    // the actor, including on restart.
    Props {
      new DefaultExportSessionActor(initialClient, globalTempFolder, historyServiceActor,
        informationModelConfig, informationModelRoot, exportTargetPath, items, logFiles, deviceCertificatePublicKeyFile, deviceCertificateChainOfTrust)
    }
}

class DefaultExportSessionActor(initialClient: SessionClient,
                          globalTempFolder: File,
                          historyServiceActor: ActorRef,
                          informationModelConfig: InformationmodelConfigComponent#InformationmodelConfig,
                          informationModelRoot: ActorRef,
                          val exportTargetPath: File,
                          val items: immutable.Seq[ExportItem],
                          logFiles: Seq[File],
                          deviceCertificatePublicKeyFile: Option[File] = None,
                          deviceCertificateChainOfTrust: Option[File] = None)(implicit logger: Logger) extends AbstractExportSessionActor(initialClient, informationModelRoot, informationModelConfig) {

  /**
   * Cases are tried top to bottom and there is no default, so an item of any other `ExportItem`
   * type throws a `MatchError`.
   */
  protected[this] def exportFileWriterForItem(item: ExportItem): ExportFileWriter =
    item match {
      case item: PlainTextListExportItem => new PlainTextListFileWriter(globalTempFolder, self, item)(SubLogger(logger, "PlainTextListWriter"))
      case item: PlainTextExportItem => new PlainTextFileWriter(globalTempFolder, self, item, Some("txt"))(SubLogger(logger, "PlainTextWriter"))
      // The events writer queries `informationModelRoot` for its data, while the histories writer
      // below asks `historyServiceActor`.
      case item: EventsExportItem => new EventsXlsxFileWriter(self, globalTempFolder, item, informationModelRoot, informationModelConfig)(SubLogger(logger, "EventsWriter"))
      case item: HistoriesExportItem => new HistoriesXlsxFileWriter(self, globalTempFolder, item, historyServiceActor, informationModelConfig)(SubLogger(logger, "HistoriesWriter"))
      // Only the dump writer receives the log files and the optional certificate files.
      case item: DumpExportItem => new DumpFileWriter(globalTempFolder, self, item, informationModelRoot, informationModelConfig, logFiles, deviceCertificatePublicKeyFile, deviceCertificateChainOfTrust)(SubLogger(logger, "DumpWriter"))
    }
}
