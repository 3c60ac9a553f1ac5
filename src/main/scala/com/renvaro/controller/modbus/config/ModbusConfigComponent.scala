/*
 * Supplies Modbus serial RTU settings from a namespaced configuration, each falling back to a
 * default when its key is absent; the self-type demands NamespacedConfig, which provides
 * Namespace, getOrElse and the getters.
 */
package com.renvaro.controller.modbus.config

import com.renvaro.controller.utils.config.NamespacedConfig

import scala.concurrent.duration._

trait ModbusConfigComponent {
  val modbusConfig: ModbusConfigComponent#ModbusConfig

  trait ModbusConfig {
    this: NamespacedConfig =>

    /**
     * Scala objects initialize on first access, so these values are read only when the namespace
     * is first touched.
     */
    object modbus extends Namespace("com.renvaro.controller.modbus") {
      object serialRtu extends Namespace("serial.rtu"){
        object watchdog extends Namespace("watchdog"){
          val delay: FiniteDuration = getOrElse("delay", 5000 millis)(getDuration)
          val timeout: FiniteDuration = getOrElse("timeout", 1000 millis)(getDuration)
        }
        val flushingTime: FiniteDuration = getOrElse("flushingTime", 100 millis)(getDuration)
        /**
         * Read as a plain Int rather than FiniteDuration, so the millisecond unit lives only in
         * the trailing comment.
         */
        val readTimeout: Int = getOrElse("readTimeout", 50)(getInt) //ms
        val bufferSize: Int = getOrElse("bufferSize", 256)(getInt)
      }
    }

  }

}
