package com.renvaro.controller.utils.broadcast

import com.renvaro.controller.utils.types.ProperSerializable

/**
  * Message Trait for AI related broadcasted messages.
  **/
trait AiBroadcast extends ProperSerializable
