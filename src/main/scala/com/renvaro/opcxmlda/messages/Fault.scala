/*
 * Fault reply carrying an ExpandedName fault code and readable fault text.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml.ExpandedName

case class Fault(faultcode: ExpandedName, faultstring: String) extends Message
