/*
 * Declares a dependency on a Typesafe Config supplied by implementing classes.
 */
package com.renvaro.controller.persistence

import com.typesafe.config.Config

trait AkkaConfigProvider {
  def config: Config
}
