package com.renvaro.opcxmlda.messages

/**
 * Specifies the version of the specification that is implemented by a particular Web Service.
 */
object InterfaceVersion extends Enumeration {
  /**
   * withName finds this value only by this exact spelling.
   */
  val XmlDaVersion_1_0 = Value("XML_DA_Version_1_0")
}
