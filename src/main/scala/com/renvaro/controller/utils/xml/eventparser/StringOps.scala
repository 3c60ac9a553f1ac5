package com.renvaro.controller.utils.xml.eventparser

import com.renvaro.controller.utils.xml.ExpandedName

/**
 * Wraps a namespace uri so that `uri *:* localName` builds an expanded name.
 */
class StringOps(val underlying: String) {
  /**
   * "ns" *:* "item" gives ExpandedName(Some("ns"), "item").
   */
  def *:*(other: String) = new ExpandedName(Some(underlying), other)
}
