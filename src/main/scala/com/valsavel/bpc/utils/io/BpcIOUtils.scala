package com.valsavel.bpc.utils.io

import java.nio.channels.{FileChannel, ReadableByteChannel}

import com.renvaro.controller.utils.io.IOUtils._

import scala.annotation.tailrec
import scala.math.min

object BpcIOUtils {
  /**
   * Copies at most `maxLength` bytes from `source` into `target` in blocks of at most `maxBlockSize`,
   * reporting the size of each block to `onProgress`. Returns 0 if cancelled before a block starts.
   */
  def copy(source: ReadableByteChannel, target: FileChannel, onProgress: (Long) => Unit, maxLength: Long = Long.MaxValue, maxBlockSize: Long = GCFriendlyBlockSize, isCancelled: () => Boolean = () => false): Long = {
    @tailrec
    def copyBytes(alreadyTransferred: Long, maxPending: Long, progress: Long): Long = {
      if (isCancelled())
        0
      else {
        // Reports the previous block's size before the next transfer starts; the first call
        // reports 0.
        onProgress(progress)
        // With maxLength 10 and maxBlockSize 4, blocks are 4, 4, then 2.
        val step = min(maxBlockSize, maxPending)
        // Writes at offset alreadyTransferred; a result of 0 (source exhausted) ends the loop.
        val written = target.transferFrom(source, alreadyTransferred, step)
        val remaining = maxPending - written
        if (written > 0 && remaining > 0 && !isCancelled())
          copyBytes(alreadyTransferred + written, remaining, written)
        else {
          onProgress(written)
          alreadyTransferred + written
        }
      }
    }

    copyBytes(0, maxLength, 0) ensuring (_ <= maxLength)
  }

}
