/*
 * Records allocations reported through the allocation instrumentation's Sampler callback, keeping
 * only those that pass thread, class-name-prefix and stack-frame-prefix filters, and sums a count,
 * byte size and stack traces per class. attach registers the sampler, detach removes it, and
 * result reads the totals only while detached. The totals sit in a SyncVar that each recorded
 * allocation takes and puts back, so concurrent callbacks update it one at a time. Every sampled
 * allocation is also handed to the logger, and the companion object supplies frame matching and
 * shortened string forms of collections.
 */
package com.renvaro.controller.utils.benchmark

import com.renvaro.controller.utils.ClassName

import com.google.monitoring.runtime.instrumentation.{ AllocationRecorder, Sampler }

import scala.collection.GenTraversableOnce
import scala.concurrent.SyncVar

/**
  * A class to count the number and size of allocated objects.
  * Can be attached to the current thread and detached again.
  * To access the result after a detach, use the `result` method.
  *
  * You can use a logger to get a detailed view of the recorded allocations.
  * But be aware that the logger is active while recording, so the resulting allocations of the logger
  * will add to the result, too.
  */
final case class AllocationSampler(
  includedByFQCNPrefixes: Set[String] = Set.empty, //scalastyle:off
  excludedByFQCNPrefixes: Set[String] = Set.empty, //scalastyle:off
  includeByStackTraceElementPrefixes: Set[String] = Set.empty, //scalastyle:off
  excludeByStackTraceElementPrefixes: Set[String] = Set.empty, //scalastyle:off
  logger: AllocationCounter.Logger = AllocationCounter.Ignore,
  observedThreadsOpt: Option[Set[Thread]] = Some(Set(Thread.currentThread()))
) {
  import AllocationCounter._

  // Within one set, no prefix may start another distinct one: Set("a.b", "a.b.c") fails because
  // "a.b.c" starts with "a.b", while Set("a.b", "a.c") passes.
  require(
    includedByFQCNPrefixes.forall(prefix => includedByFQCNPrefixes.forall(p => p == prefix || !p.startsWith(prefix))),
    "A passed class-name-prefix to include must not be a prefix of another passed class-name-prefix to include"
  )
  require(
    excludedByFQCNPrefixes.forall(prefix => excludedByFQCNPrefixes.forall(p => p == prefix || !p.startsWith(prefix))),
    "A passed class-name-prefix to exclude must not be a prefix of another passed class-name-prefix to exclude"
  )
  require(includedByFQCNPrefixes.intersect(excludedByFQCNPrefixes).isEmpty, "Included and excluded FQCN prefixes must be disjunct.")

  /**
   * The SyncVar starts out holding an empty map, so the first take in the sampler does not wait.
   */
  private[this] val collectedResult = {
    val sv = new SyncVar[Map[Class[_], ClassResult]] //scalastyle:ignore
    sv.put(Map.empty)
    sv
  }

  private[this] val sampler: Sampler = new Sampler {
    import AllocationSampler._

    override def sampleAllocation(count: Int, desc: String, newObj: Object, size: Long): Unit = {
      // None observes every thread; Some observes only the listed threads, which by default is the
      // thread that built this instance.
      if (observedThreadsOpt.fold(true)(_.contains(Thread.currentThread()))) {
        // The recorder passes -1 as count for non-array allocations and the array length
        // otherwise.
        val isArray = count != -1

        // Allocations whose description equals this string are neither recorded nor logged.
        if (desc != samplerArrayClassString) {
          // the stack trace below the allocation recorder's own frames
          lazy val relevantST = Thread.currentThread().getStackTrace.view.dropWhile(not(isRecordAllocationSTE)).drop(1)
          val clazz           = newObj.getClass
          val name            = ClassName.decentCanonical(clazz)
          // A class passes when no include prefixes are given or one matches, and no exclude
          // prefix matches; with excludes Set("scala."), "scala.collection.immutable.List" is
          // rejected.
          val inclByCL        = (includedByFQCNPrefixes.isEmpty || includedByFQCNPrefixes.exists(name.startsWith)) && !excludedByFQCNPrefixes.exists(name.startsWith)
          // Some remaining frame must match an include prefix, if any are given, and no frame may
          // match an exclude prefix.
          def inclByST = { //scalastyle:ignore
            val steStrs = relevantST.map(_.toString)
            (includeByStackTraceElementPrefixes.isEmpty || steStrs.exists(steStr => includeByStackTraceElementPrefixes.exists(steStr.startsWith))) &&
            !steStrs.exists(steStr => excludeByStackTraceElementPrefixes.exists(steStr.startsWith))
          }
          // Because of the short-circuit, the stack-frame filter, and with it the lazy stack
          // trace, is only computed for classes that passed the name filter.
          if (inclByCL && inclByST) {
            // take leaves the SyncVar empty until the put below, so callbacks on other threads
            // wait instead of overwriting each other's update.
            val map = collectedResult.take

            val cr = map.getOrElse(clazz, ClassResult.empty)

            val newCr = ClassResult(cr.count + 1, cr.totalByteSize + size, cr.stacktraces :+ relevantST)

            val newMap = map + ((clazz, newCr))
            collectedResult.put(newMap)
          }

          def arrayString: String = {
            if (isArray) {
              s" array (of size $count)"
            } else {
              ""
            }
          }

          def objString = {
            newObj match {
              case null                        => "null"
              case range: Range                => makeStringHandleToStringNull(range)
              case arr: scala.Array[_]         => handlePotentialLongToString(arr)
              case genTrav: GenTraversableOnce[_]     => handlePotentialLongToString(genTrav)
              case oth                         => makeStringHandleToStringNull(oth)
            }
          }

          // The message is passed as a thunk, so its string is only built if the logger calls it.
          logger(
            () =>
              s"[$size] " +
                s"DESC: $desc$arrayString" +
                " " +
                s"CLASS: ${ClassName.decentCanonical(clazz)}" +
                " " +
                s"OBJECT: ${ClassName.simple(newObj.getClass)} = ${ClassName.decentCanonical(newObj.getClass)} " +
                "" +
                s"OBJECT-STR: $objString"
          )
        }
      }
    }
  }

  /**
   * The flag makes attach and detach alternate; a second attach or a detach without attach fails
   * the require.
   */
  private[this] var isAttached = new java.util.concurrent.atomic.AtomicBoolean(false)

  def result: Result = {
    require(!isAttached.get(), "Can't obtain a result from an attached allocation sampler.")

    Result(collectedResult.get)
  }

  def attach(): Unit = {
    require(isAttached.compareAndSet(false, true), "AllocationSampler is already attached.")

    AllocationRecorder.addSampler(sampler)
  }

  def detach(): Unit = {
    // The sampler is removed before the flag check, so a detach while not attached still removes
    // it and then throws.
    AllocationRecorder.removeSampler(sampler)

    require(isAttached.compareAndSet(true, false), "AllocationSampler isn't attached at the moment.")
  }
}

