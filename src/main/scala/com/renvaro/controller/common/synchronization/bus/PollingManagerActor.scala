package com.renvaro.controller.common.synchronization.bus

import akka.actor.{Actor, ActorRef, Cancellable}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.modbus.api.{RegisterAddress, UnitAddress}
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggerFactory}
import com.renvaro.controller.utils.unsigned._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.collection.mutable.{Set => MutableSet, Map => MutableMap}
import scala.collection.{SortedSet, mutable}
import scala.collection.generic.CanBuildFrom
import scala.language.postfixOps
import scala.math.Ordering.Implicits._
import scala.concurrent.duration._

/**
 * This class makes sure, that only values that are actually used are read from a device.
 * This is done as follows:
 * -> every value that either has a minPollrate or is somewhere on the path to a subscription get's into the poll list
 * -> each of these values gets a poll interval computed from it's minPollRate or, if the path is subscribed, from it's maxPollRate
 *   -> the actual poll interval of a value is the maximum(due to the implementation sense smallest) of all it's
 *      associated intervals
 * -> then the values are coalesced into PollGroups (consecutive chunks of data in the device)
 *   -> the grouping is done taking the actual intervals into account (only values that probably need the same poll
 *      interval get into the same PollGroup)
 * -> the actual interval of a group is the interval of it's values (see above)
 */
class PollingManagerActor(synch: ActorRef)(implicit val loggerFactory: LoggerFactory) extends Actor with DefaultLogging {
  import PollingManagerActor._

  private val subscriptions: MutableSet[Path] = MutableSet.empty
  /**
   * Counts polls sent to synch and not yet answered. The key is the full group value including its
   * interval, so a regrouped group starts at zero.
   */
  private val queuedPolls  : MutableMap[PollGroup, Int] = MutableMap.empty

  /**
   * Until AllValues arrives, subscriptions, responses and ticks are only logged and dropped. A
   * later AllValues is only logged as well.
   */
  override def receive: Receive = initial orElse unhandled

  /**
   * Initializes the polled values, as long as this is not done with the poll group creation schedule will not start
   * @return
   */
  private def initial: Receive = {
    case AllValues(values) =>
      initializeValues(values)
      context.become(initialized orElse unhandled)
  }

  /**
   * Central message dispatching of this Actor
   * @return
   */
  private def initialized: Receive = {
    case AddSubscription(path) => addSubscription(path)
    case RemoveSubscription(path) => removeSubscription(path)
    case PollResponseReceived(group) => pollFinished(group)
    case group: PollGroup =>
      // At most one poll per group is outstanding. Ticks arriving before its PollResponseReceived
      // are dropped, so until that response arrives the group is not sent again.
      if (isQueueingAllowedFor(group)) {
        synch ! group
        pollQueued(group)
      }
  }

  /**
   * Initializes the internal state with the provided initial set of PollValues, starts polling
   * @param values the values to initialize the PollScheduler and PolledValues
   */
  private def initializeValues(values: Seq[PollValue]): Unit = {
    // Values and groups must be set before scheduling, because the scheduler reads pollGroups.
    PolledValues.setValues(values)
    PollScheduler.startPollScheduling(self)
  }

  /**
   * Used to check before scheduling a poll actually sends the PollGroup to the receiver
   * @param group the PollGroup scheduled for polling
   * @return
   * @note Having multiple updates for one PollGroup in the queue is redundant, as values will only be taken from the
   *       last response -- however, we do not track which values exactly have been requested up to now...
   */
  @inline
  private def isQueueingAllowedFor(group: PollGroup): Boolean = !queuedPolls.get(group).exists(_ > 0)

  /**
   * Notes the fact that a poll group has been queued for sending
   * @param group the PollGroup that has been scheduled for polling
   */
  private def pollQueued(group: PollGroup) {
    queuedPolls += (group -> (1 + queuedPolls.getOrElse(group, 0)))
  }

  /**
   * Enables PollGroup queueing as this group has been successfully received before
   * @param group the poll group from which we have just received the HR values
   */
  private def pollFinished(group: PollGroup) {
      queuedPolls.get(group) match {
        case Some(1) =>  // this is the last queued response
          queuedPolls -= group
        case Some(count) =>
          queuedPolls += (group -> (count - 1))
        case None =>
          logger.warn(s"Received response for group that has never been enqueued for polling: $group")
      }
  }

