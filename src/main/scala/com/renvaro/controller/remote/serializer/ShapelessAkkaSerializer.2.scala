package com.renvaro.controller.remote.serializer

import akka.serialization.Serializer
import com.renvaro.controller.utils.akka.{ActorSystemComponent, AkkaLoggingComponent}
import com.renvaro.controller.utils.logging.DefaultLogging

/**
 * Abstract, so subclasses supply any Serializer members the traits leave undefined; for clashing
 * members, later traits win.
 */
abstract class ShapelessAkkaSerializer extends Serializer
      with InformationModelMessageSerializers
      with EventRelatedSerializers
      with ExportRelatedSerializers
      with CloudSerializer
      with HistoryApiSerializers
      with ActorSystemComponent
      with AkkaLoggingComponent
      with DefaultLogging {

}
