/*
 * Immutable record of a service's name, identifier and port; isVisible defaults to false.
 */
package com.renvaro.controller.servicebinding

case class ServiceDescription(serviceName: String, serviceIdentifier: String, port: Int, isVisible: Boolean = false)