  /**
   * Fallback message handler logging unhandled messages
   * @return
   */
  private def unhandled: Receive = {
    case unknownMessage => logger.warn(s"Unhandled message in PollingManagerActor: $unknownMessage")
  }

  /**
   * Effectively adds a subscription to the manager
   * @param path the path to subscribe
   */
  def addSubscription(path: Path) {
    // Added before any group is built, so intervalForValues and hasSubscriptions already see the
    // new subscription and use its maxRate.
    subscriptions += path
    // valueByPath only succeeds for paths among the values set by AllValues; any other path makes
    // the lookup throw.
    val oldGroup = PolledValues.groupByPath(path)
    val value = PolledValues.valueByPath(path)
    if (oldGroup.isEmpty) { //the group was not polled before -> need to coalesce
      // A group whose end address equals the value's start can take the value at its tail.
      val oldGroupToAppendTo: Option[PollGroup]  = PolledValues.groupByAppendableAddress(value.slaveId, value.registerAddress)
      // A group starting right after the value's last register can take the value at its head,
      // e.g. a value at 13 of length 2 looks for a group at 15.
      val oldGroupToPrependTo: Option[PollGroup] = PolledValues.groupByAddress(value.slaveId, value.registerAddress + value.length.toUShort)

      val newGroup: PollGroup = (oldGroupToAppendTo, oldGroupToPrependTo) match {
        // Paths are joined in address order because createGroup takes the start address from the
        // first value and sums the lengths.
        case (Some(leftGroup), Some(rightGroup))  => createGroup((leftGroup.paths :+ value.path) ++ rightGroup.paths map PolledValues.valueByPath)
        case (Some(leftGroup), None)              => createGroup((leftGroup.paths :+ value.path) map PolledValues.valueByPath)
        case (None, Some(rightGroup))             => createGroup((value.path +: rightGroup.paths) map PolledValues.valueByPath)
        case (None, None)                         => createGroup(Seq(value))
      }
      // Tasks are keyed by the whole group value, so the replaced groups must be cancelled under
      // their old value. Cancelling a group that has no task does nothing.
      PollScheduler.cancel(oldGroupToAppendTo)
      PollScheduler.cancel(oldGroupToPrependTo)
      PolledValues.batch(oldGroupToAppendTo.toSeq ++ oldGroupToPrependTo.toSeq, Seq(newGroup))
      PollScheduler.schedule(Some(newGroup), self)
    }
    else { // the group was polled before -> only need to recompute it's polling interval
      // The members are unchanged, so only the interval is recomputed, now using maxRate for the
      // new subscription.
      val interval = PollScheduler.intervalForValues(oldGroup.get.paths map PolledValues.valueByPath)
      val newGroup = oldGroup.get.copy(interval = interval)
      PollScheduler.cancel(oldGroup)
      PolledValues.batch(Seq(oldGroup.get), Seq(newGroup))
      PollScheduler.schedule(Some(newGroup), self)
    }
  }

  /**
   * Splits the provided group at (or after) the indicated path and returnes the two splitted halfs, or just the
   * remainders. If the value of the path is polled, returns the group with a recomputed interval, as no splitting
   * is needed.
   * @param oldGroup the group to split
   * @param path the path indicating the split position
   * @return the first and/or the second half of the split
   */
  def splitGroupAt(oldGroup: Option[PollGroup], path: Path): (Option[PollGroup], Option[PollGroup]) = oldGroup match {
    case Some(group) =>
      val value = PolledValues.valueByPath(path)
      // The value stays polled for its own minRate, so the members stay the same and only interval
      // and hasSubscriptions are recomputed without the removed subscription.
      if (value.minRate > 0)
        (Some(createGroup(group.paths map PolledValues.valueByPath)), None)
      else if (group.registerAddress == value.registerAddress || value.registerAddress == group.registerAddress + group.length.toUShort - value.length.toUShort) { //removing the first or the last
        val newValues = group.paths.filterNot(_ == path) map PolledValues.valueByPath
        if (newValues.nonEmpty) (Some(createGroup(newValues)), None) else (None, None)
      }
      else {
        // A middle value splits the group in two. This relies on paths being in address order;
        // both halves are non-empty because the value is neither first nor last.
        val left = createGroup(group.paths.takeWhile(_ != value.path) map PolledValues.valueByPath)
        val right = createGroup(group.paths.dropWhile(_ != value.path).drop(1) map PolledValues.valueByPath)
        (Some(left), Some(right))
      }
    case None => (None, None)
  }

