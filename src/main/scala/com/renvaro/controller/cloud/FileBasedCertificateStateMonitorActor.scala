/*
 * Tracks whether the device certificate files on disk exist, have changed, and are valid for the
 * current system id, and reports the resulting install status to a receiver. A child polling actor
 * checks on a timer whether the files exist and tells this actor. This actor fingerprints the
 * files to decide when to reload the certificate through the factory, whose future result is piped
 * back as a message. A subscription delivers system id changes, and each change re-verifies any
 * held certificate. Verification results come back as messages, so all state changes happen inside
 * receive. A status is forwarded only when it differs from the last one sent.
 */
package com.renvaro.controller.cloud

import java.io.File

import akka.actor.{Actor, ActorRef, Cancellable, Props}
import akka.pattern.pipe
import com.renvaro.controller.cloud.{CertificateStateMonitorActor ⇒ CSMA}
import com.renvaro.controller.cloud.FileBasedCertificateStateMonitorActor._
import com.renvaro.controller.cloud.certificate.{DeviceCertificate, FileBasedDeviceCertificateFactory}
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.utils.akka.AkkaLogging

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

object FileBasedCertificateStateMonitorActor {
  private case object AllFilesExist
  private case object SomeFilesAbsent
  /**
   * Carries a verification outcome from the future callback back to the actor, so the callback
   * never touches actor state directly.
   */
  private final case class VerifiedStatus(status: CertificateStateMonitorActor.CertInstallStatus)

  private sealed trait MonitoringStrategy extends Actor {
    def files: Set[File]
  }

  /** Saves just enough information to detect if a device certificate file was updated */
  private case class FileStateRecord(lastModified: Long, size: Long)

  /** Monitoring strategy that checks every `interval` whether all certificate files exist
    * and reports the result to its parent. */
  private final case class LongPollingStrategy(files: Set[File], interval: FiniteDuration = 5.seconds) extends MonitoringStrategy {
    /**
     * Kept so postStop can cancel the schedule; otherwise the scheduler would keep sending to a
     * stopped actor.
     */
    private[this] var tick: Option[Cancellable] = None

    override def preStart(): Unit = {
      super.preStart()
      implicit val ec = context.system.dispatcher // scheduler needs an ExecutionContext
      // Zero initial delay makes the first check run right away instead of after one interval.
      tick = Some(context.system.scheduler.schedule(0.seconds, interval, self, CheckFiles))
    }

    override def postStop(): Unit = {
      tick.foreach(_.cancel())
      tick = None
      super.postStop()
    }

    private case object CheckFiles

    override def receive: Receive = { case CheckFiles ⇒
      val allExist = files.forall(_.exists())
      // Sent on every tick even when nothing changed, e.g. every 5 seconds with the default
      // interval, so the parent must deduplicate.
      context.parent ! (if (allExist) AllFilesExist else SomeFilesAbsent)
    }
  }
}

/** Monitors the certificate files on disk, verifies the loaded certificate
  * against the current system id and reports its install status to the receiver.
  */
