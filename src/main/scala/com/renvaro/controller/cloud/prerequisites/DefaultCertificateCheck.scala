/*
 * Decides whether a valid certificate is installed by reading the certificate state from the
 * information model actor at one fixed cloud path. The mixing class supplies the actor, the ask
 * timeout and the logger. isValidCertificateInstalled sends a Read with the default system session
 * and maps the typed reply to a Boolean.
 */
package com.renvaro.controller.cloud.prerequisites

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.cloud.api.prerequisites.CertificateCheck
import com.renvaro.controller.common.informationmodel.binding.PathWithTyped
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Read, ReadResponse, SessionData}
import com.renvaro.controller.common.informationmodel.structure.PathElement
import com.renvaro.controller.common.informationmodel.symbollists.CertificateState
import com.renvaro.controller.common.informationmodel.symbollists.Quality.QualityClassification
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.utils.logging.Logger

import scala.concurrent.{ExecutionContext, Future}

trait DefaultCertificateCheck extends CertificateCheck {

  def informationModelRoot: ActorRef

  def informationModelAskTimeout: Timeout

  def logger: Logger

  /**
   * The path runs from the network element through remote access, extensions and cloud down to the
   * certificate state, and is typed so that replies decode as CertificateState symbols.
   */
  val certificateStatePath = PathWithTyped(
    PathElement.elementToPath(BaseElements.NetworkElement) /
      NetworkElements.RemoteAccessElement /
      FunctionSubElements.ExtensionsElement /
      CloudElements.CloudElement /
      CloudElements.CertificateStateElement).typed[CertificateState.Symbol](CertificateState.ValueType)

  override def isValidCertificateInstalled()(implicit ec: ExecutionContext): Future[Boolean] = {
    // The ask needs an implicit Timeout; if no reply arrives within it, the returned Future fails
    // with an AskTimeoutException rather than yielding false.
    implicit val timeout: Timeout = informationModelAskTimeout
    (informationModelRoot ? AddressedV2(certificateStatePath.path, SessionData.defaultSystem, Read))
      .map {
        // The result is true only for Valid with good quality; Valid with non-good quality falls
        // to the next case and gives false.
        case ReadResponse(_, vv@ValueOnly(CertificateState.ValueType(CertificateState.Valid)))
          if QualityClassification(vv.quality).isGood => true
        // Any reply not matching either case raises a MatchError inside map, failing the Future.
        case ReadResponse(_, ValueOnly(CertificateState.ValueType(_))) => false
      }
  }

}
