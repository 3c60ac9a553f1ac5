/*
 * Stand-in for the remote user interface's cloud sign-in (the remote UI is not here): sends the user's cloud
 * credentials over Akka remoting to the program's cloud authentication actor (BpcValues.CloudAuthenticationActorPath),
 * as the remote UI does, and prints the answer. The program hands the token it gets on to the device association.
 * Built with the tests (target/test-classes); run it with the program's classpath:
 *   java -cp "target/classes:target/test-classes:$(cat target/cp.txt)" com.valsavel.stubs.remote.CloudSignIn USER PASSWORD [HOST:PORT]
 *   (default 127.0.0.1:29022, the program's com.valsavel.bpc.remote.hostname and port in a bin/run start)
 */
package com.valsavel.stubs.remote

import akka.actor.ActorSystem
import akka.pattern.ask
import akka.util.Timeout
import com.renvaro.controller.cloud.api.services.AuthenticationServiceInterfaceBase.Credentials
import com.typesafe.config.ConfigFactory
import com.valsavel.bpc.constants.BpcValues

import scala.concurrent.Await
import scala.concurrent.duration._

object CloudSignIn {
  def main(args: Array[String]): Unit = {
    val Array(user, password) = args.take(2)
    val address = args.lift(2).getOrElse("127.0.0.1:29022")
    // the program's remoting and serializer settings, on a port of its own
    val system = ActorSystem("CloudSignIn", ConfigFactory.load(ConfigFactory.parseString("com.valsavel.bpc.remote.port = 0"))
      .getConfig("actor-systems.BpcICSystem"))
    implicit val timeout: Timeout = Timeout(30.seconds)
    try println(Await.result(system.actorSelection(s"akka.tcp://BpcICSystem@$address${BpcValues.CloudAuthenticationActorPath}") ? Credentials(user, password), timeout.duration))
    finally system.terminate()
  }
}
