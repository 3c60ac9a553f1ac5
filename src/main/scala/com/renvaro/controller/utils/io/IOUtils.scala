package com.renvaro.controller.utils.io

import java.io.Closeable
import java.nio.channels.{FileChannel, ReadableByteChannel}
import java.io.{InputStream, OutputStream}

import scala.annotation.tailrec

object IOUtils {
  type OnBytesWritten = Int => Unit

  private[utils] val NoOp: OnBytesWritten = _ => {}

  /**
    * Loan pattern implementation to ensure that objects are always closed after usage.
    *
    * @param c  the closeable resource
    * @param op the operations to be executed
    * @tparam A the result
    * @tparam B the type of closeable
    * @return the resulting object
    */
  def withCloseable[A, B <: Closeable]
  (c: B)
  (op: B => A)
  : A = {

    try {
      op(c)
    }
    finally {
      // Non-fatal errors from close are swallowed, so they never replace the result or the
      // exception of op.
      ignoringNonFatalExceptions(c.close())
    }
  }

  /**
    * Copies all available bytes from a [[ReadableByteChannel]] to the given [[FileChannel]].
    * The copy operation can be configured to limit the maximal amount of bytes to be copied and the
    * maximum size of a single block.
    *
    * @param source the source channel
    * @param target the target channel
    * @param maxLength the maximum number of bytes to be copied
    * @param maxBlockSize the maximum size of a single block
    * @param isCancelled a function which will be queried during execution to see whether the operation has been cancelled
    * @return the total number of bytes copied
    */
  def copy(source: ReadableByteChannel, target: FileChannel,
           maxLength: Long = Long.MaxValue,
           maxBlockSize: Long = GCFriendlyBlockSize,
           isCancelled: () => Boolean = () => false)
  : Long = {
    def copyBytes(alreadyTransferred: Long, maxPending: Long): Long = {
      if (isCancelled()) {
        0
      } else {
        // Never requests more than is left of maxLength, so the total stays within the limit that
        // is checked below.
        val step = math.min(maxBlockSize, maxPending)
        val written = target.transferFrom(source, alreadyTransferred, step)
        val remaining = maxPending - written

        // Recursion stops when transferFrom moves nothing, when maxLength is reached, or when the
        // operation is cancelled.
        if ((written > 0) && (remaining > 0) && !isCancelled()) {
          copyBytes(alreadyTransferred + written, remaining)
        } else {
          alreadyTransferred + written
        }
      }
    }

    copyBytes(0L, maxLength) ensuring (_ <= maxLength)
  }

  /**
    * Copies all data from the source [[InputStream]] to the target [[OutputStream]].
    *
    * @param source the source stream
    * @param target the target stream
    * @param maxLength the max number of bytes to copy
    * @param maxBlockSize the max size of a chunk which will be copied in one rush
    * @param onBytesWritten a function which will be called whenever bytes have been copied (contains the number of bytes which have been copied)
    * @param isCancelled a function which will be queried during execution to see whether the operation has been cancelled
    * @return the total number of bytes copied
    */
  def copyStreams(source: InputStream, target: OutputStream,
                  maxLength: Long = Long.MaxValue,
                  maxBlockSize: Int = GCFriendlyBlockSize,
                  onBytesWritten: OnBytesWritten = NoOp,
                  isCancelled: () => Boolean = () => false)
  : Long = {

    // One buffer is reused for every read; a negative maxBlockSize fails here.
    val buffer = new Array[Byte](maxBlockSize)

    def copyBytes(readBytes: Long): Long = {
      // The read length shrinks to what is left of maxLength; once that reaches 0, read returns 0
      // and the last case ends the copy.
      val len = math.max(0, math.min(maxBlockSize, maxLength - readBytes).asInstanceOf[Int])
      source.read(buffer, 0, len) match {
        case -1 =>
          readBytes

        case read if isCancelled() =>
          0

        case read if read > 0 =>
          // Writing comes before the callback, so onBytesWritten only reports bytes already handed
          // to target.
          target.write(buffer, 0, read)

          onBytesWritten(read)

          if (isCancelled()) {
            0
          } else {
            copyBytes(readBytes + read)
          }

        case _ =>
          readBytes
      }
    }

    copyBytes(0).asInstanceOf[Long]
  }

  private[this] val ignoringNonFatalExceptions =
    // Catches only non-fatal throwables and discards them; fatal ones still propagate.
    scala.util.control.Exception.nonFatalCatch.withApply((t: Throwable) => ())

  /**
    * Upper boundary for a byte array which is allocated on a regular basis.
    */
  val GCFriendlyBlockSize: Int = 1024

  /**
   * Shared by every drain; its content is never read back.
   */
  private[this] val devNull: Array[Byte] = new Array[Byte](GCFriendlyBlockSize)

  /**
    * Reads and eats up all data which is currently available from the given stream.
    * @param in the stream
    */
  @tailrec
  def drainInputStream(in: InputStream): Unit = {
    // Only data reported by available() is consumed; data that arrives later stays in the stream.
    val available = in.available()
    if (available > 0) {
      in.read(devNull)
      drainInputStream(in)
    }
  }

  /**
    * An output stream which eats up all data written to it.
    */
  val devNullOutputStream = new OutputStream() {
    def write(b: Int) {
    }

    override def write(b: Array[Byte]): Unit = {}

    override def write(b: Array[Byte], off: Int, len: Int): Unit = {}
  }
}