private[cloud] final class FileBasedCertificateStateMonitorActor(val receiver: ActorRef,
                                                                 certificateFactory: FileBasedDeviceCertificateFactory,
                                                                 informationModelRoot: ActorRef,
                                                                 systemIdPath: Path
) extends CertificateStateMonitorActor with AkkaLogging {
  /**
   * Used by pipeTo and onComplete, so certificate loading and verification callbacks run on the IO
   * dispatcher.
   */
  implicit val ec: ExecutionContext = context.system.dispatchers.lookup(DispatcherKeys.IODispatcher)

  private[this] var lastStatus: Option[CSMA.CertInstallStatus] = None
  private[this] val monitoredFiles = Set(certificateFactory.leafPublicPemFile, certificateFactory.leafPrivateKeyFile)
  /**
   * Starts empty, so the first AllFilesExist always counts as changed.
   */
  private[this] var monitoredFilesStates = Map.empty[File, FileStateRecord]
  /**
   * Blank until the first Changed arrives; a loaded certificate is not verified while it is blank.
   */
  private[this] var currentSystemId: String = ""
  private[this] var currentCertificate: Option[DeviceCertificate] = None

  override def preStart(): Unit = {
    super.preStart()
    context.actorOf(monitoringStrategyProps(), "strategy")
    informationModelRoot ! AddressedV2(systemIdPath, SessionData.defaultSystem, Subscribe())
  }

  override def receive: Receive = {
    case Changed(`systemIdPath`, _, ValueOnly(systemId: String)) ⇒
      this.currentSystemId = systemId
      currentCertificate foreach { verifyCertificate(_, systemId) }

    case AllFilesExist ⇒
      // Only a Valid status counts. After Absent or Invalid, the certificate is reloaded on every
      // poll even if the files are unchanged. The repeated status is then suppressed by
      // sendStatusUpdate.
      val wereInstalledBefore = lastStatus exists (_.isInstanceOf[CSMA.CertInstallStatus.Valid])
      val newFileStates = monitoredFiles.map(f ⇒ f → FileStateRecord(f.lastModified(), f.length())).toMap
      val changed = newFileStates != monitoredFilesStates
      monitoredFilesStates = newFileStates
      if (!wereInstalledBefore) {
        certificateFactory.generate pipeTo self
      } else if (changed) {
        // Reports Absent first, so the receiver drops the old certificate before the reloaded one
        // is verified.
        sendStatusUpdate(CSMA.CertInstallStatus.Absent)
        certificateFactory.generate pipeTo self
      } // do nothing if the files did not change

    case SomeFilesAbsent ⇒
      logger.debug("Certificate not found")
      sendStatusUpdate(CSMA.CertInstallStatus.Absent)

    // Result of generate piped back; it is kept so a later system id change can re-verify it.
    case cert: DeviceCertificate ⇒
      currentCertificate = Some(cert)
      if(currentSystemId.trim.nonEmpty) {
        verifyCertificate(cert, currentSystemId)
      }

    case VerifiedStatus(status) ⇒
      sendStatusUpdate(status)

    // pipeTo turns a failed future into Status.Failure. Non-fatal errors mark the certificate
    // Invalid.
    case akka.actor.Status.Failure(NonFatal(ex)) ⇒
      logger.warn("Cloud certificate is malformed or could not be read", ex)
      sendStatusUpdate(CSMA.CertInstallStatus.Invalid)

    // Fatal errors are only logged and leave the last status unchanged.
    case akka.actor.Status.Failure(fatal) ⇒
      logger.error("Encountered fatal error during device cloud certificate loading", fatal)
  }

  private[this] def verifyCertificate(cert: DeviceCertificate, systemId: String): Unit = {
    // Runs off the actor thread, so results are only sent to self. A fatal failure sends nothing.
    cert.verify(systemId).onComplete {
      case Success(_) ⇒
        logger.debug("Valid cloud certificate")
        self ! VerifiedStatus(CSMA.CertInstallStatus.Valid(cert))
      case Failure(NonFatal(ex)) ⇒
        logger.warn("Invalid cloud certificate", ex)
        self ! VerifiedStatus(CSMA.CertInstallStatus.Invalid)
      case Failure(fatal) ⇒
        logger.error("Encountered fatal exception during cloud certificate validation", fatal)
    }
  }

  private[this] def monitoringStrategyProps(): Props = Props(LongPollingStrategy(monitoredFiles))

  private[this] def sendStatusUpdate(newStatus: CSMA.CertInstallStatus): Unit = {
    // Deduplicates by equality. For example, repeated SomeFilesAbsent ticks send Absent only once.
    if (!lastStatus.contains(newStatus)) {
      receiver ! newStatus
      lastStatus = Some(newStatus)
    }
  }
}
