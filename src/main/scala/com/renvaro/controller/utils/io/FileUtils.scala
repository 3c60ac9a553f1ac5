package com.renvaro.controller.utils.io

import java.io
import java.io._
import java.net.URL
import java.nio.channels.Channels
import java.nio.charset.{ Charset, StandardCharsets }

import com.renvaro.controller.utils.io.IOUtils.withCloseable

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Try
import scala.util.matching.Regex

object FileUtils {

  /**
   * Free-spacing, dot-all. The lazy name takes as little as it can, then comes an optional " (n)"
   * of at most nine digits and an optional extension without dots. The whole input must match.
   * Example: "a.b (3).txt" gives name "a.b", index 3, extension "txt".
   */
  private[this] val FileNameWithIndexRegEx: Regex = """(?xs) (.*?) (?:\s\((\d{1,9})\))? (?:\.([^.]+))?""".r

  private[this] val NineNines: Int = 999999999
  private[this] val MinIndex = 2 // I think people don't want to see (0) or (1) as suffixes ...
  private[this] val Spaces = """\s+""".r
  val DefaultFallbackFileName = "Unnamed" // The default fallback that replaces the full file name
  private[io] val DefaultPathLengthLimit = 255 // The default fallback that restricts the file path to 255
  private[io] val DefaultFileNameLengthLimit = 255 // The default fallback that restricts the file name to 255
  /**
   * Room for the widest index suffix: " (" plus 9 digits plus ")" is 12 characters.
   */
  private[this] val MaxIndexExtensionLength = NineNines.toString.length + 3

  private[this] case class IndexedFileName(
    name: String,
    index: Option[Int],
    extension: Option[String]) {

    lazy val asFileName: String = {
      val dotext = extension.fold("") { "." + _ }
      val nothingOrIndexInParens = index.fold("") { i => s" ($i)" }
      s"$name$nothingOrIndexInParens$dotext"
    }
  }

  private[this] object IndexedFileName {
    /**
     * Every part but the lazy name is optional, so any string matches and this match never throws.
     */
    def parse(name: String): IndexedFileName = name match {
      case FileNameWithIndexRegEx(fileName, index, extension) =>
        IndexedFileName(
          name = fileName,
          index = Option(index).map(_.toInt),
          extension = Option(extension))
    }
  }

  /**
   * Appends an index starting at 2 at the end of the file name. Increments the index if it already exists.
   * @param name The name to modify by appending an increment index.
   * @return The modified name.
   */
  def appendIncrementIndex(name: String): String = {
    val indexedFileName = IndexedFileName.parse(name)
    def nextInt(index: Int): Int =
      // Wraps back to 2 after 999999999, so the index stays within the nine digits the regex
      // parses.
      if (index < NineNines) index + 1
      else MinIndex
    val nextIndexedFileName = indexedFileName
      .copy(index = Some(indexedFileName.index.fold(MinIndex)(nextInt)))
    nextIndexedFileName.asFileName
  }

  def reducesSpaces(in: String): String = Spaces.replaceAllIn(in, " ")
  /**
   * Unlike reducesSpaces, this also trims, so a name of only spaces becomes empty.
   */
  def removeSuperfluousSpaces(inputString: String): String = Spaces.replaceAllIn(inputString, " ").trim

  def writableFileName(parent: File, candidateName: String, fallbackFileName: String = DefaultFallbackFileName): File = {
    val result = createNewFileBasedOn(parent, candidateName, fallbackFileName)
    // The file is created only to find an unused name and is then deleted, so the returned File
    // does not exist on disk.
    result.delete()
    result
  }

  private[this] val InvalidFilenameComponents = """[^\w\s()_-]+""".r
  private[this] val ReplacementCharAsString = "_"
  def createNewFileBasedOn(parent: File, candidateName: String, fallbackFileName: String = DefaultFallbackFileName): File = createNewFileBasedOnImplementation(parent, candidateName, fallbackFileName)(_.createNewFile())

