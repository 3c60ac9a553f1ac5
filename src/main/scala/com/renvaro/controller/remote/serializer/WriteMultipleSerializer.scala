/*
 * Derives the WriteMultiple serializer generically, with the self-type making the implicits of
 * AddressedSerializers and CustomSerializers available to that derivation.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.informationmodel.messages.WriteMultiple
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.serialization.Serializer.Generic.{hCons, hNil}

trait WriteMultipleSerializer {
  this: AddressedSerializers with CustomSerializers ⇒

  val writeMultipleSer: Serializer[WriteMultiple] = Serializer.Generic.generic
}
