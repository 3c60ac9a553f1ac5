/*
 * Creates the actor that starts export sessions, giving each session the settings it needs to
 * build its export. The companion lists log files from two directories and collects the actor's
 * dependencies in Params. For each export, sessionProps combines Params with the requested items
 * and the caller's SessionClient. It also moves the target path under the UI controller mount and
 * adds the current log files, all passed to BpcExportSessionActor.
 */
package com.valsavel.bpc.export

import java.io.File

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.export.api.ExportItem
import com.renvaro.controller.common.export.service.{AbstractExportServiceActor, SessionClient}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.utils.akka.NameWithSequenceNumberSupport
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggerFactory, LoggingComponent}
import com.valsavel.bpc.config.BpcApplicationConfig
import com.valsavel.bpc.processrecords.api.ProcessRecordExport

object BpcExportServiceActor extends NameWithSequenceNumberSupport {

  /**
    * Log locations of the UI controller and the instrument controller
    */
  private val UiControllerMountPathName = "/net/uicontroller"
  /**
   * The UI controller's logs sit under its mount point, and every file in this directory is
   * exported without filtering.
   */
  private val UiControllerLogsDir = UiControllerMountPathName + "/data/misc/logd/"
  private val InstrumentControllerLogsDir = "/var/log"
  private val InstrumentControllerLogsFilePattern = "system_log.txt_"

  private def uiControllerLogFiles: Seq[File] =
    // listFiles returns null when the directory is missing or unreadable, so Option turns that
    // case into an empty list instead of failing.
    Option(new File(UiControllerLogsDir).listFiles()).fold(Seq.empty[File])(_.toSeq)

  private def instrumentControllerLogFiles: Seq[File] =
    // A file is kept when its name contains the pattern anywhere, so "system_log.txt_1" is kept
    // and "system_log.txt" is not.
    Option(new File(InstrumentControllerLogsDir).listFiles())
      .fold(Seq.empty[File])(_.filter(_.getName.contains(InstrumentControllerLogsFilePattern)).toSeq)

  /**
   * As a def, this lists the directories again on each call, so each new session gets the files
   * present when it is created.
   */
  private def bpcLogFiles: Seq[File] = uiControllerLogFiles ++ instrumentControllerLogFiles

  case class Params(informationModelRoot: ActorRef,
                    historyServiceActor: ActorRef,
                    globalTempFolder: File,
                    informationModelConfig: InformationmodelConfigComponent#InformationmodelConfig,
                    applicationConfig: BpcApplicationConfig,
                    processRecordsExport: ProcessRecordExport,
                    deviceCertificatePublicKeyFileOpt:Option[File],
                    deviceCertificateChainOfTrustOpt:Option[File])

    def props(params: Params)(implicit loggerFactory: LoggerFactory): Props = Props(new BpcExportServiceActor(params))
}

import com.valsavel.bpc.export.BpcExportServiceActor._

/**
  * Provides the actor to schedule single export jobs based on a [[com.renvaro.controller.common.informationmodel.InformationModel]] subtree.
  */
final class BpcExportServiceActor(params: Params)(implicit val loggerFactory: LoggerFactory) extends AbstractExportServiceActor
  with InformationModelComponent
  with LoggingComponent
  with DefaultLogging {

  def informationModelRoot: ActorRef = params.informationModelRoot

  /**
   * The target path is resolved under the mount, so "/exports/a" becomes
   * "/net/uicontroller/exports/a".
   */
  protected[this] def sessionProps(exportTargetPath: File,
                                   items: scala.collection.immutable.Seq[ExportItem],
                                   initialClient: SessionClient): Props = BpcExportSessionActor.props(BpcExportSessionActor.Params(initialClient,
    params.globalTempFolder,
    params.historyServiceActor,
    params.informationModelConfig,
    informationModelRoot,
    new File(UiControllerMountPathName, exportTargetPath.getPath),
    items,
    bpcLogFiles,
    params.applicationConfig,
    params.processRecordsExport,
    params.deviceCertificatePublicKeyFileOpt,
    params.deviceCertificateChainOfTrustOpt))
}
