package com.renvaro.controller.cloud

/**
  * User API for `messaging` library.
  */
package object api {

  /**
   * Plain aliases, so any String or Int is accepted unchecked.
   */
  type Host = String
  type Port = Int

}
