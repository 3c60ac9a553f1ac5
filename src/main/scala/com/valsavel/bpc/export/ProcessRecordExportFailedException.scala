/*
 * Exception whose message names the absolute path of the failed export target.
 */
package com.valsavel.bpc.export

import java.io.File

class ProcessRecordExportFailedException(file: File)
  extends Exception(s"Export to ${file.getAbsolutePath} failed.")
