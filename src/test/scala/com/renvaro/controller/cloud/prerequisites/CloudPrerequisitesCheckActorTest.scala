/*
 * Runs the prerequisites check actor against a probe that plays the information model. The probe
 * answers a global-endpoint read with localhost and a certificate-state read with NotPresent. The
 * test expects the receiver to get a Failure whose only cause is CertificateError. A server socket
 * is open on port 8883 for the whole check. The socket and the actor system are released in
 * finally, even when the expectation fails.
 */
package com.renvaro.controller.cloud.prerequisites

import java.net.ServerSocket

import akka.actor.{ActorRef, ActorSystem}
import akka.testkit.{TestActor, TestKit, TestProbe}
import com.renvaro.controller.cloud.api.prerequisites.{CloudPrerequisitesCheckResult, FailureCause}
import com.renvaro.controller.common.informationmodel.constants.cloud.CloudElements
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Read, ReadResponse}
import com.renvaro.controller.common.informationmodel.symbollists.CertificateState
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.logging.NopLogger
import com.valsavel.bpc.cloud.BpcCloudConnectivityPrerequisitesChecks
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class CloudPrerequisitesCheckActorTest {

  @Test def aMissingCertificateIsTheOneFailingCause(): Unit = {
    implicit val system: ActorSystem = ActorSystem("CloudPrerequisitesCheckActorTest")
    // the cloud end point: a listener on the MQTT port of this machine
    val endPoint = new ServerSocket(8883)
    try {
      val informationModel = TestProbe()
      informationModel.setAutoPilot(new TestActor.AutoPilot {
        def run(sender: ActorRef, msg: Any): TestActor.AutoPilot = {
          msg match {
            // Only Read requests for these two elements are matched. Any other message falls
            // outside the match and raises a MatchError inside the autopilot.
            case AddressedV2(path, _, Read) if path.last == CloudElements.GlobalEndPointElement =>
              sender ! ReadResponse(path, VariableValue("localhost")(ValueType.StringValueType))
            case AddressedV2(path, _, Read) if path.last == CloudElements.CertificateStateElement =>
              sender ! ReadResponse(path, VariableValue(CertificateState.NotPresent)(CertificateState.ValueType))
          }
          TestActor.KeepRunning
        }
      })
      // The 5-second timeout is handed to the checker. The 15 seconds at the expectation below
      // leaves it room to time out and still report.
      val checker = new BpcCloudConnectivityPrerequisitesChecks(informationModel.ref, 5.seconds, NopLogger)
      val receiver = TestProbe()
      system.actorOf(CloudPrerequisitesCheckActor.props(checker, receiver.ref))
      // expectMsg compares by equality, so a second cause or a different cause fails the test.
      receiver.expectMsg(15.seconds, CloudPrerequisitesCheckResult.Failure(Seq(FailureCause.CertificateError)))
    } finally {
      endPoint.close()
      TestKit.shutdownActorSystem(system)
    }
  }
}
