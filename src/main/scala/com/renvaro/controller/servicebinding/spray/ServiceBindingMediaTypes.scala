/*
 * Defines an extra Akka HTTP media type for XSL text.
 */
package com.renvaro.controller.servicebinding.spray

import akka.http.scaladsl.model.MediaType

object ServiceBindingMediaTypes {

  val `text/xsl`: MediaType = MediaType.text("xsl", "xsl")

}
