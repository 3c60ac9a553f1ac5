/*
 * Builds a binary serializer for browse responses, which writes the path and then an item info
 * tagged with a one-byte type id so reading can pick the domain or variable serializer. The
 * self-type requires mixing in the traits that supply path, domInfoser and anyVarInfo.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages.{ BrowseResponse, DomainInfo, ItemInfo, VariableInfo }
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.utils.serialization.Serializer
import shapeless.{ LabelledGeneric, Lazy }

import BrowseResponseSerializers._

trait BrowseResponseSerializers {
  this: BasicIMSerializers with LabelledGenericSerializers with VariableInfoSerializers =>

  // Each item info is written with a leading type id byte
  private implicit val itemInfoSer: Serializer[ItemInfo] = new Serializer[ItemInfo] {
    override def serializeTo(value: ItemInfo, byteBuffer: ByteBuffer): Unit = value match {
      case di: DomainInfo   ⇒ byteBuffer.put(DomainInfoId); domInfoser.serializeTo(di, byteBuffer)
      // Variable infos of any value type are cast to VariableInfo[Any] so that one serializer
      // writes them all.
      case vi: VariableInfo[_] ⇒ byteBuffer.put(VariableInfoId); anyVarInfo.serializeTo(vi.asInstanceOf[VariableInfo[Any]], byteBuffer)
    }

    override def deserializeFrom(byteBuffer: ByteBuffer): ItemInfo = byteBuffer.get() match {
      case DomainInfoId   ⇒ domInfoser.deserializeFrom(byteBuffer)
      case VariableInfoId ⇒ anyVarInfo.deserializeFrom(byteBuffer)
      // An unknown id, such as 2, throws BadObjectIdException after its byte has already been
      // consumed.
      case x              ⇒ throw new BadObjectIdException(s"Cannot deserialize item info with invalid id: $x")
    }
  }

  import Serializer.Generic

  implicit val browseResponse: Serializer[BrowseResponse] = {
    val generic = LabelledGeneric[BrowseResponse]
    // Field serializers must match BrowseResponse's field order, path then item info, because the
    // cast below is unchecked.
    val inst = Generic.hCons(path, Generic.hCons(itemInfoSer, Generic.hNil))
    Generic.generic(generic, Lazy(inst.asInstanceOf[Serializer[generic.Repr]]))
  }

}

object BrowseResponseSerializers {
  /**
   * Writer and reader must agree on these ids.
   */
  private val DomainInfoId: Byte = 0
  private val VariableInfoId: Byte = 1
}
