/*
 * Copies one file into another through their NIO channels, handing the block-wise transfer,
 * progress reporting and cancellation checks to BpcIOUtils.copy.
 */
package com.valsavel.bpc.utils.io.file

import com.renvaro.controller.utils.io.IOUtils
import IOUtils._
import com.valsavel.bpc.utils.io.BpcIOUtils
import java.io.{File, FileInputStream, FileOutputStream}

object BpcFileUtils {
  def copy(source: File, target: File, onProgressUpdate: Long => Unit, isCancelled: () => Boolean = () => false, maxBlockSize: Long = IOUtils.GCFriendlyBlockSize): Long = {
    withCloseable(new FileInputStream(source).getChannel) {
      ic => withCloseable(new FileOutputStream(target).getChannel) {
        // No maxLength is passed, so copying runs until a transfer moves zero bytes; the result is
        // the byte count, or 0 if cancellation is seen as a block starts.
        oc => BpcIOUtils.copy(ic, oc, onProgressUpdate, maxBlockSize = maxBlockSize, isCancelled = isCancelled)
      }
    }
  }

}
