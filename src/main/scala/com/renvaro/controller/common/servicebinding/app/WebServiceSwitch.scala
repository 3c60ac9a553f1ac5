package com.renvaro.controller.common.servicebinding.app

import com.renvaro.controller.common.informationmodel.logic.NetworkServiceLogicComponent.ServiceEnablerParams

/**
 * Definition of services and UI that can change their behaviour after start.
 */
trait WebServiceSwitch {

  /** Starts the web services and defines their behaviour based on the enabler parameters. */
  def startWebServices(serviceEnablerParams: ServiceEnablerParams): Unit

  /** Stops the web services. */
  def stopWebServices(): Unit

}
