package com.renvaro.controller.cloud

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.{AuthenticationResult, Credentials}
import com.renvaro.controller.cloud.services.AuthenticationServiceInterface
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class AuthenticationServiceInterfaceActorTest {

  @Test def validCredentialsGetATokenAndWrongOnesAreRefused(): Unit = {
    // The fixed port differs from the 18444 used by the cloud master test.
    val services = new CloudServicesStandIn(18443)
    implicit val system: ActorSystem = ActorSystem("AuthenticationServiceInterfaceActorTest")
    try {
      val auth = system.actorOf(AuthenticationServiceInterfaceActor.props(
        new AuthenticationServiceInterface(services.baseUri, "bpc-device-secret", "bpc-device")))
      val requester = TestProbe()

      auth.tell(Credentials("service", "service"), requester.ref)
      // The token yields the header as a name and value pair, and only the value's prefix is
      // checked.
      requester.expectMsgType[AuthenticationResult.Authenticated](30.seconds).token.authorizationHeader match {
        case (header, value) => assertEquals("Authorization", header); assertTrue(value.startsWith("Bearer ey"))
      }

      auth.tell(Credentials("service", "wrong"), requester.ref)
      val refused = requester.expectMsgType[AuthenticationResult.AuthenticationFailed](30.seconds)
      // A wrong password must be reported as an invalid grant, not merely as some failure.
      assertTrue(refused.invalidGrant)
    } finally {
      TestKit.shutdownActorSystem(system)
      services.stop()
    }
  }
}