  /** Creates a new and unique file @ parent based on `candidateName` that does not yet exist.
   *  The file's length is 0, so if the file does not get written the FS is not changed.
   *
   *  Rules:
   *  - `parent` must exist, a directory, and writable
   *  - All other errors that prevent the file from being created, cause an increment of the index in the name.
   *  - The new file is empty and must not imply any content-related semantics.
   *
   *  @param createNewFile ONLY USE DURING TESTS!
   *  A function responsible to create the file in the file system.
   *  This is exposed to enable testing on the difficult to reproduce IOExceptions like "File has vanished/access restriction post-creation"
   *  Must be used only for tests/mocking and the `true` case has to be implemented as:
   *  `file.createNewFile`
   *  `createNewFileBasedOn` passes `_.createNewFile()` so the real file system APIs are used in production.
   */
  private[io] def createNewFileBasedOnImplementation(parent: File, candidateName: String, fallbackFileName: String)(createNewFile: File => Boolean): File = {
    require(parent.exists && parent.isDirectory && parent.canWrite, s"The parent $parent must be an existing, writable directory")

    val parentLength = parent.getAbsolutePath.length

    // With the 255 limit this is 243, so the parent path must be at most 242 characters.
    val maxParentLength = DefaultPathLengthLimit - MaxIndexExtensionLength
    require(parentLength < maxParentLength, s"Parent path should be shorter than $maxParentLength in $parent")

    // I'm subtracting 1 because of the `parent`/`file` separator
    val maxNameLength = (DefaultPathLengthLimit - parentLength - 1)
      .min(DefaultFileNameLengthLimit) - MaxIndexExtensionLength

    def createUnique(candidate: File): File = {
      // A false result, e.g. the name is taken, retries with the next index. This recurses once
      // per attempt.
      if (createNewFile(candidate)) {
        candidate
      } else {
        val modifiedFileName = appendIncrementIndex(candidate.getName)
        val nextCandidate = fileInParent(modifiedFileName)
        createUnique(nextCandidate)
      }
    }

    /**
     * @param name The file's full name including file name & extension
     */
    def cleanAndShorten(name: String): String = {
      val indexedFileName = IndexedFileName.parse(name)
      // The name and extension parts are cleaned; the index is kept as parsed. Each run of
      // disallowed characters, dots included, becomes one "_".
      val cleaned = removeSuperfluousSpaces(InvalidFilenameComponents.replaceAllIn(indexedFileName.name, ReplacementCharAsString))
      val cleanedExtension = indexedFileName.extension
        .map(ext => removeSuperfluousSpaces(InvalidFilenameComponents.replaceAllIn(ext, ReplacementCharAsString)))
        .filter(_.nonEmpty)
        .map(_.take(maxNameLength - 2))
      val extensionLength = cleanedExtension.fold(0)(_.length + 1)

      // removeSuperfluousSpaces makes the name `empty` even if it was just spaces
      val cleanedAndShortened: String =
        if (cleaned.isEmpty) ReplacementCharAsString
        else cleaned.take(maxNameLength - extensionLength)

      val cleanedFileName = indexedFileName.copy(name = cleanedAndShortened, extension = cleanedExtension)

      cleanedFileName.asFileName
    }

    def fileInParent(name: String): File = new File(parent, name)

    try {
      val cleanedFile: File = fileInParent(cleanAndShorten(candidateName))
      createUnique(cleanedFile)
    } catch {
      // An IOException during cleaning or creation restarts the search from fallbackFileName,
      // which is used without cleaning.
      case e: IOException => createUnique(fileInParent(fallbackFileName))
    }
  }

  /** First resource available from `filePaths` always in the given order
   *
   *  Use this to prioritize resources from different locations
   *
   *  @param filePaths all the possible paths from where a file could be fetched -ordered by descending order of priority
   *  @return the first resource that was found in `filePaths` or None
   */
  def firstResourceFromPaths(filePaths: Seq[String]): Option[InputStream] = {
    // collectFirst stops at the first path AvailableResource accepts; later paths are not tried.
    filePaths.collectFirst {
      case AvailableResource(resource: InputStream) => resource
    }
  }

