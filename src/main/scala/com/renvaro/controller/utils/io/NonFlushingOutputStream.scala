package com.renvaro.controller.utils.io

import java.io.OutputStream

/** A decorator for outputstreams to turn `flush()` into a noop.
  *
  * All calls are forwarded to the underlying stream
  * unless the flush method which was turned into a noop.
  *
  * @param underlying The underlying stream
  */
class NonFlushingOutputStream(val underlying: OutputStream) extends OutputStream {
  override def close(): Unit = underlying.close()

  override def write(buffer: Array[Byte], offset: Int, count: Int): Unit = underlying.write(buffer, offset, count)

  override def write(oneByte: Int): Unit = underlying write oneByte

  /**
   * Buffered data reaches its destination only when the underlying stream flushes on its own, e.g.
   * when it is closed, since close is still forwarded.
   */
  override def flush(): Unit = ()

  override def write(buffer: Array[Byte]): Unit = underlying write buffer
}
