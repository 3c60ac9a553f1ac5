/*
 * Requires mixers to supply the Props of the internal synchronization actor.
 */
package com.renvaro.controller.common.synchronization

import akka.actor.Props
import com.renvaro.controller.utils.akka.ActorSystemComponent

trait InternalSynchronizationComponent extends ActorSystemComponent {

  def internalSynchronizationProps: Props

}
