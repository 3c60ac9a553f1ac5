/*
 * Holds the temp export folder name, the timestamp pattern used in file names, and a helper that
 * resolves that folder.
 */
package com.renvaro.controller.common.export

import java.io.File

package object service {

  val TempExportFolderName = "export-temp"
  private[export] val FileNameISOTimeStampFormat = "yyyy-MM-dd HHmmss"

  def tempExportFolder(applicationTempFolder: File): File =
    new File(applicationTempFolder, TempExportFolderName)

}
