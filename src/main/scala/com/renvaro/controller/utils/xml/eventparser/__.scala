/*
 * `<<(handler)` wraps an attribute handler in a StartFunction to begin a chain.
 */
package com.renvaro.controller.utils.xml.eventparser

import org.xml.sax.Attributes

object << {
  def apply(s: Attributes => Unit) = new StartFunction(s)
}
