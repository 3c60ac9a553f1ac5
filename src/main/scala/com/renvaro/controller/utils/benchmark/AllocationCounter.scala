/*
 * Records the objects allocated while a block of code runs and renders them as text reports.
 * withAllocationRecording builds an AllocationSampler from the class-name and stack-frame prefix
 * filters, attaches it before the block runs and detaches it afterwards, then returns the block's
 * value together with the sampler's Result. Result maps each allocated class to its count, total
 * byte size and captured stack traces. It can print them as a bordered table ordered by chosen
 * SortBy keys, as stack-trace histograms, or as two tables side by side.
 */
package com.renvaro.controller.utils.benchmark

import scala.util.DynamicVariable
import com.renvaro.controller.utils.ClassName.decentCanonical
import com.renvaro.controller.utils.benchmark.AllocationCounter.Result.SortBy

object AllocationCounter {

  type Count = Int
  type ByteSize = Long
  type StackTrace = Seq[StackTraceElement]

  case class ClassResult(count: Count, totalByteSize: ByteSize, stacktraces: Seq[StackTrace]) {
    /**
     * Integer division of the total by the count, so the result is rounded down (10 bytes over 3
     * instances gives 3). The count must be non-zero, because Long division by 0 throws
     * ArithmeticException.
     */
    def instanceByteSize: ByteSize = totalByteSize / count
  }

  object ClassResult {
    val empty: ClassResult = ClassResult(0, 0L, Vector.empty)
  }

