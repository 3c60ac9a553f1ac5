/*
 * Extends spray-json JsObject with helpers to drop null fields and read fields either optionally,
 * as required (throwing deserializationError when missing) or with a lazily evaluated default.
 */
package com.renvaro.controller.servicebinding.spray

import spray.json._

package object utils {

	implicit class JsObjectExtension(val jsObject: JsObject) extends AnyVal {

		def withoutNulls: JsObject = new JsObject(jsObject.fields.filter { case (_, v) => v != JsNull })

		def get(fieldName: String): Option[JsValue] = jsObject.fields get fieldName

		def apply[B: JsonFormat](fieldName: String): B = jsObject.fields.getOrElse(fieldName, spray.json.deserializationError(s"expected field '$fieldName'")).convertTo[B]

		/**
		 * The default is evaluated only when the field is absent; a present JsNull is still
		 * converted.
		 */
		def getOrElse[B: JsonFormat](fieldName: String, default: => B): B = jsObject.fields.get(fieldName).fold(default)(_.convertTo[B])

	}

}
