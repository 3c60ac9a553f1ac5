/*
 * Checks how Progress.Aggregated folds per-item details into an overall Result and percentage, and
 * how failing items changes only those still in progress.
 */
package com.renvaro.controller.utils.progress

import com.renvaro.controller.utils.progress.Progress.{Aggregated, Detail, Reason, Result}
import org.junit.Assert._
import org.junit.Test

class ProgressTest {

  @Test
  def aggregatesDetailsIntoResultAndPercent(): Unit = {
    val started = Aggregated.Default.withDetails(Seq(Detail.Updating("a", 0L, 100L), Detail.Indeterminate("b")))
    assertEquals(Result.Unknown, started.result)

    val progressed = started.update(Detail.Updating("a", 50L, 100L)).update(Detail.Success("b", 100L))
    // b has succeeded but a is still Updating, so the result stays Unknown.
    assertEquals(Result.Unknown, progressed.result)
    assertEquals(150L, progressed.processedUnits)
    assertEquals(200L, progressed.overallUnits)
    // value is processed units over overall units as a percentage: 150 of 200 gives 75.
    assertEquals(75, progressed.value)

    val done = progressed.update(Detail.Success("a", 100L))
    assertEquals(Result.Success, done.result)
    assertEquals(100, done.value)
    assertEquals(Seq("a", "b"), done.details.map(_.identifier))

    // a failure outweighs a cancellation, and nothing to do at all is a success
    assertEquals(Result.Failure, Aggregated.Default.withDetails(Seq(Detail.Canceled("a"), Detail.Failed("b", 1L, Reason.Unknown))).result)
    assertEquals(Result.Canceled, Aggregated.Default.withDetails(Seq(Detail.Canceled("a"), Detail.Success("b", 1L))).result)
    assertEquals(Result.Success, Aggregated.Default.withDetails(Seq.empty[Detail[String]]).result)
  }

  @Test
  def failingLeavesCompletedItemsAlone(): Unit = {
    val progress = Aggregated.Default.withDetails(Seq(Detail.Success("a1", 10L), Detail.Updating("a2", 5L, 10L), Detail.Updating("b1", 1L, 10L)))

    val busFailed = progress.failItemsMatching(_.startsWith("a"), Reason.fromErrorCode(4))
    // a1 had already succeeded and stays as it is. a2 matched while Updating, so it becomes Failed
    // with its overall 10 units and Reason(4). b1 did not match.
    assertEquals(Seq(Detail.Success("a1", 10L), Detail.Failed("a2", 10L, Reason(4)), Detail.Updating("b1", 1L, 10L)), busFailed.details)
    assertEquals(Result.Unknown, busFailed.result)

    // withUpdatingFailed fails every item still Updating, here b1, with Reason.Unknown, so nothing
    // is left open and the result becomes Failure.
    val finished = busFailed.withUpdatingFailed
    assertEquals(Result.Failure, finished.result)
    assertEquals(Detail.Failed("b1", 10L, Reason.Unknown), finished.details.last)
  }
}
