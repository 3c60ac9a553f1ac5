/*
 * Checks that the certificate deployment service is announced over multicast DNS while the
 * certificate is not valid, and is withdrawn once it is. A probe plays the model: the announcer
 * subscribes to it, and the test reads the subscription path from that Subscribe. The test then
 * answers on that path with a Valid change. It expects the announcer to stop and the service to
 * disappear from a browser bound to a non-loopback address.
 */
package com.valsavel.bpc.app

import java.net.InetAddress
import javax.jmdns.JmDNS

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, Subscribe}
import com.renvaro.controller.common.informationmodel.symbollists.CertificateState
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.net.NetworkUtils
import com.valsavel.bpc.zeroconf.api.common.services
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class CertificateDeploymentAnnouncementTest {

  @Test def certificateDeploymentIsAnnouncedUntilTheCertificateIsValid(): Unit = {
    implicit val system: ActorSystem = ActorSystem("CertificateDeploymentAnnouncementTest")
    val service = services.CertificateDeployment.copy(name = "Certificate Deployment test") // apart from a running program's
    // a browser on the external interface the announcement takes
    val browser = JmDNS.create(InetAddress.getByName(NetworkUtils.ipAddresses.find(ip => !InetAddress.getByName(ip).isLoopbackAddress).get))
    // Each listing waits up to three seconds for the service type and matches on this test's own
    // service name, so a running program's announcement cannot satisfy it.
    def announced: Boolean = browser.list(service.serviceType + "local.", 3000).exists(_.getName == service.name)
    try {
      val model = TestProbe()
      val announcer = system.actorOf(CertificateDeploymentAnnouncementActor.props(model.ref, service))
      val subscription = model.expectMsgPF(20.seconds) { case AddressedV2(path, _, _: Subscribe) => path }
      // This allows up to five listings, about fifteen seconds in all, before the announcement
      // counts as missing.
      assertTrue((1 to 5).exists(_ => announced)) // once its probing is done

      // Watching before the change is sent makes sure the Terminated message cannot slip past the
      // probe.
      model.watch(announcer)
      announcer ! Changed(subscription, None, VariableValue(CertificateState.Valid)(CertificateState.ValueType))
      model.expectTerminated(announcer, 10.seconds)
      assertFalse(announced)
    } finally {
      browser.close()
      TestKit.shutdownActorSystem(system)
    }
  }
}