object AllocationSampler {
  /**
   * Maximum length, in characters, of a rendered collection including the trailing dots.
   */
  private val threshold = 50

  private def not[T](f: T => Boolean): T => Boolean = { t: T =>
    !f(t)
  }

  /**
   * Marks the recorder's recordAllocation frame; the frames after it belong to the allocating
   * code.
   */
  private val isRecordAllocationSTE: StackTraceElement => Boolean = { ste: StackTraceElement =>
    ste.getClassName == "com.google.monitoring.runtime.instrumentation.AllocationRecorder" && ste.getMethodName == "recordAllocation"
  }

  private val samplerArrayClassString = "com/google/monitoring/runtime/instrumentation/Sampler"

  private def makeStringHandleToStringNull(any: Any): String = {
    // Maps a toString that returns null to the text "null".
    Option(any.toString).getOrElse("null")
  }

  private def handleNPE(block: => String): String = { //scalastyle:ignore
    try {
      block
    } catch {
      // A NullPointerException from iterating or rendering elements turns the whole rendering into
      // "N/A (NPE)".
      case _: NullPointerException => "N/A (NPE)"
    }
  }

  private def handlePotentialLongToString(genTrav: GenTraversableOnce[_]): String = {
    handleNPE {
      val sb = new StringBuilder

      val commaStr = ", "
      val dots     = "..."

      val commaLen      = commaStr.length
      val realThreshold = threshold - dots.length

      // appends elements until the next one would exceed the threshold, then appends the dots
      @scala.annotation.tailrec
      def rec(restIterator: Iterator[_], needsComma: Boolean): Unit = {
        if (restIterator.hasNext) {
          val any = restIterator.next()
          val s   = if (any != null) { makeStringHandleToStringNull(any) } else "null"

          // With realThreshold 47, sb length 40 and the next element "12345", 40 + 5 + 2 = 47 is
          // not over 47, so it is appended; any further element then exceeds it and only "..." is
          // added, giving at most 50 characters.
          val willBeFinishedBeforeS = sb.length + s.length + (if (needsComma) commaLen else 0) > realThreshold
          if (willBeFinishedBeforeS) {
            sb.append(dots)
          } else {
            if (needsComma) {
              sb.append(commaStr)
            }
            sb.append(s)

            rec(restIterator, true)
          }
        }
      }

      rec(genTrav.toIterator, false)

      sb.toString()
    }
  }
}
