package com.renvaro.controller.servicebinding.spray

import java.io._
import java.net.{ JarURLConnection, URL, URLConnection }
import java.nio.channels.Channels
import java.nio.file.{ Files, StandardCopyOption }

import akka.http.scaladsl.server.Directives
import akka.http.scaladsl.server.directives.ContentTypeResolver
import com.renvaro.controller.utils.io.IOUtils
import com.renvaro.controller.utils.logging.Logging

private[spray] trait StaticResourcesRoutes {
  // The self-type supplies the logger used below.
  this: Logging ⇒

  import Directives._

  protected def cacheForStaticsDirectory: File

  def getStaticResource(staticSource: Either[File, String])(implicit resolver: ContentTypeResolver) = staticSource match {
    case Left(directory)   ⇒ getFromDirectory(directory.getCanonicalPath)(resolver)
    case Right(staticPath) ⇒ getFromResourceViaTmp(staticPath)
  }

  private val warnNoResourceCache: () ⇒ Unit = () ⇒ {

    logger.warn("Can't cache for some resources")

  }

  /**
   * Serves resources inside jars etc. (URL rooted at some `resourceBase`) by copying them to a locale cache directory and delegates the actual serving to the
   * getFromFile directive. Isn't this how it should be?
   */
  def getFromResourceViaTmp(resourceBase: String): akka.http.scaladsl.server.Route = {
    extractUnmatchedPath { path ⇒
      val resourceName = BorrowedFromSpray.fileSystemPath(resourceBase, path, File.separatorChar, logger)
      logger.debug(s"Looking for $resourceName")
      // An empty name is fileSystemPath's rejection of a suspicious segment, answered as not found.
      // A name ending in the separator is a resource directory, whose listing is not served.
      if (resourceName.isEmpty || resourceName.lastOption.contains(File.separatorChar)) reject // don't serve the content of resource "directories"
      else get {
        val theClassLoader = getClass.getClassLoader
        theClassLoader.getResource(resourceName) match {
          case null ⇒ reject
          case url  ⇒ logger.debug(s"Got $url for $resourceName"); getFromFile(copyUrlToDirIfNewer(url, cacheForStaticsDirectory, resourceName))
        }
      }
    }
  }

  private[this] def copyUrlToDirIfNewer(url: URL, dir: File, resourceName: String): File = {
    val cachedFile = new File(dir, resourceName)
    val conn = url.openConnection()
    val (len, lastModified) = conn match {
      case jarConn: JarURLConnection ⇒
        val je = jarConn.getJarEntry
        (je.getSize, je.getTime)
      case _ ⇒
        warnNoResourceCache()
        (Long.MaxValue, -1L)
    }

    if (cachedFile.isFile) logger.debug(s"File $cachedFile found, last modified ${cachedFile.lastModified()}")
    // A non-jar URL reports -1 as its modification time, so such a resource never counts as
    // current and is copied again on every request.
    val fileIsCurrent = cachedFile.canRead && cachedFile.isFile && lastModified > 0 && cachedFile.lastModified() >= lastModified

    if (fileIsCurrent)
      logger.debug(s"Cached copy of resource $resourceName is current. Not copying it.")
    else {
      logger.debug(s"Cached copy of $resourceName is missing / outdated. Copying it.")
      val start = System.nanoTime()
      // A negative entry size means the size is unknown. It is mapped to Long.MaxValue so the copy
      // reads to the end of the stream and the non-negative length check still passes.
      StaticResourcesRoutes.copyResourceToFile(conn, cachedFile, if (len < 0) Long.MaxValue else len)
      // an unknown modification time is negative and can't be set on the file
      if (lastModified > 0) cachedFile.setLastModified(lastModified)
      val stop = System.nanoTime()
      logger.debug(s"Resource $resourceName copied to $cachedFile in ${(stop - start) / 1000000.0} ms.")
    }
    // Throws AssertionError if the cached copy is still not a readable file.
    cachedFile.ensuring(cachedFile.canRead && cachedFile.isFile)
  }

}
private[spray] object StaticResourcesRoutes {
  import IOUtils.{withCloseable => w}
  private def copyResourceToFile(conn:URLConnection, cachedFile:File, len:Long): Unit = {
    require(len >= 0 ,"Can't copy resources with negative length?!?")
    // Nested resource names need their parent directories created before the output stream is
    // opened.
    cachedFile.getParentFile.mkdirs()
    // The content is written to a temporary file beside the target and then moved into place, so
    // readers only ever see a complete file.
    val tmpFile = File.createTempFile("res", ".tmp", cachedFile.getParentFile)
    try {
      w(conn.getInputStream) { is ⇒
        w(Channels.newChannel(is)) { ic ⇒
          w(new FileOutputStream(tmpFile)){ os ⇒
            w(os.getChannel) { oc ⇒
              IOUtils.copy(ic, oc, len)
            }
          }
        }
      }
      Files.move(tmpFile.toPath, cachedFile.toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally {
      tmpFile.delete()
    }
  }
}
