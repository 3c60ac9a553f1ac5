package com.renvaro.controller.common.export.service.writer.xml

// Output property keys for javax.xml.transform not covered by OutputKeys
object TransformerOutputKeys {
  /**
   * Spaces per indent level; only applies when OutputKeys.INDENT is yes.
   */
  val IndentAmount = "{http://xml.apache.org/xslt}indent-amount"
}
