/*
 * Writes value types, symbols and pattern types as int positions in ordered collections rather
 * than by content. Writer and reader must therefore share the same ordering for a position to map
 * back to the same object. A symbol takes two ints, and value types and pattern types take one
 * each.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.patterns.{PatternType, PatternTypeRegistry}
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.serialization.Serializer

import com.renvaro.controller.utils.serialization.Serializer._
import com.renvaro.controller.utils.serialization.Serializer.Generic._

trait CustomSerializers extends BasicIMSerializers{
    self: ShapelessAkkaSerializer =>

    //custom serializers
    implicit def valueType[T] = new Serializer[ValueType[T]] {
        def serializeTo(value:ValueType[T],byteBuffer: ByteBuffer): Unit = {
            // Only the position in sortedValueTypes is written, as a 4-byte int; reading casts the
            // entry found there back to ValueType[T] without checking T.
            val index = sortedValueTypes.indexOf(value)
            byteBuffer.putInt(index)
        }
        def deserializeFrom(byteBuffer: ByteBuffer):ValueType[T] = {
            val index = byteBuffer.getInt
            sortedValueTypes(index).asInstanceOf[ValueType[T]]
        }
    }
    // Any value type; valueType writes only the position, which does not depend on T.
    implicit val anyVT: Serializer[ValueType[_]] = valueType[Any].asInstanceOf[Serializer[ValueType[_]]]

    implicit val symbol:Serializer[Symbol] = new Serializer[Symbol] {
        def serializeTo(value:Symbol,byteBuffer: ByteBuffer): Unit = {
            // For example, a symbol with value 5 whose list is third in sortedSymbolLists is
            // written as ints 2 then 5, and read back as sortedSymbolLists(2)(5).
            val listIndex = sortedSymbolLists.indexOf(value.list)
            byteBuffer.putInt(listIndex)
            byteBuffer.putInt(value.value)
        }
        def deserializeFrom(byteBuffer: ByteBuffer):Symbol={
            val listIndex = Serializer.int.deserializeFrom(byteBuffer)
            val value = Serializer.int.deserializeFrom(byteBuffer)
            sortedSymbolLists(listIndex)(value)
        }
    }
    implicit val patternType:Serializer[PatternType] = new Serializer[PatternType] {
        def serializeTo(value:PatternType,byteBuffer: ByteBuffer): Unit ={
            // The position within PatternTypeRegistry, which reading turns back into the type by
            // applying the registry to that int.
            byteBuffer.putInt(PatternTypeRegistry.indexOf(value))
        }
        def deserializeFrom(byteBuffer: ByteBuffer):PatternType = {
            PatternTypeRegistry(byteBuffer.getInt)
        }
    }

    val qser = symbol
}
