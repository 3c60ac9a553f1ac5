package com.renvaro.controller.utils.collection.mutable

import scala.collection.IterableLike
import scala.collection.generic._
import scala.collection.mutable.{ArrayBuffer, Builder, Queue}

class ReEvaluatingPriorityQueue[A](implicit val ord: Ordering[A])
  extends scala.collection.mutable.Iterable[A]
  with GenericOrderedTraversableTemplate[A, ReEvaluatingPriorityQueue]
  with IterableLike[A, ReEvaluatingPriorityQueue[A]]
  with Growable[A]
  with Builder[A, ReEvaluatingPriorityQueue[A]]
  with Serializable
  with Cloneable {
  import scala.math.Ordering.ordered

  final private val underlying = ArrayBuffer.empty[A]

  override protected[this] def newBuilder = new ReEvaluatingPriorityQueue[A]

  def length = underlying.length

  override def size = length

  override def isEmpty = underlying.isEmpty

  override def repr = this

  /** Removes all elements from the queue and returns them in priority order.
    *
    * @return a collection containing all the elements of the queue
    */
  def dequeueAll[B >: A, That](implicit bf: CanBuildFrom[_, B, That]): That = {
    val b = bf()
    while (!isEmpty)
      b += dequeue()

    b.result
  }

  /** Returns the first element in the queue, and removes this element
    * from the queue.
    *
    * @return the first element of the queue.
    */
  def dequeue(): A = dequeue(this.underlying)

  private def dequeue(array: ArrayBuffer[A]): A = {
    // Nothing is kept sorted, so each dequeue scans every element with the current ordering, O(n)
    // per call. An element whose priority changed after it was enqueued is ranked by its present
    // value. An empty buffer throws here.
    val mostUrgentElement = array.max
    // Removes only the first element equal to the maximum, so duplicates are dequeued one per
    // call.
    array -= mostUrgentElement
    mostUrgentElement
  }

  /** Adds an element to the queue.
    *
    * @param elem the element to add.
    */
  def enqueue(elem: A) {
    this.underlying += elem
  }

  // Yields the elements in priority order by dequeuing from a copy of the queue.
  override def iterator = new Iterator[A] {
    // Dequeues from a snapshot so iterating never drains the queue; later enqueues are not seen.
    private val cloned = underlying.clone()

    override def hasNext: Boolean = !cloned.isEmpty

    override def next(): A = dequeue(cloned)
  }

  def reverseIterator = reverse.iterator

  /** Returns a queue with the same elements and the inverted ordering.
    *
    * @return  the reversed queue.
    */
  def reverse: ReEvaluatingPriorityQueue[A] = {
    val reverseQueue = new ReEvaluatingPriorityQueue[A]()(new Ordering[A] {
      def compare(x: A, y: A): Int = ord.compare(y, x)
    })
    underlying.foreach(reverseQueue += _)
    reverseQueue
  }

  /** The hashCode method always yields an error, since it is not
    * safe to use mutable queues as keys in hash tables.
    *
    * @return never returns.
    */

  override def hashCode(): Int =
    throw new UnsupportedOperationException("Unsuitable as hash key")

  def result() = this

  def clear() { underlying.clear() }

  def orderedCompanion = ReEvaluatingPriorityQueue

  /**
   * The passed comparator is ignored; the queue's own ordering always decides.
   */
  override def min[B >: A](implicit cmp: Ordering[B]): A = underlying.min(ord)
  override def max[B >: A](implicit cmp: Ordering[B]): A = underlying.max(ord)
  override def head = max(ord)
  override def last = min(ord)

  def +=(elem: A): this.type = {
    underlying += elem
    this
  }

  /**
   * Keeps insertion order, not priority order, as do toString and toList.
   */
  def toQueue: Queue[A] = new Queue[A] ++= this.underlying

  override def toString() = underlying.mkString("ReEvaluatingPriorityQueue(",", ",")")

  override def toList = this.underlying.toList

  override def clone(): ReEvaluatingPriorityQueue[A] =
    // Refills through the priority-ordered iterator; the elements themselves are not copied.
    new ReEvaluatingPriorityQueue[A] ++= this.iterator
}

object ReEvaluatingPriorityQueue extends OrderedTraversableFactory[ReEvaluatingPriorityQueue] with Serializable {
  def newBuilder[A](implicit ord: Ordering[A]) = new ReEvaluatingPriorityQueue[A]
  implicit def canBuildFrom[A](implicit ord: Ordering[A]): CanBuildFrom[Coll, A, ReEvaluatingPriorityQueue[A]] = new GenericCanBuildFrom[A]
}
