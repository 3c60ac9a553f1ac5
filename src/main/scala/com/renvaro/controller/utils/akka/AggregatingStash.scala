package com.renvaro.controller.utils.akka

import akka.actor.{Actor, Stash, StashAccess}
import akka.dispatch.Envelope
import com.renvaro.controller.utils.logging.Logging

import scala.annotation.tailrec
import scala.reflect.ClassTag

/**
 * Stash-extension that aggregates similar messages
 *
 * Implementing Actors define the message-type that is subject to aggregation. If, on any "stash", the threshold defined
 * in [[AggregatingStash#aggregationThreshold()]] is reached, then
 *
 * 1. All messages of the type [[AggregatingStash#A]] are extracted from the stash
 * 1. These messages are merged by calling [[AggregatingStash#aggregate()]]
 * 1. The one or more resulting messages are used to replace the originals in the stash.
 *
 *
 * ==Considerations regarding ordering of messages==
 * ''currently'': Messages that are processed after the aggregation will be appended at the end of the stash, and not
 * picked up before the aggregation is actually triggered. This could lead to out-of-order processing of messages!
 *
 * ==usage notes for implementing classes==
 * put the trait after 'with Stash'
 *
 * @example {{{
 * class MyActor extends Actor with Stash with AggregatingStash {
 *   ...
 * }
 * }}}
 *
 * @tparam A type of message to apply aggregation to.
 */
trait AggregatingStash[A] extends Stash {
  // Actor supplies context for the replacement envelopes, and Logging supplies logger.
  this: Actor with Logging ⇒

  /** erasure workaround, used to match messages of type [[A]] */
  protected[this] def aggregatedMessageClassTag: ClassTag[A]

  /**  The number of messages of type [[A]] that will trigger the aggregation. */
  protected[this] def aggregationThreshold: Int

  /**
   * Method that will be called when aggregation occurs.
   *
   * @return the aggregated message(s) or an empty Seq, which will result in the original messages to be discarded.
   */
  protected[this] def aggregate(messages: Seq[A]): Seq[AnyRef]

  /**
   * Aggregated messages take the position of the last A message. Example: stash [a1, x, a2, y]
   * becomes [x, aggregated..., y].
   */
  @tailrec
  private[this] def createNewStash(allEnvelopesToProcess: Vector[Envelope], remainingEnvelopesToProcess: Vector[Envelope], nonAggregatableEnvelopes: Vector[Envelope], messagesToAggregate: Vector[A], nonAggEnvelopesSinceLastAggMessage: Vector[Envelope]): Vector[Envelope] = {
    val ct = aggregatedMessageClassTag
    remainingEnvelopesToProcess match {
      // If aggregate returns an empty Seq, every A message is simply dropped from the stash.
      case Vector() ⇒
        // recursion anchor
        if (messagesToAggregate.nonEmpty) {
          // we have aggregations to perform
          val aggregatedMessages = aggregate(messagesToAggregate)
          logger.warn(
            s"Stash was aggregated! ${messagesToAggregate.size} message of type $ct " +
              s"${"became " + aggregatedMessages.size + " replacement message(s)."}"
          )
          // Replacement envelopes carry deadLetters as sender, so replying to sender() while
          // handling them reaches no original sender.
          val aggregatedEnvelopes = aggregatedMessages.map(m ⇒ Envelope(m, context.system.deadLetters))
          nonAggregatableEnvelopes ++ aggregatedEnvelopes ++ nonAggEnvelopesSinceLastAggMessage
        } else {
          // no aggregations occurred ever
          nonAggregatableEnvelopes ++ nonAggEnvelopesSinceLastAggMessage
        }
      // ClassTag matching checks only the runtime class, so type arguments of A are not checked.
      case Envelope(ct(typedMessage), _) +: tail ⇒
        // everything before this message stays in place, the message itself is collected for aggregation
        createNewStash(
          allEnvelopesToProcess,
          tail,
          nonAggregatableEnvelopes ++ nonAggEnvelopesSinceLastAggMessage,
          messagesToAggregate :+ typedMessage,
          Vector.empty
        )
      case envelope +: tail ⇒
        createNewStash(
          allEnvelopesToProcess,
          tail,
          nonAggregatableEnvelopes,
          messagesToAggregate,
          nonAggEnvelopesSinceLastAggMessage :+ envelope
        )
    }
  }

  private[this] def getStash(): Vector[Envelope] = StashAccess.getStash(this)

  private[this] def setStash(envelopes: Vector[Envelope]): Unit = StashAccess.setStash(this, envelopes)

  /** Drop-in replacement facilitating aggregation at threshold breach */
  final override def stash(): Unit = {
    // The current message is stashed first, so it counts toward the threshold and can be
    // aggregated itself.
    super.stash()
    val currentStash = getStash()
    // The threshold counts only stashed messages of type A. Aggregation reruns on each
    // stash while that count stays at or above it.
    val aggregatableCount = currentStash.count(e ⇒ aggregatedMessageClassTag.unapply(e.message).isDefined)
    if (aggregatableCount >= aggregationThreshold) {
      val newStash = createNewStash(currentStash, currentStash, Vector.empty, Vector.empty, Vector.empty)
      setStash(newStash)
    }
  }
}
