/*
 * Loads the default application config and, on Windows, replaces a tick duration below 10ms with
 * 10ms, logging a warning. On other systems the loaded config is returned unchanged.
 */
package com.renvaro.controller.utils.config

import java.util.concurrent.TimeUnit.MILLISECONDS

import com.renvaro.controller.utils.akka.ActorSystemComponent.TickDurationKey
import com.renvaro.controller.utils.logging.Logger
import com.renvaro.controller.utils.os.OperatingSystem
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueFactory

object ConfigTools {
    def loadOperatingSystemSafe(implicit logger:Logger) = {
        val defaultConfig = ConfigFactory.load()
        if (OperatingSystem.isWindows && defaultConfig.getDuration(TickDurationKey, MILLISECONDS) < 10L) {
            logger.warn("Windows requires a tick-duration of >= 10ms. Falling back to 10ms.")
            // withValue returns a new Config; the loaded one keeps its original value.
            defaultConfig.withValue(TickDurationKey, ConfigValueFactory.fromAnyRef("10ms"))
        }
        else defaultConfig
    }
}
