/*
 * Pairs a MIME type with a URL, both as unchecked strings.
 */
package com.renvaro.controller.common.informationmodel.structure

case class Attachment(mimeType: String, urlString: String)
