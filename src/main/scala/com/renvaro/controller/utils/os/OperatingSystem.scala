package com.renvaro.controller.utils.os

/**
  * Operating system specific functionality
  */
object OperatingSystem {

  /**
   * Matches any os.name containing "windows" in any case, e.g. "Windows 10".
   */
  def isWindows: Boolean = System.getProperty("os.name").toLowerCase.contains("windows")

}