  /**
   * Effectively removes a subscription from the manager
   * @param path the path to unsubscribe
   * @note In case the value belonging to the path is polled itself, only recompute the polling interval. Else perform
   *       a split at it's position (at max. two groups remain)
   */
  def removeSubscription(path: Path): Unit = {
    // Removed first, so the recomputed groups no longer count this path with its maxRate.
    subscriptions -= path
    val oldGroup = PolledValues.groupByPath(path)
    // For a path that is not polled, both halves are None and nothing changes.
    val (leftGroup, rightGroup) = splitGroupAt(oldGroup, path)
    PolledValues.batch(oldGroup.toSeq, leftGroup.toSeq ++ rightGroup.toSeq)
    PollScheduler.cancel(oldGroup)
    PollScheduler.schedule(leftGroup, self)
    PollScheduler.schedule(rightGroup, self)
  }

  /**
   * The standard way to create a poll group. Ensures it's invariants.
   * @param values the values (!!!in coalesce order!!!) to include in the group
   * @return the newly created PollGroup
   */
  def createGroup(values: Seq[PollValue]): PollGroup = {
    require(values.nonEmpty, "Passed value list MUST NOT be empty!")
    val headValue = values.head
    // The group starts at the first value and spans the sum of the lengths, so values must be
    // contiguous and ascending: 10 (length 2) and 12 (length 3) give a group at 10 of length 5.
    // hasSubscriptions reflects the subscriptions at creation time.
    PollGroup(
      slaveId           = headValue.slaveId,
      registerAddress   = headValue.registerAddress,
      length            = values.foldLeft(0)(_ + _.length),
      paths             = values.toVector.map(_.path),
      interval          = PollScheduler.intervalForValues(values),
      hasSubscriptions  = values.map(_.path) exists subscriptions.contains
    )
  }

