package com.renvaro.controller.remote.serializer

import akka.serialization.Serializer
import com.renvaro.controller.utils.akka.{AkkaLoggingComponent, ActorSystemComponent}
import com.renvaro.controller.utils.logging.DefaultLogging

/**
 * Akka serializer assembled from the mixed-in serializer traits.
 */
abstract class ShapelessAkkaSerializer extends Serializer with InformationModelMessageSerializers
with EventRelatedSerializers
with ExportRelatedSerializers with CloudSerializer with HistoryApiSerializers
with ActorSystemComponent with AkkaLoggingComponent with DefaultLogging
