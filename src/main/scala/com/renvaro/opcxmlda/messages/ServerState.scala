/*
 * Enumerates server states, each value named by its wire string, such as "noConfig".
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.formatter.{EnumerationFormatter, Formatter}

object ServerState extends
  Enumeration {
  val Running = Value("running")
  val Failed = Value("failed")
  val NoConfig = Value("noConfig")
  val Suspended = Value("suspended")
  val Test = Value("test")
  val CommFault = Value("commFault")

  /**
   * Implicit, so code needing a ServerState formatter finds it through implicit search without
   * importing it.
   */
  implicit val ServerStateFormatter: EnumerationFormatter[ServerState.type] = Formatter.enumerationFormatter(ServerState)
}
