/*
 * Declares a contract for supplying the application's secret as a string.
 */
package com.renvaro.controller.cloud.api.app

trait ApplicationSecretProvider {
  def applicationSecret:String
}