  /**
   * Clears the polling state before the actor is restarted
   */
  override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
    // Tasks of this instance keep sending to self, which survives the restart. The new instance
    // has its own PollScheduler and cannot reach these tasks, so they must be cancelled here. The
    // new instance starts in initial again and waits for AllValues.
    super.preRestart(reason, message)
    cleanup()
  }

  /**
   * Clears the polling state when the actor is stopped
   */
  override def postStop(): Unit = {
    super.postStop()
    cleanup()
  }

  /**
   * Cancels all scheduled polls and resets values, subscriptions and queued polls
   */
  def cleanup(): Unit = {
    PollScheduler.cleanup()
    PolledValues.cleanup()
    subscriptions.clear()
    queuedPolls.clear()
  }

  /**
   * The PollScheduler that enables coalesced polling for subscribed paths and complete coalesced polling.
   * It's main functions are:
   * -> initially source the polling of all coalesced polling groups
   * -> remove polling tasks of outdated poll groups
   * -> schedule new polling groups
   *
   * It's functionality depends heavily on some functions of
   * [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PolledValues PolledValues]] returning
   * meaningful, up-to-date [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollGroup]]s
   *
   */
  object PollScheduler {
    private val internalTasks = MutableMap.empty[PollGroup, Cancellable]

    /**
     * A snapshot; later changes to the tasks do not show in it.
     */
    def tasks: collection.Map[PollGroup, Cancellable] = internalTasks.toMap

    def cleanup(): Unit = {
      internalTasks.values.foreach(_.cancel())
      internalTasks.clear()
    }

    def startPollScheduling(manager: ActorRef): Unit = {
      // Cancels tasks from an earlier start so that no group is polled twice.
      cleanup()
      PolledValues.pollGroups.foreach { case (_, groups) =>
        groups
          .sortBy(_.interval)
          .withFilter(_.interval > 0.seconds)
          .foreach(group => schedule(Some(group), manager))
      }
    }

    def cancel(groupOpt: Option[PollGroup]): Unit = groupOpt foreach { group =>
      internalTasks.get(group).foreach(_.cancel())
      internalTasks -= group
    }

    def schedule(groupOpt: Option[PollGroup], manager: ActorRef): Unit = groupOpt collect { case group if group.interval > 0.seconds =>
      // The task runs on the global execution context, outside the actor, so it only sends the
      // group as a message and all state changes stay in the actor. The first tick comes one
      // interval after scheduling.
      internalTasks(group) = context.system.scheduler.schedule(group.interval, group.interval) {
        manager ! group
      }
    }

    def intervalForValues(values: Seq[PollValue]): FiniteDuration = {
      val groupRate = values.map { value =>
        // A subscribed value counts with its maxRate only, and its minRate is then not considered.
        if (subscriptions.contains(value.path)) value.maxRate else value.minRate
      }.max
      // The highest rate among the values wins and gives the shortest interval, e.g. a rate of 4
      // gives 250 ms. A rate of zero or less gives Duration.Zero; such groups are kept but never
      // scheduled. max throws on an empty sequence, so values must not be empty.
      if (groupRate > 0) (1000d / groupRate).toFloat.toLong millis else Duration.Zero
    }
  }

  /**
   * Holds the values to poll and the poll groups built from them, together with cached lookup views
   */
  object PolledValues {

    /**
     * Allows building a map from group start address to
     * [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollGroup]] from a sequence of
     * [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollValue]]s
     */
    implicit val bf: CanBuildFrom[Seq[PollValue], (RegisterAddress, PollValue), scala.collection.Map[RegisterAddress, PollGroup]] =
      new CanBuildFrom[Seq[PollValue], (RegisterAddress, PollValue), scala.collection.Map[RegisterAddress, PollGroup]] {
        def apply(from: Seq[PollValue]): mutable.Builder[(RegisterAddress, PollValue), scala.collection.Map[RegisterAddress, PollGroup]] = apply()

        def apply(): mutable.Builder[(RegisterAddress, PollValue), scala.collection.Map[RegisterAddress, PollGroup]] = new PollGroupBuilder
      }

    /**
     * Ordering for [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollValue]]s -- base for HR request coalescing
     */
    implicit val PollGroupOrder: Ordering[PollValue] = Ordering.by[PollValue, (UnitAddress, RegisterAddress)](
      pollValue => (pollValue.slaveId, pollValue.registerAddress)
    )

    /**
     * Provides the current set of `polled' values
     * @return a mapping from slaveID to PollGroups for this slave
     */
    def pollGroups: scala.collection.Map[UnitAddress, Seq[PollGroup]] = pollGroupsBySlave

    /**
     * Provides a mapping from a value's path to the value
     * @param path the path to look up
     * @return the value for the path
     * @note guaranteed to succeed only for paths of the values currently set
     */
    def valueByPath(path: Path): PollValue = valuesByPath(path)

    /**
     * Provides a mapping from a value's path to the group
     * @param path the path to look up
     * @return the group containing the path, if any
     */
    def groupByPath(path: Path) = groupsByPath.get(path)

    /**
     * Provides a query option for [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollGroup]]s for
     * a given slave and address, more specifically:
     * Returns the PollGroup that would have to be changed if a new value would need to be inserted at the given position.
     * In case the given address is the first address to be polled the argument HR address would have to be
     * prepended to the returned [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollGroup]],
     * therefore it is `prepended'. In contrast in case of a new value is to be inserted directly after the returned
     * [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollGroup]]'s last HR the value would
     * have to be appended to, hence the `appendable'
     * @param slaveId the slave's ID to look up
     * @param address the queried HR write position
     * @return the `prepended' pollGroup if it is found in the current group set
     */
    def groupByAddress(slaveId: UnitAddress, address: RegisterAddress) =
      groupsByAddress.get(slaveId).flatMap{ addressGroupMapping => addressGroupMapping.get(address)}

    /**
     * See description of [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PolledValues#groupByAddress( com.renvaro.controller.modbus.api.UnitAddress, com.renvaro.controller.modbus.api.RegisterAddress)]]
     *
     * @param slaveId the slave's ID to look up
     * @param address the queried HR write position
     * @return the `appendable' pollGroup if it is found in the current group set
     */
    def groupByAppendableAddress(slaveId: UnitAddress, address: RegisterAddress) =
      groupsByAppendableAddress.get(slaveId).flatMap{ addressGroupMapping => addressGroupMapping.get(address)}

    def deleteGroup(group: PollGroup): Unit = {
      internalPollGroupsBySlave(group.slaveId) -= group
      updateViews()
    }
    def addGroup(group: PollGroup): Unit = {
      internalPollGroupsBySlave(group.slaveId) += group
      updateViews()
    }

    /**
     * Performs a batch operations of poll groups -- subsequently updating the cached views onto the poll group set
     * @param toDelete the groups to delete
     * @param toAdd the groups to add
     */
    def batch(toDelete: Seq[PollGroup], toAdd: Seq[PollGroup]): Unit = {
      // Deleting before adding means a group equal to a deleted one is still present after the
      // batch.
      toDelete foreach delete
      toAdd    foreach add
      updateViews()
    }

    /**
     * Initialize or completely reset the polledValues
     * @param values the values directly after InitRequest or sequence consisting of all currently polled values
     */
    def setValues(values: Seq[PollValue]): Unit = {
      // Ordering uses only (slaveId, registerAddress), so of two values at the same slave and
      // address only one is kept.
      internalSortedValues = SortedSet(values: _*)(PollGroupOrder)
      // The values view must be current before initPollGroups, because building groups looks
      // values up by path.
      updateValuesView()
      initPollGroups()
      updateGroupsViews()
    }

    def cleanup() {
      setValues(Seq.empty[PollValue])
    }

    //------------------------ IMPLEMENTATION DETAILS ----------------------------------

    /**
     * The builder used by bf to create a [[scala.collection.Map]] from [[com.renvaro.controller.modbus.api.RegisterAddress]]
     * to [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollGroup]]
     *
     * it simply allows RegisterAddresses and PollValues to be added via the += method.
     * A value added for an address already present is appended to that address' group.
     */
    class PollGroupBuilder extends mutable.Builder[(RegisterAddress, PollValue), scala.collection.Map[RegisterAddress, PollGroup]] {
      private val map = mutable.HashMap[RegisterAddress, PollGroup]()

      def +=(elem: (RegisterAddress, PollValue)): PollGroupBuilder.this.type = {
        elem match {
          case (address, value) =>
            map.get(address) match {
              case Some(group) =>
                //inconsistency: poll delays only applied to all values at once...
                map += address -> createGroup(group.paths.map(valueByPath)  :+ value)
              case None =>
                map += value.registerAddress -> createGroup(Seq(value))
            }
        }
        this
      }
      def result(): scala.collection.Map[RegisterAddress, PollGroup] = map
      def clear() {
        map.clear()
      }
    }



    private val internalPollGroupsBySlave = mutable.Map[UnitAddress, mutable.ArrayBuffer[PollGroup]]()
    private var internalSortedValues: SortedSet[PollValue] = SortedSet.empty[PollValue]
    private var valuesByPath:               scala.collection.Map[Path, PollValue]                                                = _
    private var groupsByPath:               scala.collection.Map[Path, PollGroup]                                                = _
    private var groupsByAppendableAddress:  scala.collection.Map[UnitAddress, scala.collection.Map[RegisterAddress, PollGroup]] = _
    private var groupsByAddress:            scala.collection.Map[UnitAddress, scala.collection.Map[RegisterAddress, PollGroup]] = _
    private var pollGroupsBySlave:          scala.collection.Map[UnitAddress, Seq[PollGroup]]                                   = _



    /**
     * Coalesces values with consecutive registers (the values are expected in poll order) into poll groups
     */
    private def splitGroups(values: Seq[PollValue]): Seq[PollGroup] =
      if (values.isEmpty)
        Seq.empty[PollGroup]
      else
        // Each pair holds the start address of the run its value belongs to. The implicit bf turns
        // the scan's output into a Map from that address to a PollGroup, merging values that share
        // a key. Example: values at 10 (length 2), 12 (length 1) and 20 give keys 10, 10, 20, so
        // groups at 10 with length 3 and at 20 with length 1. The key holds only the address, so
        // the values must belong to one slave and be sorted by address. The resulting groups come
        // in no particular order.
        values.tail.scanLeft(values.head.registerAddress -> values.head){(acc, next) =>
          val (address, prevValue) = acc
          // A run continues only if the next value starts exactly where the previous one ends; a
          // gap or an overlap starts a new group.
          if (prevValue.registerAddress + prevValue.length.toUShort == next.registerAddress)
            address -> next
          else
            next.registerAddress -> next
        }.values.toSeq

    /**
     * Initializes the poll groups with the values from internalSortedValues, may be used to completely reset them again
     * After this operation value and group views have to be updated!
     */
    private def initPollGroups(): Unit = {
      internalPollGroupsBySlave.clear()
      // groupBy runs before the filter, so every slave with any value gets a buffer, possibly an
      // empty one. addGroup, deleteGroup and batch need that entry and fail for any other slave.
      internalPollGroupsBySlave ++= internalSortedValues.groupBy(_.slaveId).map{
        case (slaveId, set) => slaveId -> (
          mutable.ArrayBuffer.empty[PollGroup] ++
            splitGroups(set.filter((props: PollValue) => PollingManagerActor.this.subscriptions.contains(props.path) || props.minRate > 0).toSeq)
        )
      }
    }

    private def updateViews(): Unit = {
      updateValuesView()
      updateGroupsViews()
    }

    private def updateValuesView(): Unit = {
      valuesByPath = internalSortedValues.map(value => value.path -> value).toMap
    }
    private def updateGroupsViews(): Unit = {
      pollGroupsBySlave =     internalPollGroupsBySlave.map { case (slave, groups) => slave -> groups }.toMap
      groupsByPath =          internalPollGroupsBySlave.flatMap { case (slave: UnitAddress, groups: mutable.ArrayBuffer[PollGroup]) =>
                                groups.flatMap((group: PollGroup) => group.paths.map(path => path -> group))
                              }.toMap
      groupsByAddress =       internalPollGroupsBySlave.map{case (slave, groups) =>
                                val groupMap = groups.map(group => group.registerAddress -> group)
                                slave -> groupMap.toMap
                              }
      groupsByAppendableAddress = internalPollGroupsBySlave.map{case (slave, groups) =>
                                val groupMap = groups.flatMap { group =>
                                  val appendableIndex = group.registerAddress + group.length.toUShort
                                  // A group ending at RegisterAddress.MaxValue or above gets no
                                  // entry, so no value is ever appended to it.
                                  if (appendableIndex < RegisterAddress.MaxValue) Some(appendableIndex -> group) else None
                                }
                                slave -> groupMap.toMap
                              }
    }

    private def delete(group: PollGroup): Unit ={
      internalPollGroupsBySlave(group.slaveId) -= group
    }
    private def add(group: PollGroup): Unit ={
      internalPollGroupsBySlave(group.slaveId) += group
    }


    // The object body runs on first access. These calls fill the views, which are null until then.
    updateValuesView()
    initPollGroups()
    updateGroupsViews()
  }
}

