/*
 * Describes whether a certificate is installed and builds the actor that monitors it. propsV2
 * picks the monitor from the concrete certificate factory type. A
 * FileBasedDeviceCertificateFactory gets a FileBasedCertificateStateMonitorActor, and any other
 * factory gets Props.empty. The monitor reports to the given receiver and reads the system id from
 * informationModelRoot at systemIdPath.
 */
package com.renvaro.controller.cloud

import akka.actor.{Actor, ActorRef, Props}
import com.renvaro.controller.cloud.api.certificate.{Certificate, CertificateFactory}
import com.renvaro.controller.cloud.certificate.FileBasedDeviceCertificateFactory
import com.renvaro.controller.common.informationmodel.constants.BaseElements
import com.renvaro.controller.common.informationmodel.structure.Path

object CertificateStateMonitorActor {
  sealed abstract class CertInstallStatus()
  object CertInstallStatus {
    /**
     * Only this case carries the certificate itself. Invalid and Absent carry no data.
     */
    final case class Valid(certificate: Certificate) extends CertInstallStatus
    case object Invalid extends CertInstallStatus
    case object Absent extends CertInstallStatus
  }

  def propsV2(receiver: ActorRef,
            certificateFactory: CertificateFactory[_],
            informationModelRoot: ActorRef,
            systemIdPath: Path = BaseElements.IdElement.toPath): Props = {
    certificateFactory match {
      case fbdCF: FileBasedDeviceCertificateFactory =>
        Props(new FileBasedCertificateStateMonitorActor(
          receiver,
          fbdCF,
          informationModelRoot,
          systemIdPath))
      // Props.empty spawns an actor that does nothing, so callers get no status updates from it.
      case _ => Props.empty
      // TODO: handle other Certificate Factory based on Azure configuration for CertificateType
    }
  }
}
/**
 * Visible only inside the cloud package. Each monitor must expose the receiver actor that it
 * reports to.
 */
private[cloud] trait CertificateStateMonitorActor
    extends Actor {
  def receiver: ActorRef
}
