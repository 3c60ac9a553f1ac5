package com.renvaro.controller.utils.progress

/**
 * Util methods to encapsulate repeating calculating functions
 */
object Progress {

  type ProcessedUnitCounter = Long

  private def calculateProgress(processedUnits: Long, overallUnits: Long): Int = {
    // Truncates toward zero, so 1 of 3 units gives 33.
    val result = (100.0/ overallUnits * processedUnits).asInstanceOf[Int]
    result
  }

  sealed trait Result
  object Result {
    case object Success extends Result
    case object Canceled extends Result
    case object Failure extends Result
    /** Not yet known: the work is still going on. */
    case object Unknown extends Result
  }

  final case class Reason(errorCode: Int)
  object Reason {
    val Unknown: Reason = Reason(0)
    def fromErrorCode(errorCode: Int): Reason = Reason(errorCode)
  }

  /** Progress of a single item of a process. */
  sealed trait Detail[+I] {
    def identifier: I
    def processedUnits: ProcessedUnitCounter
    def overallUnits: ProcessedUnitCounter
    def result: Result
    def isCompleted: Boolean = result != Result.Unknown
    /** progress in percent */
    def value: Int = if (result == Result.Success) 100 else calculateProgress(processedUnits, overallUnits)
  }

  object Detail {
    def unapply[I](detail: Detail[I]): Option[I] = Some(detail.identifier)

    final case class Updating[+I](identifier: I, processedUnits: ProcessedUnitCounter, overallUnits: ProcessedUnitCounter) extends Detail[I] {
      def result: Result = Result.Unknown
    }
    final case class Indeterminate[+I](identifier: I) extends Detail[I] {
      def processedUnits: ProcessedUnitCounter = 0L
      def overallUnits: ProcessedUnitCounter = 0L
      def result: Result = Result.Unknown
    }
    final case class Success[+I](identifier: I, overallUnits: ProcessedUnitCounter) extends Detail[I] {
      def processedUnits: ProcessedUnitCounter = overallUnits
      def result: Result = Result.Success
    }
    /** A failed item counts as done: its units are processed. */
    final case class Failed[+I](identifier: I, overallUnits: ProcessedUnitCounter, reason: Reason) extends Detail[I] {
      def processedUnits: ProcessedUnitCounter = overallUnits
      def result: Result = Result.Failure
    }
    final case class Canceled[+I](identifier: I) extends Detail[I] {
      def processedUnits: ProcessedUnitCounter = 0L
      def overallUnits: ProcessedUnitCounter = 0L
      def result: Result = Result.Canceled
    }
  }

  /** Progress of a whole process, aggregated over its items. */
  sealed trait Aggregated[+I] {
    def result: Result
    /** progress in percent */
    def value: Int
  }

  object Aggregated {

    final case class Default[I](result: Result, processedUnits: ProcessedUnitCounter, overallUnits: ProcessedUnitCounter,
                                details: Seq[Detail[I]]) extends Aggregated[I] {

      def value: Int = if (result == Result.Success) 100 else calculateProgress(processedUnits, overallUnits)

      /** Replaces the detail of the same item, or adds it. */
      def update(detail: Detail[I]): Default[I] =
        if (details.exists(_.identifier == detail.identifier))
          Default.withDetails(details.map(d => if (d.identifier == detail.identifier) detail else d))
        else Default.withDetails(details :+ detail)

      def fail(identifier: I, reason: Reason): Default[I] = failItemsMatching(_ == identifier, reason)

      /** Fails the incomplete items whose identifier matches. */
      def failItemsMatching(matches: I => Boolean, reason: Reason): Default[I] =
        Default.withDetails(details.map {
          case d if !d.isCompleted && matches(d.identifier) => Detail.Failed(d.identifier, d.overallUnits, reason)
          case d => d
        })

      /** Fails every item that is still going on. */
      def withUpdatingFailed: Default[I] = failItemsMatching(_ => true, Reason.Unknown)

      def cancelled: Default[I] = copy(result = Result.Canceled)
    }

    object Default {
      /** The result is unknown while an item is going on, else Failure, Canceled or Success in this order. */
      def withDetails[I](details: Seq[Detail[I]]): Default[I] = {
        val results = details.map(_.result)
        val result =
          if (results.contains(Result.Unknown)) Result.Unknown
          else if (results.contains(Result.Failure)) Result.Failure
          else if (results.contains(Result.Canceled)) Result.Canceled
          else Result.Success
        Default(result, details.map(_.processedUnits).sum, details.map(_.overallUnits).sum, details)
      }
    }

    /** The process failed as a whole, before or apart from its items. */
    final case class FailedFatally() extends Aggregated[Nothing] {
      def result: Result = Result.Failure
      def value: Int = 0
    }
  }
}
