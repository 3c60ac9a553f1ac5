/*
 * Actor that authenticates credentials through an injected service interface, running the futures
 * on the IO dispatcher. A Credentials message starts an asynchronous call. The outcome is paired
 * with the original sender and piped back to this actor, which then sends it to both its parent
 * and the requester. Non-fatal failures of the call become an AuthenticationFailed result, so the
 * requester still gets a reply.
 */
package com.renvaro.controller.cloud

import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase
import akka.actor.{Actor, ActorRef, Props}
import akka.pattern.pipe
import com.renvaro.controller.common.informationmodel.logic.DispatcherKeys
import com.renvaro.controller.utils.http.HttpClient
import com.renvaro.controller.utils.http.HttpURLConnectionClient
import com.renvaro.controller.utils.akka.AkkaLogging
import scala.util.control.NonFatal
import scala.concurrent.ExecutionContext
import com.renvaro.controller.cloud.api.CloudActorConstants

private[controller] object AuthenticationServiceInterfaceActor extends CloudActorConstants{

  val DefaultName: String = CloudMaster.Children.Auth

  def props(asi: AuthenticationServiceInterfaceBase): Props = Props(new AuthenticationServiceInterfaceActor(asi))
}


final private[controller] class AuthenticationServiceInterfaceActor(authServiceInterface: AuthenticationServiceInterfaceBase)
  extends Actor with AkkaLogging{

  import AuthenticationServiceInterfaceBase._

  private[this] implicit val httpClient: HttpClient = HttpURLConnectionClient

  private[this] implicit val ec: ExecutionContext = context.system.dispatchers.lookup(DispatcherKeys.IODispatcher)

  override def preStart(){
    super.preStart()
    logger.info("Authentication service started @ " + self)
  }

  def receive: Receive = {
    case c: Credentials ⇒
      // Captured here because sender() refers to the message being handled now, not to whichever
      // message is current when the future completes.
      val _sender: ActorRef = sender()
      // the result is piped back to this actor together with the original requester
      pipe {
      authServiceInterface.authenticate(c).map(r => (r, _sender)).recover{
        case NonFatal(ex) =>
          logger.warn(s"Authentication attempt failed with unexpected result", ex)
          (AuthenticationResult.AuthenticationFailed("unknown"), _sender)
      }
      } pipeTo self

    // Second stage of the round trip: the parent is told of the result first, then the original
    // requester.
    case (r: AuthenticationResult, ref: ActorRef) =>
      context.parent ! r
      ref ! r
  }
}