  case class Result(data: Map[Class[_], ClassResult]) {

    /**
     * Counts how often each identical stack trace occurs per class. Calling view.force turns the
     * lazily mapped values into a plain map, so the grouping is done once and not again on every
     * lookup.
     */
    lazy val stacktraceHistogramPerClass: Map[Class[_], Map[StackTrace, Count]] =
      data.mapValues { clzRes =>
        clzRes.stacktraces.groupBy(identity).mapValues(_.length).view.force
      }.view.force

    /**
     * Orders classes by their total number of traced allocations, most first, and within each
     * class orders traces by their count. Only the top differentStacktracesPerClass traces are
     * kept. For example, traces A seen 3 times and B seen once give "4x : class X", then "  3x :"
     * with A's frames, then "  1x :" with B's frames.
     */
    def stacktraceHistogramPerClassString(differentStacktracesPerClass: Int = Int.MaxValue): String = {
      val indent = "  "
      stacktraceHistogramPerClass
        .toSeq
        .sortBy { case (clz, histo) =>
          -histo.values.sum
        }
        .map { case (clz, histo) =>
        val histoStr = histo
          .toSeq
          .sortBy { case (st, count) => -count }
          .take(differentStacktracesPerClass)
          .map{ case (st, count) =>
            s"$indent${count}x : ${st.mkString(s"\n$indent$indent at ", s"\n$indent$indent at ", s"\n\n")}"
          }
          .mkString
        s"${histo.values.sum}x : $clz\n$histoStr\n"
      }
      .mkString
    }

    /**
     * Looks classes up by their decentCanonical name, not by Class. If two classes give the same
     * name, only one of them stays in the rebuilt map. An unknown name returns an N/A message
     * rather than throwing.
     */
    def allStackTracesStringForOneClass(clazzString: String, take: Int = Int.MaxValue): String =
      stacktraceHistogramPerClass
        .map { case (clz, histo) =>
          val decent = decentCanonical(clz)
          decent -> (decent, histo)
        }
        .get(clazzString) match {
        case Some((decent, countPerStacktrace)) =>
          val indent = "  "
          countPerStacktrace.toSeq
            .sortBy { case (stacktrace, count) =>
              -count
            }
            .take(take)
            .map { case (stacktrace, count) =>
              s"$decent #$count :${stacktrace.mkString(s"\n$indent at ", s"\n$indent at ", "")}"
            }
            .mkString("\n", "\n\n", "\n")
        case None =>
          s"N/A (class $clazzString not found in histogram)"
      }

    /**
     * Renders a table whose rows are ordered by the given keys in turn. The first key that tells
     * two rows apart decides their order. With Count then ClassName, two classes that both have 5
     * allocations are ordered by name.
     */
    def toString(sortBys: SortBy*): String = {
      val ordering = new Ordering[(Class[_], ClassResult)] {
        override def compare(x: (Class[_], ClassResult), y: (Class[_], ClassResult)) = {
          val (clz1, cr1) = x
          val (clz2, cr2) = y

          sortBys
            .iterator
            .map[Int] { sortBy =>
            val resultOfSort = sortBy match {
              case SortBy.Count => cr1.count compare cr2.count
              case SortBy.InstanceByteSize => cr1.instanceByteSize compare cr2.instanceByteSize
              case SortBy.TotalByteSize => cr1.totalByteSize compare cr2.totalByteSize
              case SortBy.ClassName => decentCanonical(clz1) compare decentCanonical(clz2)
            }

            // by default we sort descending (bigger Counts first, bigger ByteSizes first)
            // but ascending for ClassName
            sortBy match {
              case SortBy.ClassName => resultOfSort
              case _ => -resultOfSort
            }
          }
            .find(_ != 0) // use the first sort by which produces an unequal result but default to equals (=0) if no sort is given
            .getOrElse(0)
        }
      }

      val headings = Seq("Count", "Instance Byte Size", "Total Byte Size", "Canonical Class Name")
      val alignLeft = Seq(false, false, false, true)
      val innerSep = " | "
      val leftSep = "| "
      val rightSep = " |"
      val rows: Seq[Seq[String]] =
        // An empty result still gets one row of N/A. This gives transpose columns to work on, so
        // maxBy in colWidth never sees an empty column.
        if (data.nonEmpty)
          data
            .toSeq
            .sorted(ordering)
            .map { case (clz, classResult @ ClassResult(count, totalByteSize, _)) =>
              Seq(
                count.toString,
                classResult.instanceByteSize.toString,
                totalByteSize.toString,
                decentCanonical(clz)
              )
            }
        else
          Seq(Seq.fill(headings.length)("N/A"))
      val cols = rows.transpose
      val colWidth = (col: Seq[String]) => col.maxBy(_.length).length
      val colWidths = cols.zipWithIndex.map { case (col, idx) => colWidth(col) max headings(idx).length }
      // Equals the length of one formatted row. Widths 5, 18, 15 and 20 sum to 58, the three inner
      // separators add 9 and the two outer separators add 4, giving 71. The border then has 69
      // dashes between its two corner characters.
      val totalWidth = colWidths.sum + (cols.length - 1) * innerSep.length + 2 * leftSep.length
      // Numeric columns are right-aligned and only the class-name column is left-aligned.
      val colFormats = colWidths.zip(alignLeft).map { case (cw, al) => if (al) s"%-${cw}s" else s"%${cw}s" }
      val formatRow = (row: Seq[String], formats: Seq[String]) => row.zip(formats).map { case (r, f) => r.formatted(f) }.mkString(leftSep, innerSep, rightSep)
      val formattedRows = rows.map(row => formatRow(row, colFormats))
      val formattedHeading = formatRow(headings, colFormats)
      val dashes = "-" * (totalWidth-2)
      val topLine = s"/$dashes\\"
      val middleLine = s"+$dashes+"
      val bottomLine = s"\\$dashes/"

      formattedRows.mkString(topLine + "\n" + formattedHeading + "\n" + middleLine + "\n", "\n", "\n" + bottomLine) +
        s"\nDifferent allocated classes = ${data.size}" +
        s"\nTotal allocation count = ${data.values.map(_.count).sum}" +
        s"\nTotal allocation byte size = ${data.values.map(_.totalByteSize).sum}"
    }

    /**
     * The plain toString lists classes in ascending name order.
     */
    override lazy val toString: String = toString(SortBy.ClassName)

    lazy val toStringExtended: String = {
      def lines(s: String, lineSep: String) = s.split(lineSep)
      // Pads every line of s1 to the width of its longest line so that s2 starts in one column.
      // zipAll fills in empty strings when one side has fewer lines.
      def besides(s1: String, s2: String, separator: String = "  ") = {
        val lineSep = "\n"
        val lines1 = lines(s1, lineSep)
        val lines2 = lines(s2, lineSep)
        val width1 = lines1.view.map(_.length).max
        val formatStr = s"%-${width1}s"
        lines1.toStream.zipAll(lines2, "", "").map { case (l1, l2) =>
          s"${l1.formatted(formatStr)}$separator$l2"
        }.mkString(lineSep)
      }

      val sortedByCanonicalType = toString(SortBy.ClassName)
      val sortedByCount = toString(SortBy.Count)

      besides(sortedByCanonicalType, sortedByCount)
    }
  }
  object Result {
    /**
     * Keys for toString. ClassName sorts ascending, and the other keys sort descending so that the
     * largest values come first.
     */
    sealed trait SortBy
    object SortBy {
      case object Count extends SortBy
      case object ClassName extends SortBy
      case object InstanceByteSize extends SortBy
      case object TotalByteSize extends SortBy
    }
  }

