/*
 * Writes DeviceMetadata as a JSON object with five fixed keys, each value encoded by the
 * DefaultJsonProtocol format matching its field type. Only writing is supported; nothing here
 * reads this shape back.
 */
package com.valsavel.bpc.json.process

import com.valsavel.bpc.process.api.DeviceMetadata
import spray.json.DefaultJsonProtocol._
// do not delete
import spray.json._

object DeviceMetadataJSONProtocol {

  /**
   * These are the key names of the written object; renaming one changes the JSON produced.
   */
  object FieldName {
    val SystemName = "systemName"
    val SerialNumber = "serialNumber"
    val SoftwareVersion = "softwareVersion"
    val Manufacturer = "manufacturer"
    val ModelName = "modelName"
  }

  implicit val deviceInfoJSONWriter = new JsonWriter[DeviceMetadata] {
    import FieldName._
    override def write(obj: DeviceMetadata): JsValue =
      JsObject((SystemName, obj.systemName.toJson),
               (SerialNumber, obj.serialNumber.toJson),
               (SoftwareVersion, obj.softwareVersion.toJson),
               (Manufacturer, obj.manufacturer.toJson),
               (ModelName, obj.modelName.toJson))
  }

}
