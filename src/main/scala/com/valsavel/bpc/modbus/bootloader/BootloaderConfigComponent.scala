/*
 * Declares the bootloader's retry counts and timeouts, each looked up in a namespaced config with
 * a built-in fallback. A component exposes one BootloaderConfig, which must be mixed with
 * NamespacedConfig to supply the lookups.
 */
package com.valsavel.bpc.modbus.bootloader

import com.renvaro.controller.utils.config.NamespacedConfig
import scala.concurrent.duration._

trait BootloaderConfigComponent {

  val bootloaderConfig: BootloaderConfigComponent#BootloaderConfig

  /**
   * The self-type means this trait can only be instantiated together with NamespacedConfig, whose
   * Namespace and getters it uses.
   */
  trait BootloaderConfig {
    this: NamespacedConfig =>

    object bootloader extends Namespace("com.valsavel.bpc.modbus.bootloader") {
      object maxAttempts extends Namespace("maxAttempts") {
        /**
         * The default is handed to getOrElse as the fallback, and getInt reads the value at the
         * path.
         */
        private[this] def getIntWithDefault(path: String, default: Int): Int = getOrElse(path, default)(getInt)

        val connect = getIntWithDefault("connect", 1)
        val enterBootloader = getIntWithDefault("enterBootloader", 3)
        val clearEeprom = getIntWithDefault("clearEeprom", 3)
        val startBootloading = getIntWithDefault("startBootloading", 3)
        val readPSoCId = getIntWithDefault("readPSoCId", 3)

        val sizing = getIntWithDefault("sizing", 1)
        val row = getIntWithDefault("row", 1)
        val sync = getIntWithDefault("sync", 1)
        val verifyRow = getIntWithDefault("verifyRow", 1)
        val app = getIntWithDefault("app", 1)
        val verifyApp = getIntWithDefault("verifyApp", 1)

        val exitBootloaderAndMoveOn = getIntWithDefault("exitBootloaderAndMoveOn", 5)
        val pollDeviceIdRetries = getIntWithDefault("pollDeviceIdRetries", 10)
        val psocScanAttempts = getIntWithDefault("psocScanAttempts", 2)
      }

      /**
       * The fallbacks are 2000 ms to connect and 500 ms between bootloader id poll retries.
       */
      val connectTimeout = getOrElse("connectTimeout", 2000L millis)(getDuration)
      val bootloaderIdPollRetryDelay = getOrElse("bootloaderIdPollRetryDelay", 500L millis)(getDuration)
    }

  }

}
