/*
 * Drives a fixed-interval tick/tock cycle for a set of puzzle piece actors and publishes the
 * process runtime (wall time since start minus time spent paused) to the information model on
 * every tick. The actor moves between states by `become`: idle, waitingForTocks, pausing, paused
 * and stopping, each a closure carrying its own immutable state. Every state handles Terminated
 * for the watched actors, and the clock stops itself once none remain. A scheduler started in
 * preStart sends InternalTick; it is cancelled on pause or stop and recreated on resume or reset.
 * Pause and stop requests arriving mid-cycle wait for the outstanding Tocks before finishing.
 */
package com.valsavel.bpc.fbs

import scala.annotation.elidable
import akka.actor._
import org.joda.time.Duration
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.utils.akka.AkkaLogging
import scala.collection.immutable.SortedMap
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.realm.BpcGenericElements._
import com.renvaro.controller.common.informationmodel.realm.UnitRealm
import com.renvaro.controller.common.informationmodel.variables.{ValueType, VariableValue}
import com.renvaro.controller.utils.time._
import scala.concurrent.duration.{DurationLong, FiniteDuration}
import com.valsavel.bpc.fbs.api.Nanos
import com.valsavel.bpc.fbs.api.PuzzlePieceMessage.ResetPIDMemory

final class Clock(informationModelRoot: ActorRef,
                  unitRealm: UnitRealm,
                  tickInterval: FiniteDuration,
                  targetActors: Clock.Actors) extends Actor with AkkaLogging {
  import context._
  import Clock._

  /**
   * The parent receives Message.Stopped whenever this clock stops itself.
   */
  private[this] def processServiceActor = parent

  @elidable(elidable.ASSERTION) private[this] def assertProcessServiceActorSender(message: Message): Unit = {}

  /**
   * First InternalTick fires one interval after creation and then every interval; the resulting
   * Cancellable must be stored in `scheduler` so pause and stop can cancel it.
   */
  private[this] def createScheduler = system.scheduler.schedule(tickInterval, tickInterval)(self ! InternalTick)

  /**
   * Runs after construction, so the placeholder `scheduler` is replaced here; watching every
   * target makes their deaths arrive as Terminated messages in whichever state is active.
   */
  override def preStart() {
    scheduler = createScheduler
    targetActors foreach watch
    // Start time is taken now and paused time begins at zero, so the first tick reports roughly
    // one tickInterval of runtime.
    become(idle(System.nanoTime(), 0L, targetActors))
  }

  override def postStop() {
    scheduler.cancel()
  }

  /**
   * An empty partial function: all real handling lives in the behaviours installed with `become`,
   * and preStart installs idle before any message is processed.
   */
  def receive: Receive = Map.empty

  /**
   * Shared exit for every state once no target actor is left: cancels ticking, tells the parent,
   * then stops this actor.
   */
  private[this] def stopSinceAllTargetActorsDeceased(when: String) {
    scheduler.cancel()
    logger.error(s"All target actors have deceased when clock was in state $when. Stopping Clock.")
    processServiceActor ! Message.Stopped
    stop(self)
  }

  /**
   * Builds both per-cycle outputs from one timestamp so the Tick and the written runtime agree.
   * Example: started 10 s ago with 3 s paused in total gives Tick(7,000,000,000) and a runtime
   * write of 7 s.
   */
  private[this] def prepareTickAndWriteMessage(now: Nanos,
                                               startClockNanos: Nanos,
                                               pausedNanos: Nanos): (Message.Tick, AddressedV2[Write[Duration]]) = {
    // Raw elapsed nanoseconds include paused intervals, so they are subtracted on the next line to
    // get running time.
    val nanosSinceStart = nanosSince(now, startClockNanos)
    val runningNanosSinceStart = nanosSinceStart - pausedNanos
    val runtime = runningNanosSinceStart.nanos.asJoda

    val path = unitRealm.processRuntime.path
    implicit val data = SessionData.defaultSystem
    // The write targets the unit realm's processRuntime variable, carrying the running time as a
    // Joda Duration value.
    val writeMessage = AddressedV2(path, data, Write(VariableValue(runtime)(ValueType.DurationValueType)))

    (Message.Tick(runningNanosSinceStart), writeMessage)
  }

  /**
   * Waits for the next InternalTick with no cycle in progress; pausedNanos is the total time spent
   * paused so far.
   */
  private[this] def idle(startClockNanos: Nanos,
                         pausedNanos: Nanos,
                         livingActors: Actors): Receive = {
    case InternalTick =>
      val now = System.nanoTime()

      // Every living actor gets a Tick here, since no actor can still be skipped when idle is
      // entered.
      val (tick, writeRunningMsg) = prepareTickAndWriteMessage(now, startClockNanos, pausedNanos = pausedNanos)

      informationModelRoot ! writeRunningMsg

      livingActors foreach (_ ! tick) // promotes the next cycle by allowing all function blocks to execute once

      // Every actor just ticked is owed a Tock, so tocksAwaiting starts as the full living set and
      // the per-cycle timings start empty.
      become(waitingForTocks(startClockNanos,
                             pausedNanos = pausedNanos,
                             lastTickIssued = now,
                             livingActors = livingActors,
                             tocksAwaiting = livingActors,
                             skippedActors = Set.empty,
                             functionBlockExecutionMillis = SortedMap.empty))

    // Losing a watched actor only shrinks the set that future Ticks are sent to; no cycle is
    // running, so nothing else changes.
    case Terminated(terminatedActor) =>
      val remainingLivingActors = livingActors - terminatedActor
      if (remainingLivingActors.isEmpty)
        stopSinceAllTargetActorsDeceased("idle")
      else
        become(idle(startClockNanos, pausedNanos, remainingLivingActors))

    // No cycle is outstanding, so the clock can stop at once after telling every actor to stop and
    // notifying the parent.
    case Message.AcknowledgedStop =>
      scheduler.cancel()
      livingActors foreach (_ ! PuzzlePieceActor.Message.Stop)
      processServiceActor ! Message.Stopped
      logger.info("Clock stopped.")
      stop(self)

    // Pause time starts counting now and is added to pausedNanos on Resume, keeping runtime frozen
    // while paused.
    case Message.Pause =>
      scheduler.cancel()
      livingActors foreach (_ ! PuzzlePieceActor.Message.Pause)
      logger.info("Clock paused.")
      become(paused(startClockNanos, lastPausedNanos = pausedNanos, startPauseNanos = System.nanoTime(), livingActors = livingActors))
  }

  /**
   * A cycle is in progress. tocksAwaiting holds actors ticked this cycle that have not answered;
   * skippedActors holds actors that missed an earlier deadline, get no Ticks, and must still send
   * a Tock before the cycle can complete.
   */
  private[this] def waitingForTocks(startClockNanos: Nanos,
                                    pausedNanos: Nanos,
                                    lastTickIssued: Nanos,
                                    livingActors: Actors,
                                    tocksAwaiting: Actors,
                                    skippedActors: Actors,
                                    functionBlockExecutionMillis: SortedMap[ActorRef, Long] ): Receive = {

    {
      // When both sets become empty the cycle is complete and the clock returns to idle; otherwise
      // the sender's response time in ms is recorded and the remaining sets are kept.
      case Message.Tock =>
        handleTocks(lastTickIssued, tocksAwaiting, skippedActors)(
          onNoTocksOutstanding = responseMillis => {
            logger.debug(f"It took $responseMillis%3s ms to complete all (${targetActors.size}) puzzle piece actor tick-tocks.")
            become(idle(startClockNanos, pausedNanos = pausedNanos, livingActors = livingActors))
          },
          onTocksOutstanding = (responseMillis, remainingTocksAwaiting, remainingSkippedActors) =>
            become(waitingForTocks(startClockNanos,
                                   pausedNanos = pausedNanos,
                                   lastTickIssued = lastTickIssued,
                                   tocksAwaiting = remainingTocksAwaiting,
                                   livingActors = livingActors,
                                   skippedActors = remainingSkippedActors,
                                   functionBlockExecutionMillis = functionBlockExecutionMillis + (sender() -> responseMillis))))

      // A dead actor is removed from all three sets; if that leaves nothing awaited or skipped,
      // the cycle counts as complete.
      case Terminated(terminatedActor) =>
        val remainingLivingActors = livingActors - terminatedActor
        val remainingTocksAwaiting = tocksAwaiting - terminatedActor
        val remainingSkippedActors = skippedActors - terminatedActor // we might stop a skipped actor

        if (remainingLivingActors.isEmpty)
          stopSinceAllTargetActorsDeceased("waiting for tocks")
        else if (remainingTocksAwaiting.isEmpty && remainingSkippedActors.isEmpty) {
          val responseMillis = millisSince(System.nanoTime(), lastTickIssued)
          logger.info(terminatedActor + " deceased. " +
                      "This was the last actor whose Tock was missing. " +
                      s"This completes the waiting-for-tocks behaviour. " +
                      s"It took $responseMillis ms to complete the puzzle piece actor tick-tocks. ")
          become(idle(startClockNanos, pausedNanos, remainingLivingActors))
        } else {
          logger.info(terminatedActor + " is deceased. Waiting for the remaining tocks.")

          become(waitingForTocks(startClockNanos,
                                 pausedNanos = pausedNanos,
                                 lastTickIssued = lastTickIssued,
                                 tocksAwaiting = remainingTocksAwaiting,
                                 livingActors = remainingLivingActors,
                                 skippedActors = remainingSkippedActors,
                                 functionBlockExecutionMillis = functionBlockExecutionMillis))
        }

      // The next tick arrived before all Tocks did. Example: living {A, B, C}, only C silent: C
      // joins skippedActors, only A and B get this Tick, and idle is not reached again until C
      // finally sends a Tock.
      case InternalTick =>
        val now = System.nanoTime()

        tocksAwaiting foreach (actor => logger.warn(s"Puzzle piece '$actor' did not respond in time and will be skipped in the next Tick-Tock cycles until it responses with a Tock."))
        val totalSkippedActors = skippedActors ++ tocksAwaiting
        // Actors still owing a Tock are excluded so they are not flooded with Ticks they cannot
        // keep up with.
        val unskippedActors = livingActors -- totalSkippedActors

        val (tick, writeRunningMsg) = prepareTickAndWriteMessage(now, startClockNanos, pausedNanos = pausedNanos)

        informationModelRoot ! writeRunningMsg

        unskippedActors foreach (_ ! tick) // promotes the next cycle by allowing all function blocks to execute once

        // Timings restart because a new cycle begins; skipped actors carry over until they answer.
        become(waitingForTocks(startClockNanos,
                               pausedNanos = pausedNanos,
                               lastTickIssued = now,
                               livingActors = livingActors,
                               tocksAwaiting = unskippedActors,
                               skippedActors = totalSkippedActors,
                               functionBlockExecutionMillis = SortedMap.empty))

      // Outstanding Tocks are still collected in stopping, so Message.Stopped reaches the parent
      // only after they arrive or their actors die.
      case Message.AcknowledgedStop =>
        logger.info("Stopping clock while waiting for tocks.")
        scheduler.cancel()
        livingActors foreach (_ ! PuzzlePieceActor.Message.Stop)
        become(stopping(lastTickIssued = lastTickIssued, tocksAwaiting = tocksAwaiting, skippedActors = skippedActors))

      // The pause time starts now, but the clock only reaches paused after the current cycle's
      // outstanding Tocks are in.
      case Message.Pause =>
        logger.info("Pausing clock while waiting for tocks..")
        scheduler.cancel()
        livingActors foreach (_ ! PuzzlePieceActor.Message.Pause)
        become(pausing(startClockNanos,
                       pausedNanos = pausedNanos,
                       lastTickIssued = lastTickIssued,
                       startPauseNanos = System.nanoTime(),
                       livingActors = livingActors,
                       tocksAwaiting = tocksAwaiting,
                       skippedActors = skippedActors,
                       functionBlockExecutionMillis = functionBlockExecutionMillis))
    }
  }

  /**
   * Shared Tock bookkeeping for the waitingForTocks, pausing and stopping states. Removes the
   * sender from both sets, measures response time since the last Tick rounded up to whole
   * milliseconds, and calls exactly one continuation depending on whether anything remains
   * outstanding.
   */
  private[this] def handleTocks(lastTickIssued: Nanos,
                                tocksAwaiting: Actors,
                                skippedActors: Actors)
                               (onNoTocksOutstanding: Long => Unit,
                                onTocksOutstanding: (Long, Actors, Actors) => Unit) {
    val responseMillis = millisSince(System.nanoTime(), lastTickIssued)
    // Read once while handling the current message; the continuations also use sender()
    // synchronously, so it refers to the same Tock sender.
    val tockActor = sender()
    val remainingTocksAwaiting = tocksAwaiting - tockActor
    if (skippedActors contains tockActor) logger.info("Received a Tock message from a previously skipped actor: " + tockActor)
    val remainingSkippedActors = skippedActors - tockActor // a Tock from a skipped actor reintroduces it to the regime

    // Both sets must be empty: a cycle is not complete while any skipped actor has yet to answer.
    if (remainingTocksAwaiting.isEmpty && remainingSkippedActors.isEmpty)
      onNoTocksOutstanding(responseMillis)
    else
      onTocksOutstanding(responseMillis, remainingTocksAwaiting, remainingSkippedActors)
  }

  /**
   * A Pause arrived mid-cycle; ticking is already cancelled and this state drains the outstanding
   * Tocks before entering paused, keeping startPauseNanos from the moment Pause arrived.
   */
  private[this] def pausing(startClockNanos: Nanos,
                            pausedNanos: Nanos,
                            lastTickIssued: Nanos,
                            startPauseNanos: Nanos,
                            livingActors: Actors,
                            tocksAwaiting: Actors,
                            skippedActors: Actors,
                            functionBlockExecutionMillis: SortedMap[ActorRef, Long] ): Receive = {

    {
      // Finishing the drain moves to paused with the same startPauseNanos, so the draining time
      // counts as paused time.
      case Message.Tock =>
        handleTocks(lastTickIssued, tocksAwaiting, skippedActors)(
          onNoTocksOutstanding = _ => {
            logger.info("Clock paused.")
            become(paused(startClockNanos, lastPausedNanos = pausedNanos, startPauseNanos = startPauseNanos, livingActors = livingActors))
          },
          onTocksOutstanding = (responseMillis, remainingTocksAwaiting, remainingSkippedActors) =>
            become(pausing(startClockNanos,
                           pausedNanos = pausedNanos,
                           lastTickIssued = lastTickIssued,
                           startPauseNanos = startPauseNanos,
                           livingActors = livingActors,
                           tocksAwaiting = remainingTocksAwaiting,
                           skippedActors = remainingSkippedActors,
                           functionBlockExecutionMillis = functionBlockExecutionMillis + (sender() -> responseMillis)))
        )

      // Same removal rule as in waitingForTocks, but completion here leads to paused instead of
      // idle.
      case Terminated(terminatedActor) =>
        val remainingLivingActors = livingActors - terminatedActor
        val remainingTocksAwaiting = tocksAwaiting - terminatedActor
        val remainingSkippedActors = skippedActors - terminatedActor // we might stop a skipped actor

        if (remainingLivingActors.isEmpty)
          stopSinceAllTargetActorsDeceased("pausing")
        else if (remainingTocksAwaiting.isEmpty && remainingSkippedActors.isEmpty) {
          val responseMillis = millisSince(System.nanoTime(), lastTickIssued)
          logger.info(s"It took $responseMillis ms to complete all but one puzzle piece actor tick-tocks. " +
                      terminatedActor + " is deceased in the meantime. Pausing Clock.")
          become(paused(startClockNanos,
                        lastPausedNanos = pausedNanos,
                        startPauseNanos = startPauseNanos,
                        livingActors = remainingLivingActors))
        } else {
          logger.info(terminatedActor + " is deceased while pausing Clock. Waiting for the remaining tocks.")

          become(pausing(startClockNanos,
                         pausedNanos = pausedNanos,
                         lastTickIssued = lastTickIssued,
                         startPauseNanos = startPauseNanos,
                         tocksAwaiting = remainingTocksAwaiting,
                         livingActors = remainingLivingActors,
                         skippedActors = remainingSkippedActors,
                         functionBlockExecutionMillis = functionBlockExecutionMillis))
        }

      // The scheduler was cancelled when pausing began, so only the actors need stopping before
      // draining Tocks in stopping.
      case Message.AcknowledgedStop =>
        logger.info("Stopping clock while pausing.")
        livingActors foreach (_ ! PuzzlePieceActor.Message.Stop)
        become(stopping(lastTickIssued = lastTickIssued, tocksAwaiting = tocksAwaiting, skippedActors = skippedActors))

      // Resuming before the drain finished returns to waitingForTocks, adding the time spent
      // pausing to pausedNanos so runtime skips it.
      case Message.Resume =>
        logger.info("Clock resumed.")
        scheduler = createScheduler
        livingActors foreach (_ ! PuzzlePieceActor.Message.Resume)
        become(waitingForTocks(startClockNanos,
          pausedNanos = pausedNanos + nanosSince(System.nanoTime(), since = startPauseNanos),
          lastTickIssued = lastTickIssued,
          livingActors = livingActors,
          tocksAwaiting = tocksAwaiting,
          skippedActors = skippedActors,
          functionBlockExecutionMillis = functionBlockExecutionMillis))
    }
  }

  /**
   * No cycle in progress and no scheduler running; lastPausedNanos is the paused total before this
   * pause, startPauseNanos when this pause began.
   */
  private[this] def paused(startClockNanos: Nanos,
                           lastPausedNanos: Nanos,
                           startPauseNanos: Nanos,
                           livingActors: Actors): Receive = {

    {
      case Message.Resume =>
        logger.info("Clock resumed.")
        scheduler = createScheduler
        livingActors foreach (_ ! PuzzlePieceActor.Message.Resume)
        // Example: 2 s paused earlier and this pause lasted 5 s gives pausedNanos of 7 s, so the
        // next runtime continues where it froze.
        become(idle(startClockNanos,
                    pausedNanos = lastPausedNanos + nanosSince(System.nanoTime(), since = startPauseNanos),
                    livingActors))

      // Nothing is outstanding while paused, so the stop completes immediately.
      case Message.AcknowledgedStop =>
        livingActors foreach (_ ! PuzzlePieceActor.Message.Stop)
        processServiceActor ! Message.Stopped
        logger.info("Clock stopped.")
        stop(self)

      case Terminated(terminatedActor) =>
        val remainingLivingActors = livingActors - terminatedActor

        if (remainingLivingActors.isEmpty)
          stopSinceAllTargetActorsDeceased("paused")
        else
          become(paused(startClockNanos, lastPausedNanos = lastPausedNanos, startPauseNanos = startPauseNanos, remainingLivingActors))

      // Reset is only handled while paused: each actor gets a PID memory reset followed by Resume,
      // and the clock restarts from a fresh start time with zero paused time, so runtime begins
      // again near zero.
      case Message.Reset =>
        logger.info("Clock reset.")
        scheduler = createScheduler
        livingActors.foreach{livingactor =>
          livingactor ! ResetPIDMemory(SessionData.defaultSystem)
          livingactor ! PuzzlePieceActor.Message.Resume
        }
        become(idle(System.nanoTime(), 0L, livingActors))
    }
  }

  /**
   * Ticking has stopped; the clock waits for the last Tocks and stops once none are outstanding.
   * Deaths of actors not in either set are ignored here.
   */
  private[this] def stopping(lastTickIssued: Nanos,
                             tocksAwaiting: Actors,
                             skippedActors: Actors): Receive = {

    {
      case Message.Tock =>
        handleTocks(lastTickIssued, tocksAwaiting, skippedActors)(
          onNoTocksOutstanding = _ => {
            processServiceActor ! Message.Stopped
            logger.info("Clock stopped.")
            stop(self)
          },
          onTocksOutstanding = (_, remainingTocksAwaiting, remainingSkippedActors) =>
            become(stopping(lastTickIssued = lastTickIssued, tocksAwaiting = remainingTocksAwaiting, skippedActors = remainingSkippedActors))
        )

      // When the dying actor was the last one awaited or skipped, the stop finishes through the
      // shared exit, which logs an error and notifies the parent.
      case Terminated(terminatedActor) =>
        val remainingTocksAwaiting = tocksAwaiting - terminatedActor
        val remainingSkippedActors = skippedActors - terminatedActor // we might stop a skipped actor

        if (remainingTocksAwaiting.isEmpty && remainingSkippedActors.isEmpty)
          stopSinceAllTargetActorsDeceased("stopping")
        else {
          logger.info(terminatedActor + " is deceased while stopping Clock. Waiting for the remaining tocks.")
          become(stopping(lastTickIssued = lastTickIssued, tocksAwaiting = remainingTocksAwaiting, skippedActors = remainingSkippedActors))
        }
    }
  }

  /**
   * Placeholder that reports itself already cancelled so the field has a value during
   * construction; preStart and resume/reset overwrite it with a live schedule.
   */
  private[this] var scheduler: Cancellable =
    new Cancellable {
      def cancel() = true
      def isCancelled = true
    }

}

