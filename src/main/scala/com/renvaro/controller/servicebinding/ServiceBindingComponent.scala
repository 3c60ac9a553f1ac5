package com.renvaro.controller.servicebinding

import scala.concurrent.{ExecutionContext, Promise}

trait ServiceBindingComponent { self =>
  import ServiceBindingComponent._

  /**
   * None when no binding exists; callers must handle that case.
   */
  def serviceBinding: Option[ServiceBinding]

  trait ServiceBinding {
    protected[this] def serviceDescriptions: Seq[ServiceDescription]
    protected[this] def updateServiceDescriptions(serviceDescriptions: Seq[ServiceDescription])
    /**
     * @param bindingPort port to try to bind on for the service.
     * @param endpointString endpoint to bind to. May be a wildcard INADDR_ANY address, or a specific interface address.
     *                       Defaults to wildcard.
     */
    def startRestart(bindingPort: Int, serviceDescriptions: Seq[ServiceDescription], listenPortPromise: Promise[Int], endpointString: String = AllInterfaces)(implicit ec: ExecutionContext)
    def stop(): Unit
  }
}

object ServiceBindingComponent {
  val LocalHost = "127.0.0.1"
  /**
   * Wildcard address: binds on every local interface, unlike LocalHost, which is loopback only.
   */
  val AllInterfaces = "0.0.0.0"
}
