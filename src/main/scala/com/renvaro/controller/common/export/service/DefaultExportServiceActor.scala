/*
 * Supplies the concrete session factory for the export service. sessionProps hands the
 * constructor's actors, temp folder, information-model config, log files and optional certificate
 * files to DefaultExportSessionActor.props, together with a sub-logger. The companion's props
 * wraps construction in Props so that Akka creates the actor.
 */
package com.renvaro.controller.common.export.service

import java.io.File
import akka.actor._
import com.renvaro.controller.common.export.api._
import com.renvaro.controller.utils.akka.NameWithSequenceNumberSupport
import scala.collection.immutable
import com.renvaro.controller.common.informationmodel.{InformationModelComponent}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.utils.logging.{SubLogger, Logging, Logger}

/**
 * The implicit logger satisfies the Logging self-type of the base class.
 */
final class DefaultExportServiceActor(val informationModelRoot: ActorRef,
                                 private[this] val historyServiceActor: ActorRef,
                                 private[this] val globalTempFolder: File,
                                 private[this] val informationModelConfig: InformationmodelConfigComponent#InformationmodelConfig,
                                 private[this] val logFiles: Seq[File],
                                 private[this] val deviceCertificatePublicKeyFile: Option[File] = None,
                                 private[this] val deviceCertificateChainOfTrust: Option[File] = None)
                                (implicit val logger: Logger)
    extends AbstractExportServiceActor
    with InformationModelComponent
    with Logging {

  /**
   * The session is given its initial client directly. Its logger is a sub-logger tagged
   * "SessionActor", so session output can be told apart from the service's own log lines.
   */
  protected[this] def sessionProps(exportTargetPath: File, items: immutable.Seq[ExportItem], initialClient: SessionClient): Props = {
    DefaultExportSessionActor.props(initialClient,
      globalTempFolder,
      historyServiceActor,
      informationModelConfig,
      informationModelRoot,
      exportTargetPath,
      items,
      logFiles,
      deviceCertificatePublicKeyFile,
      deviceCertificateChainOfTrust)(SubLogger(logger, "SessionActor"))
  }
}

object DefaultExportServiceActor extends NameWithSequenceNumberSupport {
  /**
   * When the certificate files are omitted they default to None, and that None is passed through
   * unchanged to every session.
   */
  def props(informationModelRoot: ActorRef, historyServiceActor: ActorRef, globalTempFolder: File, informationModelConfig: InformationmodelConfigComponent#InformationmodelConfig, logFiles: Seq[File], deviceCertificatePublicKeyFile: Option[File] = None, deviceCertificateChainOfTrust: Option[File] = None)(implicit logger: Logger): Props = {
    // The by-name constructor call runs only when Akka instantiates the actor, not when props is
    // called.
    Props(new DefaultExportServiceActor(informationModelRoot, historyServiceActor, globalTempFolder, informationModelConfig, logFiles, deviceCertificatePublicKeyFile, deviceCertificateChainOfTrust))
  }
}
