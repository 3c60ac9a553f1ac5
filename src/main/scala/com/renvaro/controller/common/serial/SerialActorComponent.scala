/*
 * Requires whatever mixes it in to supply the Props from which the serial Akka actor can be
 * created.
 */
package com.renvaro.controller.common.serial

import akka.actor.Props

trait SerialActorComponent {

  def serialActorProps:Props
}
