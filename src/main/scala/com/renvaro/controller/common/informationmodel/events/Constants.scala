/*
 * Holds two shared integer settings for events, both set to 100.
 */
package com.renvaro.controller.common.informationmodel.events

object Constants {

  val maxReturnedEvents = 100
  val idRange = 100

}