object PollingManagerActor {
  /**
   * Sent along the path as the PollScheduler is actived to inform the manager on the initial poll values
   * @param values the values to poll
   */
  case class AllValues(values: Seq[PollValue])

  /**
   * Sent along the path when a new subscription gets created.
   * @param path the path the subscription refers to
   */
  case class AddSubscription(path: Path)

  /**
   * Sent along the path when a subscription gets deleted.
   * @param path the path the subscription had referred to
   */
  case class RemoveSubscription(path: Path)

  /**
   * Receipt informing the manager that a polled HR package has been received
   * @param group the polled [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollGroup]]
   */
  case class PollResponseReceived(group: PollGroup)

  /**
   *
   * @param slaveId the type def for addressing the units on modbus
   * @param registerAddress the type def for addressing `Holding Registers' (i.e. 16 bit values with r/w access) on modbus
   * @param length the number of registers to poll
   * @param minRate the minimal (guaranteed) polling frequency -- higher polling may occur due to value grouping or because a subscription is present
   * @param maxRate the maximal polling frequency for the value
   * @param path the path associated with the value
   */
  final case class PollValue(
    override val slaveId: UnitAddress,
    override val registerAddress: RegisterAddress,
    override val length: Int,
    minRate: Float,
    maxRate: Float,
    path: Path
    ) extends PolledRegisters

  /**
   *
   * @param slaveId the type def for addressing the units on modbus
   * @param registerAddress the type def for addressing `Holding Registers' (i.e. 16 bit values with r/w access) on modbus
   * @param length the number of registers to poll
   * @param paths the paths associated with the values
   * @param interval the polling interval
   * @param hasSubscriptions determines if the group contains any values, that have subscriptions
   */
  final case class PollGroup(
    override val slaveId: UnitAddress,
    override val registerAddress: RegisterAddress,
    override val length: Int,
    paths: Vector[Path],
    interval: FiniteDuration,
    hasSubscriptions: Boolean) extends PolledRegisters

  /**
   * Common representation for [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollGroup]]
   * and [[com.renvaro.controller.common.synchronization.bus.PollingManagerActor.PollValue]] for internal handling
   */
  trait PolledRegisters {
    def slaveId: UnitAddress
    def registerAddress: RegisterAddress
    def length: Int
  }
}