object Clock {

  /**
   * The protocol with the parent and the puzzle piece actors: the parent sends AcknowledgedStop,
   * Pause, Resume and Reset and receives Stopped; actors receive Tick and answer with Tock.
   */
  sealed trait Message extends ADT
  object Message extends Serializable {
    case object AcknowledgedStop extends Message
    case object Stopped extends Message

    case object Pause extends Message
    case object Resume extends Message

    /**
     * tNanos is running time since start with paused intervals excluded, not wall-clock time.
     */
    case class Tick(tNanos: Nanos) extends Message
    case object Tock extends Message

    case object Reset extends Message

  }
  /**
   * Sent only by this clock's own scheduler to itself, so it is private to the companion.
   */
  private[Clock] case object InternalTick

  /**
   * A set, so adding and removing an actor is idempotent and duplicate Tocks from one actor have
   * no extra effect.
   */
  private[Clock] type Actors = Set[ActorRef]

  private def nanosSince(now: Nanos, since: Nanos): Nanos = now - since

  /**
   * Rounds up to whole milliseconds: 1,500,001 ns gives 2 ms and 0 ns gives 0 ms.
   */
  private def millisSince(now: Nanos, since: Nanos): Long = (nanosSince(now, since) / 1000.0 / 1000.0).ceil.toLong

  def props(informationModelRoot: ActorRef, unitRealm: UnitRealm, tickInterval: FiniteDuration, targetActors: Actors): Props =
    Props(new Clock(informationModelRoot, unitRealm, tickInterval, targetActors))
}
