/*
 * Checks whether the cloud provisioning endpoint can be reached. It reads the endpoint's host name
 * from the information model actor, then opens a plain TCP connection to it on port 8883.
 * readGlobalEndpoint does the read as an ask bounded by informationModelAskTimeout, and
 * isCloudReachable chains the connect onto that future. Any non-fatal failure along the way,
 * whether from the ask, the reply match, name resolution or the socket, is logged and becomes
 * false instead of a failed future.
 */
package com.renvaro.controller.cloud.prerequisites

import java.io.IOException
import java.net.{InetSocketAddress, Socket, UnknownHostException}

import akka.actor.ActorRef
import akka.util.Timeout
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.cloud.api.prerequisites.CloudReachableCheck
import com.renvaro.controller.common.informationmodel.binding.{TypedPath, _}
import com.renvaro.controller.common.informationmodel.constants.BaseElements._
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements._
import com.renvaro.controller.common.informationmodel.constants.NetworkElements.RemoteAccessElement
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements.{CloudElement, GlobalEndPointElement, ProvisioningElement}
import com.renvaro.controller.common.informationmodel.messages.SessionData.defaultSystem
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Read, ReadResponse}
import com.renvaro.controller.common.informationmodel.variables.{ValueOnly, ValueType}
import com.renvaro.controller.utils.io.IOUtils.withCloseable

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

import akka.pattern.ask

trait DefaultCloudReachableCheck extends CloudReachableCheck{
  def informationModelRoot : ActorRef
  def informationModelAskTimeout : Timeout
  def logger : Logger

  val globalEndPointPath : TypedPath[String] = (NetworkElement / RemoteAccessElement / ExtensionsElement / CloudElement / ProvisioningElement / GlobalEndPointElement).typed[String]

  override def isCloudReachable()(implicit ec: ExecutionContext): Future[Boolean] = {
    readGlobalEndpoint.map { globalEndPoint =>
      withCloseable(new Socket()) { socket =>
        // withCloseable closes the socket once connect returns. A refused connection, or one that
        // takes longer than 10 seconds (converted to milliseconds as an Int), throws and skips the
        // true below.
        socket.connect(new InetSocketAddress(globalEndPoint, 8883), 10.seconds.toMillis.toInt)
      }
      true
    }.recover {
      // UnknownHostException is a subclass of IOException, so this case must stay above the
      // IOException case or unresolvable hosts would get the generic IO message.
      case _: UnknownHostException =>
        logger.error("Cloud end point host could not be resolved.")
        false
      case io: IOException =>
        logger.error(s"Cloud reachable check failed because of network IO error: ${io.getMessage}")
        false
      case NonFatal(ex) =>
        logger.error("Failed to determine if cloud is reachable, defaulting to unreachable", ex)
        false // don't propagate exception, just assume its unreachable
    }
  }

  private[this] def readGlobalEndpoint(implicit ec: ExecutionContext) : Future[String] = {
    implicit val timeout = this.informationModelAskTimeout
    val message = AddressedV2(globalEndPointPath.path, defaultSystem, Read)
    val answerF = informationModelRoot ? message
    // Only a ReadResponse carrying a string value matches. Any other reply fails the future with a
    // MatchError, which the NonFatal case in isCloudReachable turns into false.
    answerF.map {
      case ReadResponse(_, ValueOnly(ValueType.StringValueType(str))) => str
    }
  }

}