  /** All files and folders within a single directory
   *
   *  @param directoryFirst if a directory is present,
   *  should it be shown before or after the group of files it contains.
   *  @return All elements (files & folders) in `file`
   */
  def listRecursively(file: io.File, directoryFirst: Boolean = false): Vector[io.File] = {
    val combineDirAndContent: (File, Vector[File]) => Vector[File] =
      directoryFirst match {
        // Children are pushed ahead of rest, so a directory is visited before its content.
        // Appending it here gives parent-first order, e.g. [D, D/a, D/b].
        case true  => (dir, content) => content :+ dir
        // Prepending reverses the visit order, so content comes before its directory, e.g. [D/b,
        // D/a, D]. deleteRecursively relies on this.
        case false => (dir, content) => dir +: content
      }

    def loop(
      down: List[io.File],
      accumulator: Vector[io.File]): Vector[io.File] = {
      down match {
        case Nil =>
          accumulator
        case top :: rest =>
          val newStack = top match {
            // Symlinked directories are listed but not entered, so deletion never reaches their
            // targets and link cycles cannot loop.
            case dir if dir.isDirectory && !isSymlink(dir) =>
              // listFiles returns null on an I/O error; that directory is then treated as empty.
              nonNullArray(dir.listFiles).toList ++ rest
            case _ =>
              rest
          }
          loop(newStack, combineDirAndContent(top, accumulator))
      }
    }
    loop(List(file), Vector.empty)
  }

  /** @return true if `file` is a symlink */
  def isSymlink(file: io.File): Boolean = {
    // Always false on Windows, so links there are followed when listing.
    if (isSystemWindows) false
    else {
      // Resolving the parent first means only the last path element decides. A link further up the
      // path does not make this file count as a symlink.
      val fileInCanonicalDir = Option(file.getParentFile).fold(file) { parent =>
        val canonicalDir = parent.getCanonicalFile
        new io.File(canonicalDir, file.getName)
      }

      val canonical = fileInCanonicalDir.getCanonicalFile
      val absolute = fileInCanonicalDir.getAbsoluteFile
      canonical != absolute
    }
  }

  /** Try to delete `file`, and if it is a directory empty its content
   *  first so deletion can succeed.
   *
   *  Symlinks won't have their content deleted.
   *
   *  @return The files and folders that could not be deleted,
   *  or an empty sequence upon successful complete deletion.
   */
  def deleteRecursively(file: io.File): Seq[io.File] = {
    val filesToDeleteFirst: Vector[io.File] = com.renvaro.controller.utils.io.FileUtils.listRecursively(file, directoryFirst = false)
    // Children come before their directory, so directories are empty when deleted. A directory
    // whose content could not be deleted also stays and is returned.
    filesToDeleteFirst.filter(f => !f.delete()).to[Vector]
  }

  private[io] val isSystemWindows: Boolean = File.separatorChar == '\\'

  private[this] val emptyFileArray: Array[io.File] = Array.empty[io.File]

  private[this] def nonNullArray(arrayOrNull: Array[io.File]): Array[io.File] =
    if (arrayOrNull != null) arrayOrNull
    else emptyFileArray

  /**
   * A null directory makes createTempFile use the system temp directory.
   */
  private[this] val tempDirDefault: io.File = null

  /** @return A new unique temporary folder.
   *
   *  @param deleteOnExit Should the folder and its content be deleted on JVM exit.
   *  @throws IOException if the folder and its content can't be deleted.
   */
  def createTempDirectory(prefix: String,
                          suffix: String = ".tmp",
                          dir: io.File = tempDirDefault,
                          deleteOnExit: Boolean = false): io.File = {
    val tempFile = io.File.createTempFile(prefix, suffix, dir)
    // createTempFile only reserves a unique name; the file is then replaced by a directory of that
    // name.
    val deleted = tempFile.delete()
    if (!deleted)
      throw new IOException(s"Could not delete intermediate temporary file $tempFile")
    val tempDirCreated = tempFile.mkdir()
    if (!tempDirCreated)
      throw new IOException(s"Can't create temporary directory $tempFile")
    if (deleteOnExit) {
      object ShutdownHook extends Thread {
        // Created up front so the failure carries the stack of the registering call
        val rootCause = new IOException(s"Can't fully delete temporary directory $tempFile")
        override def run(): Unit = {
          if (tempFile.exists) {
            val notDeleted = deleteRecursively(tempFile)
            if (notDeleted.nonEmpty)
              throw new IOException(s"Can't fully delete temporary directory $tempFile", rootCause)
          }
        }
      }
      Runtime.getRuntime().addShutdownHook(ShutdownHook)
    }
    tempFile
  }

