/*
 * Derives the PathNotFound serializer generically, relying on implicits from the
 * BasicIMSerializers and OperationSerializers self-types.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.serialization.Serializer._
import shapeless._

trait PathNotFoundSerializer {
  self: BasicIMSerializers with OperationSerializers =>

  implicit val pathNotFound: Serializer[PathNotFound] = Serializer.Generic.generic
}
