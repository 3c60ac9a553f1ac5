/*
 * Joins RemoteAccessServiceManager to an instrument model through a minimal component stack and
 * registers one service. That service's switch callback starts a web service on a free local port
 * when remote access is enabled and stops it otherwise. The test writes the production-access,
 * extended-logging and enabled settings and waits for the service's enabled flag to follow. It
 * then waits for the port to answer HTTP, disables remote access, and waits for the port to go
 * silent. The model is shut down after each test.
 */
package com.renvaro.controller.common.informationmodel.logic

import java.io.IOException
import java.net.{HttpURLConnection, ServerSocket, URL}
import java.nio.file.Files

import akka.actor.ActorSystem
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.constants.{BaseElements, FunctionSubElements, NetworkElements}
import com.renvaro.controller.common.informationmodel.logic.NetworkServiceLogicComponent.{ServiceDefinition, ServiceEnablerParams, StartRemoteAccessServiceManager}
import com.renvaro.controller.common.informationmodel.structure.{ChildReference, Path}
import com.renvaro.controller.common.informationmodel.symbollists.ProductionAccess
import com.renvaro.controller.common.servicebinding.web.WebServiceWithUserManagement
import com.renvaro.controller.utils.akka.{ActorSystemComponent, ActorSystemNamespacedConfigComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.constants.SecurityProviderConstants
import com.renvaro.controller.utils.net.NetworkAddressChangeListenerComponent
import com.valsavel.bpc.InstrumentModel
import com.valsavel.bpc.constants.BpcValues
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.Promise

/**
 * The remote-access switch as the start joins it: RemoteAccessServiceManager on the instrument's model starts the
 * web service (on a free local port) when remote access is enabled and stops it when it is disabled.
 */
class RemoteAccessSwitchTest {
  private[this] val model = new InstrumentModel("RemoteAccessSwitchTest")
  import model._

  @After def tearDown(): Unit = shutdown()

  /**
   * The network-change listener hooks are empty, so no listener is registered; the config is read
   * from this model's actor system.
   */
  private[this] object app extends NetworkServiceLogicComponent with InformationmodelConfigComponent with NetworkAddressChangeListenerComponent
    with ActorSystemComponent with ActorSystemNamespacedConfigComponent with AkkaLoggingComponent {
    val actorSystem: ActorSystem = system
    object informationmodelConfig extends InformationmodelConfig with ActorSystemNamespacedConfig
    def registerNetworkChangeListener(): Unit = {}
    def unregisterNetworkChangeListener(): Unit = {}
  }

  /**
   * Binding port 0 lets the OS pick a free port, which is read and then released for the web
   * service.
   */
  private[this] def freePort = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  /**
   * Any HTTP status counts as an answer, errors included. A refused or failed connection throws
   * IOException and gives false.
   */
  private[this] def answers(port: Int): Boolean = try {
    new URL(s"http://localhost:$port/v1/items").openConnection().asInstanceOf[HttpURLConnection].getResponseCode > 0
  } catch { case _: IOException => false }

  @Test def webServiceFollowsTheRemoteAccessFlag(): Unit = {
    // the web service as the start switches it: started with the manager's parameters, stopped when remote access is off
    val port = freePort
    var webService: Option[WebServiceWithUserManagement] = None
    // Stops any running binding before deciding, so a repeated enable restarts the service instead
    // of binding the port twice.
    def switch(params: ServiceEnablerParams): Unit = {
      webService.foreach(_.serviceBinding.foreach(_.stop()))
      webService = None
      if (params.remoteAccessIsEnabled) {
        val service = new WebServiceWithUserManagement(system, root, userManagement, BpcValues.symbolListRegistry,
          Files.createTempDirectory("statics").toFile, None, unitPath = Path.empty, devicePath = Path.empty,
          isEngineeringBuild = false, productionAccessEnabled = params.productionAccessState == ProductionAccess.State.Enabled,
          defaultProvider = SecurityProviderConstants.JvmSecurityProvider)
        // The Promise handed to startRestart is not read here.
        service.serviceBinding.foreach(_.startRestart(port, Seq.empty, Promise[Int]())(system.dispatcher))
        webService = Some(service)
      }
    }
    val remoteAccess = BaseElements.NetworkElement / NetworkElements.RemoteAccessElement
    val manager = system.actorOf(app.RemoteAccessServiceManager.props(root, remoteAccess,
      Seq(ServiceDefinition("WebService", port, "/", switch)), None))
    manager ! StartRemoteAccessServiceManager

    // the persisted settings as the immediate persistence restores them
    write(BaseElements.NetworkElement / NetworkElements.ProductionAccessElement / FunctionSubElements.StateElement, ProductionAccess.State.Disabled)(ProductionAccess.State.ValueType)
    // The extended-logging end is set to a time one day in the past.
    write(remoteAccess / NetworkElements.ExtendedLoggingUntilElement, DateTime.now(DateTimeZone.UTC).minusDays(1))
    write(remoteAccess / FunctionSubElements.EnabledElement, true)
    // The manager must mirror remote access onto the service's own enabled flag before the port is
    // checked.
    assertTrue(await(read(remoteAccess / NetworkElements.ServicesElement / ChildReference("WebService") / FunctionSubElements.EnabledElement) == true))
    assertTrue("web service started", await(answers(port)))

    write(remoteAccess / FunctionSubElements.EnabledElement, false)
    // After disabling, switch stops the binding; await polls until a connection to the port fails.
    assertTrue("web service stopped", await(!answers(port)))
  }
}
