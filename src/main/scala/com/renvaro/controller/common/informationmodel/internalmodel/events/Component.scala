/*
 * Describes a component by its type identifier and an optional prefix.
 */
package com.renvaro.controller.common.informationmodel.internalmodel.events

case class Component(componentTypeId: String, prefix: Option[String])
