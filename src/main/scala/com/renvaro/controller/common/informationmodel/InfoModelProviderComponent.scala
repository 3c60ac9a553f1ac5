package com.renvaro.controller.common.informationmodel

import akka.actor.Props

/**
 * Cake pattern component that provides access to the information model.
 *
 * @see implementing instance [[MonolithicInfoModelProviderComponent]]
 */
trait InfoModelProviderComponent {
  /**
   * Props to create the root actor.
   *
   * @note needs to be created by a child provider
   */
  def informationModelProps: Props
}