  def copy(source: File, target: File, maxBlockSize: Long = IOUtils.GCFriendlyBlockSize): Long = {
    withCloseable(new FileInputStream(source).getChannel) { ic =>
      withCloseable(new FileOutputStream(target).getChannel) { oc =>
        IOUtils.copy(ic, oc, maxBlockSize = maxBlockSize)
      }
    }
  }

  def resourceUrl(resourceName: String): URL = {
    getClass.getClassLoader.getResource(resourceName)
  }

  def resourceStream(resourceName: String): InputStream = {
    getClass.getClassLoader.getResourceAsStream(resourceName)
  }

  def copyResourceToFile(
    resourceName: String,
    targetFile: io.File,
    maxBlockSize: Long = IOUtils.GCFriendlyBlockSize): io.File = {
    if (targetFile.exists() && !targetFile.delete()) {
      throw new IOException(s"Unable to delete file: ${targetFile.getAbsolutePath}")
    }

    if (targetFile.createNewFile()) {
      IOUtils.withCloseable(Channels.newChannel(resourceStream(resourceName))) { sourceChannel =>
        IOUtils.withCloseable(new FileOutputStream(targetFile).getChannel) { targetChannel =>
          IOUtils.copy(sourceChannel, targetChannel, maxBlockSize = maxBlockSize)
        }
      }

      targetFile
    } else {
      throw new IOException(s"Unable to create file: ${targetFile.getAbsolutePath}")
    }
  }

  /**
   * @return Future containing the total number of bytes written or a failed Future with the exception wrapped. If the file already exists or is a directory, fails with an IOException.
   */
  def writeStringToNewFile(
    content: String,
    targetFile: io.File,
    charset: Charset = StandardCharsets.UTF_8
  )(
    implicit
    ec: ExecutionContext
  ): Future[Long] = {
    def performWrite: Future[Long] = Future {
      val writer = new OutputStreamWriter(new FileOutputStream(targetFile), charset)
      withCloseable(writer) { _.write(content) }
      // Byte count of the encoded content, recomputed rather than counted from the stream.
      content.getBytes(charset).length
    }

    // Fails without scheduling the write.
    if (targetFile.exists() || targetFile.isDirectory) {
      val errorMsg = s"Target file @ '${targetFile.getAbsolutePath}' already exists or is a dir."
      Future.failed(new IOException(errorMsg))
    } else {
      performWrite
    }
  }

  /**
   * @return the content of a file, limited by a max file size
   * @param file The file to read
   * @param limit The maximum size to read, in number of characters
   * @param encoding How to parse the text file. Not related to the underlying file system.
   */
  def readTinyFileContent(file: io.File, limit: Int, encoding: Charset): Try[String] = {

    val tryFullString = Try[String] {
      withCloseable(new FileInputStream(file)) { in =>

        withCloseable(new InputStreamReader(in, encoding)) { isr =>

          // limit counts chars of the decoded text, not bytes of the file.
          val buffer = new Array[Char](limit)

          def remaining(offset: Int) = limit - offset

          @annotation.tailrec
          def readAll(offset: Int): String = {
            // read may return fewer chars than asked, so reading repeats until the buffer is full
            // or the stream ends.
            val read = isr.read(buffer, offset, remaining(offset))
            if (read == -1) new String(buffer, 0, offset)
            else if (offset + read < limit) readAll(offset + read)
            else {
              val fullString = new String(buffer)
              // One extra read tells a file of exactly limit chars from a longer one. With limit
              // 4, "abcd" is returned and "abcde" fails carrying "abcd".
              if (isr.read() == -1) fullString
              else throw new FileSizeLimitExceededException(file, limit, fullString)
            }

          }

          readAll(0)

        }

      }
    }

    tryFullString
  }

  def isReadableFile(f: File): Boolean = f.exists() && f.isFile && f.canRead
}

case class FileSizeLimitExceededException(file: File, limit: Int, readContent: String)
  extends IOException(s"File $file exceeds the file size limit $limit. Content read inside the limit: $readContent")
