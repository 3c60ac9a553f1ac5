/*
 * Serializes WriteResponse as path, old value, new value and validation report, in that fixed
 * order, using the path and variable value serializers from ShapelessAkkaSerializer.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.messages.WriteResponse
import com.renvaro.controller.common.informationmodel.variables.{ValidationReport, VariableValue}
import com.renvaro.controller.utils.serialization.Serializer

/**
 * A WriteResponse is written as path, old value, new value and the validation report.
 */
trait WriteResponseSerializers {
  this: ShapelessAkkaSerializer =>

  /**
   * Derived from the structure of ValidationReport through Serializer.Generic.
   */
  private val validationReportSer: Serializer[ValidationReport] = Serializer.Generic.generic

  implicit val anyWriteResponse: Serializer[WriteResponse[_]] = new Serializer[WriteResponse[_]] {
    override def serializeTo(value: WriteResponse[_], byteBuffer: ByteBuffer): Unit = {
      path.serializeTo(value.path, byteBuffer)
      variableValueSerializerAny.serializeTo(value.oldValue.asInstanceOf[VariableValue[Any]], byteBuffer)
      variableValueSerializerAny.serializeTo(value.newValue.asInstanceOf[VariableValue[Any]], byteBuffer)
      validationReportSer.serializeTo(value.validationReport, byteBuffer)
    }

    // The old and new values share one serializer, so only their position in the buffer tells them
    // apart; this order must match serializeTo.
    override def deserializeFrom(byteBuffer: ByteBuffer): WriteResponse[_] = {
      val p = path.deserializeFrom(byteBuffer)
      val oldValue = variableValueSerializerAny.deserializeFrom(byteBuffer)
      val newValue = variableValueSerializerAny.deserializeFrom(byteBuffer)
      WriteResponse(p, oldValue, newValue, validationReportSer.deserializeFrom(byteBuffer))
    }
  }
}
