package com.renvaro.controller.servicebinding.spray

import scala.annotation.tailrec
import java.io.File
import akka.http.scaladsl.model.Uri.Path
import com.renvaro.controller.utils.logging.Logger

/**
  * A collection of utilities borrowed (and slightly modified) from spray
  */
object BorrowedFromSpray {

  /**
    * Converts the given Path to a valid file system path relative to the given base directory. The given Path
    * is guaranteed to not have any remaining ".." segments so as to prevent file system access outside of the
    * base  directory.
    * If the given Path contains suspicious elements (".." or a segment containing "/") the method logs a warning and
    * returns an empty String, upon which the route should immediately complete with a NotFound response.
    */
  def fileSystemPath(base: String, path: Path, separator: Char = File.separatorChar, logger: Logger): String = {
    // Tail recursion keeps deeply nested paths from growing the stack.
    @tailrec
    def rec(p: Path, result: StringBuilder = new StringBuilder(base)): String = p match {
      case Path.Empty                               ⇒ result.toString
      case Path.Slash(tail)                         ⇒ rec(tail, result.append(separator))
      // Segments that contain "/" or the separator, or equal "..", fall through to the rejecting case, so the result
      // cannot climb above base.
      case Path.Segment(head, tail) if head.indexOf('/') < 0 && head.indexOf(separator) < 0 && head != ".." ⇒ rec(tail, result.append(head))
      // The empty string signals rejection, and callers must test for it before using the result
      // as a path.
      case Path.Segment(head, _) ⇒
        logger.warn("File-system path for base [{}] and Uri.Path [{}] contains suspicious path segment [{}], " +
          s"GET access was disallowed $base, $path, $head")
        ""
    }
    // The leading slash is dropped, so base must end with a separator: base "/srv/" and path
    // "/a/b" give "/srv/a/b".
    if (path.startsWithSlash) rec(path.tail) else rec(path)
  }
}
