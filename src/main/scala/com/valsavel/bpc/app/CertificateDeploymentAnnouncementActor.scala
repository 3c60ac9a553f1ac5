/*
 * Announces a zeroconf service over mDNS until the information model reports a Valid certificate
 * state. The actor finds a usable local address, registers the service on it, subscribes to the
 * certificate state path and then waits. If no usable address is found or the lookup fails, it
 * tries again after a delay. When the state becomes Valid, or the path turns out not to exist, the
 * actor unregisters the service, shuts the agent down and stops itself; postStop repeats that
 * cleanup if an agent is still held.
 */
package com.valsavel.bpc.app

import java.net.InetAddress

import akka.actor.{Actor, ActorRef, Props, Status}
import akka.pattern.pipe
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.{Path, PathElement}
import com.renvaro.controller.common.informationmodel.symbollists.CertificateState
import com.renvaro.controller.common.informationmodel.variables.ValueOnly
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.utils.akka.AkkaLogging
import com.renvaro.controller.utils.net.NetworkUtils
import com.valsavel.bpc.app.CertificateDeploymentAnnouncementActor._
import com.valsavel.bpc.zeroconf.api.ServiceInfo
import com.valsavel.bpc.zeroconf.impl.jmdns.JmDNSZeroconfAgent

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.language.postfixOps

final class CertificateDeploymentAnnouncementActor private(informationModelRoot: ActorRef, serviceInfo: ServiceInfo) extends Actor with AkkaLogging {
  import context.become

  /**
   * Set only while a service is registered, so postStop can clean up an agent still running; the
   * handlers reset it to None after their own shutdown so postStop does not shut it down twice.
   */
  private var jmDnsAgentOpt: Option[JmDNSZeroconfAgent] = None

  override def postStop(): Unit = {
    jmDnsAgentOpt.foreach { jmDnsAgent =>
      jmDnsAgent.unregister(serviceInfo)
      jmDnsAgent.shutdown()
    }
    jmDnsAgentOpt = None
    super.postStop()
  }

  override def preStart(): Unit = {
    super.preStart()
    scheduleIpLookup()
    become(waitingForExternalInterface)
  }

  /**
   * Never handles a message, because preStart switches to waitingForExternalInterface before the
   * first message is processed.
   */
  override def receive: Receive = PartialFunction.empty

  private def waitingForExternalInterface: Receive = {
    case ExternalInterface(Some(ip)) =>
      announce(ip)

    case ExternalInterface(None) =>
      logger.warn("No external network interface address available. Rescheduling lookup...")
      scheduleIpLookup()

    // Arrives through pipeTo when the lookup Future fails, for example when getByName throws
    // inside isExternalIp.
    case Status.Failure(ex) =>
      logger.error("Failed to retrieve network interface addresses. Rescheduling lookup...", ex)
      scheduleIpLookup()
  }

  // Keeps the service announced until the certificate state becomes valid
  private def observing(jmDnsAgent: JmDNSZeroconfAgent): Receive = {
    // Only the subscription is renewed; the service stays registered meanwhile.
    case SubscriptionTerminated(CertificateStatePath) =>
      logger.warn(s"Subscription to $CertificateStatePath has been terminated. Attempt subscribe.")
      subscribe()

    // The guard restricts this case to the certificate path; PathNotFound for any other path is
    // left unhandled.
    case pathNotFound: PathNotFound if pathNotFound.path == CertificateStatePath =>
      logger.error(s"Certificate state path not available: $pathNotFound.")
      jmDnsAgent.unregister(serviceInfo)
      jmDnsAgent.shutdown()
      jmDnsAgentOpt = None
      context.stop(self)

    // Only a Valid value ends the announcement; other certificate states leave the service
    // registered.
    case Changed(CertificateStatePath, _, ValueOnly(CertificateState.Valid)) =>
      jmDnsAgent.unregister(serviceInfo)
      jmDnsAgent.shutdown()
      jmDnsAgentOpt = None
      context.stop(self)
  }

  private def scheduleIpLookup(): Unit = {
    // The address enumeration and getByName calls can block, so they run on the IO dispatcher
    // rather than the actor's own.
    implicit val executionContext: ExecutionContext = context.system.dispatchers.lookup(DispatcherKeys.IODispatcher)
    context.system.scheduler.scheduleOnce(LookupDelay) {
      // The result returns as a message through pipeTo, so the actor's state is only touched on
      // its own thread.
      Future {
        ExternalInterface(NetworkUtils.ipAddresses find isExternalIp)
      } pipeTo self
    }
  }

  private def announce(ip: String): Unit = {
    val jmDnsAgent = new JmDNSZeroconfAgent(InetAddress.getByName(ip))
    jmDnsAgentOpt = Some(jmDnsAgent)
    jmDnsAgent.register(serviceInfo)
    // Registration comes first, then the subscription, and become ensures the replies are handled
    // by observing.
    subscribe()
    become(observing(jmDnsAgent))
  }

  private def subscribe(): Unit = {
    informationModelRoot ! AddressedV2(CertificateStatePath, SessionData.defaultSystem, Subscribe(SubscriptionProperties.defaultForAnyVariableValue(includeOwnChanges = false)))
  }
}

object CertificateDeploymentAnnouncementActor {

  def props(informationModelRoot: ActorRef, serviceInfo: ServiceInfo) = Props(new CertificateDeploymentAnnouncementActor(informationModelRoot, serviceInfo))

  /**
   * Applied before every lookup, the first included.
   */
  private val LookupDelay = 5.0 seconds

  private val CertificateStatePath: Path = PathElement.elementToPath(
    BaseElements.NetworkElement) /
    NetworkElements.RemoteAccessElement /
    FunctionSubElements.ExtensionsElement /
    CloudElements.CloudElement /
    CloudElements.CertificateStateElement

  /**
   * Rejects the address that equals AkkaRemote.Interface and any loopback address such as
   * 127.0.0.1.
   */
  private def isExternalIp(ip: String): Boolean = ip != AkkaRemote.Interface && !InetAddress.getByName(ip).isLoopbackAddress

  private case class ExternalInterface(iOpt: Option[String])

}
