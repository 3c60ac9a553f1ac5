/*
 * Provider name strings, one for Android and one for the JVM.
 */
package com.renvaro.controller.utils.constants

private[controller] object SecurityProviderConstants {

  val AndroidSecurityProvider: String = "BCv154"

  val JvmSecurityProvider: String = "BC"

}
