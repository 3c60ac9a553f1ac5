package com.renvaro.controller.persistence

import java.io.File

/**
 * provides the dependee with a mandatory value for [[databaseFile]]
 */
trait DatabaseFileProvider {
  /**
   * The [[File]] object pointing to the physical database file.
   */
  protected[this] val databaseFile: File
}
