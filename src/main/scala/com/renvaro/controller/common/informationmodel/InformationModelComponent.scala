package com.renvaro.controller.common.informationmodel

import akka.actor.ActorRef

/**
 * Cake pattern component that provides access to the information model to users.
 */
trait InformationModelComponent {

  /**
   * Reference to the root actor of the information model.
   */
  def informationModelRoot: ActorRef
}
