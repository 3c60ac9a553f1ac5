package com.renvaro.opcxmlda.messages

/**
  * OPC XML DA browse filter enumeration
  */
object BrowseFilter extends Enumeration {
  /**
   * The lowercase names are what toString returns and withName matches, not the val names.
   */
  val All = Value("all")
  val Branch = Value("branch")
  val Item = Value("item")
}