  /**
   * A logger receives a thunk, so the message is built only if the logger calls it. Ignore never
   * calls it, so nothing is rendered.
   */
  type Logger = (() => String) => Unit
  val Ignore: Logger = (x: () => String) => ()
  val Print: Logger = (x: () => String) => println(x())

  private[this] val inUse = new DynamicVariable(false)

  /**
   * Default arguments are evaluated on each call, so by default only the thread that calls this
   * method is observed. None is passed through to the sampler unchanged.
   */
  def withAllocationRecording[T](includedByFQCNPrefixes: Set[String] = Set.empty,
                                 excludedByFQCNPrefixes: Set[String] = Set.empty,
                                 includeByStackTraceElementPrefixes: Set[String] = Set.empty,
                                 excludeByStackTraceElementPrefixes: Set[String] = Set.empty,
                                 loggerSingle: Logger = Ignore,
                                 observedThreadsOpt: Option[Set[Thread]] = Some(Set(Thread.currentThread()))
                                )
                                (block: => T): (T, Result) = {
    inUse.withValue(true) {
      val sampler = new AllocationSampler(
        includedByFQCNPrefixes = includedByFQCNPrefixes,
        excludedByFQCNPrefixes = excludedByFQCNPrefixes,
        includeByStackTraceElementPrefixes = includeByStackTraceElementPrefixes,
        excludeByStackTraceElementPrefixes = excludeByStackTraceElementPrefixes,
        logger = loggerSingle,
        observedThreadsOpt = observedThreadsOpt
      )
      sampler.attach()
      // Detaching in finally runs even when the block throws. In that case the exception
      // propagates and no Result is returned.
      val t = try block finally sampler.detach()
      (t, sampler.result)
    }
  }

  /**
   * Runs withAllocationRecording with its default thread filter, passes the table to loggerResult
   * (printed by default), and returns only the block's value.
   */
  def withAllocationRecordingSimple[T](includedByFQCNPrefixes: Set[String] = Set.empty,
                                       excludedByFQCNPrefixes: Set[String] = Set.empty,
                                       includeByStackTraceElementPrefixes: Set[String] = Set.empty,
                                       excludeByStackTraceElementPrefixes: Set[String] = Set.empty,
                                       loggerSingle: Logger = Ignore,
                                       loggerResult: Logger = Print)
                                      (block: => T): T = {
    val (t, result) = withAllocationRecording(
      includedByFQCNPrefixes = includedByFQCNPrefixes,
      excludedByFQCNPrefixes = excludedByFQCNPrefixes,
      includeByStackTraceElementPrefixes = includeByStackTraceElementPrefixes,
      excludeByStackTraceElementPrefixes = excludeByStackTraceElementPrefixes,
      loggerSingle = loggerSingle
    )(block)
    loggerResult(() => result.toString)
    t
  }

}
