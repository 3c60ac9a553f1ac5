/*
 * Serves OPC XML-DA subscriptions from the information model through a tree of actors. A subscribe
 * request first reads every named item, then asks one manager actor to start a subscription actor
 * under a fresh random handle. That subscription actor starts one caching child per item, and each
 * child subscribes to the item's value changes. A poll travels client → manager → subscription
 * actor, which holds for an adjusted time and may then wait for a change before it asks every
 * caching child for its value and replies to the original asker. The manager's two handle maps
 * track which subscriptions are alive: a cancel or a stopped subscription removes its entries.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.controller.common.informationmodel.InformationModelComponent
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, Message, Read, ReadResponse, SessionData, Subscribe, SubscriptionProperties}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.akka.{AkkaLogging, ActorSystemComponent}
import com.renvaro.controller.utils.logging.LoggingComponent
import com.renvaro.controller.utils.time.{RichDateTime, RichDuration, ScalaConvertibleDuration}
import com.renvaro.controller.utils.time.DurationIsNumeric.mkOrderingOps
import com.renvaro.opcxmlda.messages._
import org.joda.time.{Duration, DateTime}
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.{ExecutionContext, Future}
import scala.language.postfixOps
import akka.util.Timeout
import scala.collection.mutable

trait InformationModelSubscriptionComponent extends SubscriptionComponent {
  this: InformationModelComponent
    with InformationModelOpcXmlDaServiceHelperComponent
    with ActorSystemComponent
    with LoggingComponent =>

  private[this] val logger = loggerFactory("InformationModelSubscriptionComponent")

  import akka.actor._
  import akka.pattern.ask

  /**
   * Implicit ask timeout for the manager, information model and cache reads. It is also the
   * stateTimeout of WaitingForInitialData.
   */
  implicit val synchronousTimeout = Timeout(5000 millis)
  /**
   * Extra margin added on top of a poll's hold and wait times to get that poll's ask timeout.
   */
  val pollTimeout = Timeout(20 seconds)

  implicit def executor: ExecutionContext = actorSystem.dispatcher

  /**
   * Orders DateTime values chronologically through compareTo.
   */
  implicit object DateTimeOrdering extends Ordering[DateTime] {
    def compare(x: DateTime, y: DateTime): Int = x compareTo y
  }

  private case class SubscriptionItem(
                                       path: Path,
                                       deadBand: Option[Double],
                                       clientHandle: Option[String])

  val defaultHold = Duration.millis(1000)
  /**
   * Comes to 60000 ms, and the max with defaultHold keeps it from ever falling below the default
   * hold.
   */
  val maxHold = Duration.millis(60000) max defaultHold
  val minHold = Duration.millis(900)
  private[this] val minHoldMillis = minHold.getMillis.toInt

  /**
   * Requested ping rates are capped here, so the idle timeout is at most 2 × 60 s + 10 s = 130 s.
   */
  val maxPingRate = maxHold

  /**
   * Subtracted from a client's requested hold, which makes the poll reply a little before the
   * requested time.
   */
  val holdFuzz = Duration.millis(300)

  val gracePeriodMillis = 10000 millis

  private object Poll {
    /**
     * Turns an absolute hold deadline into a duration and clamps it. Examples: 5000 ms ahead gives
     * 4700 ms; 200 ms ahead (or a deadline in the past) is ≤ holdFuzz, so it gives 900 ms; 1100 ms
     * ahead gives 800 ms, raised to 900 ms; 100000 ms ahead gives 99700 ms, cut to 60000 ms.
     */
    def holdAdjust(requestedTime: DateTime, now: DateTime): Duration = {
      val requestedHold = requestedTime - now

      val effectiveHold = if (requestedHold <= holdFuzz) {
        minHold
      } else {
        val compensated = requestedHold - holdFuzz
        (compensated max minHold) min maxHold
      }
      logger.debug(f"requestedHold=${requestedHold.getMillis}%5d ms, effectiveHold=${effectiveHold.getMillis}%5d ms")

      effectiveHold
    }

    /**
     * A missing holdTime falls back to defaultHold (1000 ms). A negative waitTime is clamped to 0,
     * so that poll never enters WaitingForChange.
     */
    def apply(request: SubscriptionPolledRefresh, rcvTime: DateTime): Poll = {
      val now = DateTime.now()
      val hold = request.holdTime.map(x => holdAdjust(x, now)).getOrElse(defaultHold)

      logger.debug(s"holdtime: ${request.holdTime} rcvTime:$rcvTime current: $now . Holding for $hold")
      new Poll(
        hold,
        Duration.millis(request.waitTime.max(0).toInt),
        request,
        rcvTime)
    }
  }

  private case class Poll(
                           hold: Duration,
                           waitDuration: Duration,
                           request: SubscriptionPolledRefresh,
                           rcvTime: DateTime) {
    /**
     * Reads only the first handle. The manager's poll() builds a Poll only when the request has
     * exactly one handle.
     */
    def handle: String = request.serverSubHandles.head
  }

  /**
   * Owns all subscriptions. subscriptionByHandle and handleBySubscription are kept as mirror
   * images; they change only on this actor's thread.
   */
  private class SubscriptionManagerActor extends Actor with AkkaLogging {
    import scala.collection.mutable

    import scala.annotation.tailrec

    /**
     * A SecureRandom seed keeps handles from being predictable from one run to the next.
     */
    private[this] val random = new util.Random(new java.security.SecureRandom())
    private[this] val subscriptionByHandle = mutable.Map[String, ActorRef]()
    private[this] val handleBySubscription = mutable.Map[ActorRef, String]()

    private[this] val HandleLength = 8

    private[this] def randomHandle(): String = random.alphanumeric take HandleLength mkString

    /**
     * Draws new 8-character alphanumeric candidates until one is not yet in use.
     */
    @tailrec private[this] def uniqueHandle(): String = {
      val candidate = randomHandle()
      if (subscriptionByHandle contains candidate) {
        uniqueHandle()
      } else {
        candidate
      }
    }

    private[this] def addSubscription(handle: String, subscription: ActorRef) {
      subscriptionByHandle.put(handle, subscription)
      handleBySubscription.put(subscription, handle)
    }

    /**
     * Starts from the actor reference, finds its handle and removes both entries. An actor that is
     * not registered leaves the maps unchanged, so calling this again for the same actor does
     * nothing.
     */
    private[this] def removeSubscription(dead: ActorRef) {
      handleBySubscription get dead foreach { handle =>
        subscriptionByHandle remove handle foreach { subscription =>
          handleBySubscription remove subscription
        }
      }
    }

    def receive = {
      // The child is named after its handle and watched, so its termination reaches the Terminated
      // case. The request is forwarded, so the child's CreatedSubscription reply goes straight to
      // the original asker.
      case createSubscription@CreateSubscription(items, pingRate, enabledBuffering) =>
        val handle = uniqueHandle()
        val subscription = context.actorOf(
          Props(new SubscriptionActor(self, handle, items, pingRate, enabledBuffering)),
          s"subscription-$handle")
        addSubscription(handle, subscription)
        context.watch(subscription)
        subscription forward createSubscription
      case poll: Poll =>
        subscriptionByHandle get poll.handle match {
          case Some(subscription) => subscription forward poll
          case None =>
            logger.info(s"Poll for nonexisting handle: ${poll.handle}")
            // Replies straight to the asker with the same Either shape that a subscription's poll
            // reply uses.
            sender ! Left(OPCError.E_NOSUBSCRIPTION)
        }
      case CancelSubscription(handle) =>
        subscriptionByHandle.get(handle) match {
          case Some(subscription) =>
            // The mapping is dropped right away, so later polls and cancels for this handle fail
            // at once. The Terminated message that follows then finds nothing left to remove.
            subscription ! PoisonPill
            removeSubscription(subscription)

            sender ! CancelledSubscription(success = true)
          case None =>
            logger.info(s"Cancel for nonexisting handle: $handle")
            sender ! CancelledSubscription(success = false)
        }
      case Terminated(dead) =>
        // Reached when a subscription stops itself after its idle timeout, and also after a
        // PoisonPill cancel.
        removeSubscription(dead)
    }
  }

  private case class CreateSubscription(items: Seq[SubscriptionItem], pingRate: Duration, enabledBuffering: Boolean)
  private case class CreatedSubscription(handle: String)

  private case class CancelSubscription(handle: String)
  private case class CancelledSubscription(success: Boolean)

  private case class ReadCache(returnAllValues: Boolean)
  private case class Cached(item: SubscriptionItem, value: Option[VariableValue[_]])

  /**
   * Keeps two slots for one item. currentValue is the latest value ever seen. cachedValue is the
   * latest value not yet handed out by a ReadCache.
   */
  private class CachingValueActor(subscription: ActorRef, subscriptionItem: SubscriptionItem, bufferingEnabled: Boolean)
    extends Actor with AkkaLogging {
    private[this] var cachedValue: Option[VariableValue[_]] = None
    private[this] var currentValue: Option[VariableValue[_]] = None

    /**
     * The first Changed only fills the cache. It is not forwarded, so the initial value does not
     * count as a change for polls.
     */
    def initialized = currentValue.isDefined

    override def preStart() {
      val subscriptionProps = SubscriptionProperties.defaultForAnyVariableValue()
      informationModelRoot ! AddressedV2(subscriptionItem.path, SessionData.defaultSystem, Subscribe(subscriptionProps))
    }

    def receive = {
      case changed@Changed(_, _, value: VariableValue[_]) =>
        logger.debug(s"Caching value ${value.value} for ${ subscriptionItem.path }")
        if (initialized) {
          subscription forward changed
        }
        // Before the new value overwrites it, the previous value is sent as Buffered. For example,
        // values A, B, C send Buffered(A) and then Buffered(B), and C stays current.
        if (bufferingEnabled) {
          currentValue.foreach { value => subscription ! Buffered(subscriptionItem, value) }
        }
        currentValue = Some(value)
        cachedValue = Some(value)
      // With returnAllValues the latest value is returned every time. Otherwise the value is
      // returned only if it changed since the last read, and None is returned if it did not. Both
      // branches clear cachedValue.
      case ReadCache(returnAllValues) =>
        val returnedValue = if (returnAllValues) {
          currentValue
        } else {
          cachedValue
        }
        cachedValue = None
        sender ! Cached(subscriptionItem, returnedValue)
    }

    logger.debug(s"Created CachedValueActor for path ${subscriptionItem.path}")
  }

  private case class Buffered(item: SubscriptionItem, value: VariableValue[_])

  private object SubscriptionActor {

    trait State

    case object WaitingForInitialData extends State

    case object Idle extends State

    case object Holding extends State

    case object WaitingForChange extends State

  }

  /**
   * valueHasChanged records whether any item changed while no poll was waiting. The require
   * enforces that a poll and its reply target are either both present or both absent.
   */
  private case class PollData(
                       valueHasChanged: Boolean,
                       poll: Option[Poll] = None,
                       sender: Option[ActorRef] = None
                       ) {
    require(poll.isDefined && sender.isDefined || !poll.isDefined && !sender.isDefined)
  }

  private class SubscriptionActor(
                                   manager: ActorRef,
                                   handle: String,
                                   items: Seq[SubscriptionItem],
                                   pingRate: Duration,
                                   enabledBuffering: Boolean
                                   ) extends Actor with LoggingFSM[SubscriptionActor.State, PollData] with AkkaLogging {

    import SubscriptionActor._

    // Outdated values kept for the next poll while buffering is enabled, at most maxBufferSize of them
    private[this] val bufferedValues: mutable.Queue[Buffered] = mutable.Queue[Buffered]()
    private[this] val maxBufferSize = 6

    startWith(WaitingForInitialData, PollData(valueHasChanged = false))

    // Only CreateSubscription is handled here. A StateTimeout falls through to whenUnhandled's
    // catch-all, which logs it and stays.
    when(WaitingForInitialData, stateTimeout = synchronousTimeout.duration) {
      case Event(_: CreateSubscription, _) =>
        logger.debug("Creating subscription")
        // Because the manager forwarded the message, sender is the original subscribe asker.
        sender ! CreatedSubscription(handle)
        goto(Idle)
    }

    // The poll's sender is stored in the state data, because the reply is sent only after the hold
    // and any wait. TimerExpired(Idle) comes from stateTimer once IdleTimeout passes with no poll,
    // and stopping then lets the manager's watch clean up.
    when(Idle) {
      case Event(poll: Poll, pollData: PollData) =>
        goto(Holding) using PollData(pollData.valueHasChanged, Some(poll), Some(sender))
      case Event(TimerExpired(Idle), _) =>
        stop
    }

    when(Holding) {
      //If there is no change, wait up to poll.waitDuration
      case Event(TimerExpired(Holding), PollData(false, Some(poll), Some(sender))) if poll.waitDuration.getMillis > 0 =>
        goto(WaitingForChange) forMax poll.waitDuration.asScala
      // Either a change has already arrived or the wait time is zero, so the actor replies right
      // away and clears the poll.
      case Event(TimerExpired(Holding), PollData(_, Some(poll), Some(sender))) =>
        respondWithCachedValues(poll, sender)
        goto(Idle) using PollData(valueHasChanged = false, None, None)
    }

    when(WaitingForChange) {
      // The first Changed or the end of waitDuration ends the wait. In this state Changed is
      // caught here, before whenUnhandled.
      case Event(_: Changed[_] | StateTimeout, PollData(_, Some(poll), Some(sender))) =>
        respondWithCachedValues(poll, sender)
        goto(Idle) using PollData(valueHasChanged = false, None, None)
    }

    // In Idle and Holding, a Changed only sets the flag. That flag decides at the end of the hold
    // whether to wait.
    whenUnhandled {
      case Event(_: Changed[_], stateData) =>
        logger.debug("got changed")
        stay using stateData.copy(valueHasChanged = true)

      // This case applies only when buffering is enabled; otherwise Buffered reaches the
      // catch-all. For example, an 8th queued value drops the 2 oldest, which leaves 6.
      case Event(buffered: Buffered, stateData) if enabledBuffering =>
        bufferedValues += buffered
        //Drop the oldest buffered values beyond maxBufferSize
        while (bufferedValues.size > maxBufferSize) {
          val discarded = bufferedValues.dequeue()
          logger.debug("Discarded buffered item: " + discarded.item.path)
        }
        stay()

      case event =>
        logger.debug( s"Got unhandled event $event while being in state $stateName")
        stay
    }

    /**
     * Defined inside the actor, so the matches in when compare timer messages of this instance
     * only.
     */
    case class TimerExpired(state: SubscriptionActor.State)

    /**
     * Registers a transition handler that starts a one-shot named timer on entering state and
     * cancels it on leaving. The timeout is by-name and is evaluated at each entry.
     */
    def stateTimer(state: SubscriptionActor.State, timeout: => FiniteDuration) {
      val timerName = s"$state Timer"
      val message = TimerExpired(state)
      onTransition {
        case _ -> `state` =>
          setTimer(timerName, message, timeout, repeat = false)
        case `state` -> _ =>
          cancelTimer(timerName)
      }
    }

    /**
     * Reads every caching child and merges in the buffered history. The reply goes to the stored
     * poll sender, not to the current message's sender.
     */
    def respondWithCachedValues(poll: Poll, sender: ActorRef) {
      // Taken on the actor thread; the future callbacks below must not touch bufferedValues.
      val bufferedSnapshot = bufferedValues.toList
      bufferedValues.clear()

      //aggregate the data
      val fValues = Future.traverse(cachingValueActors)(cv => {
        (cv ? ReadCache(poll.request.returnAllItems)).mapTo[Cached]
      })

      fValues onFailure {
        case error =>
          logger.error(s"Collecting polled values failed: $error", error)
          // Handed back to the actor, so a failed poll keeps its buffered values for the next one.
          bufferedSnapshot.foreach(self ! _)
          sender ! Left(OPCError.E_FAIL)
      }

      fValues onSuccess {
        case cachedValues =>
          // Items whose read returned None are dropped. Without returnAllItems, a poll therefore
          // lists only items that changed since the previous poll.
          val cachedItemValues: Seq[ItemValue[_]] = for (
                                                       Cached(item, cachedValue) <- cachedValues;
                                                       value <- cachedValue
          ) yield {
            val timestamp = if (poll.request.returnItemTime) {
              Some(value.timestamp)
            } else {
              None
            }

            ItemValue(
              itemName = Some(item.path.toString),
              clientItemHandle = item.clientHandle,
              value = Some(variableValueToTypedValue(value)),
              quality = opcQualityOption(value),
              timestamp = timestamp)
          }

          // The snapshot was taken even when buffering is off, but it is only turned into item
          // values here when buffering is enabled.
          val bufferedItemValues = if (enabledBuffering) {
            bufferedSnapshot.map { bufferedValue =>
              ItemValue(
                itemName = Some(bufferedValue.item.path.toString),
                clientItemHandle = bufferedValue.item.clientHandle,
                value = Some(variableValueToTypedValue(bufferedValue.value)),
                quality = opcQualityOption(bufferedValue.value),
                timestamp = if (poll.request.returnItemTime) {
                  Some(bufferedValue.value.timestamp)
                } else {
                  None
                })
            }
          } else {
            Seq()
          }

          // Older buffered values come first, followed by the current value of each item.
          val valueItems = bufferedItemValues ++ cachedItemValues

          logger.debug(s"Poll done in ${new DateTime() - poll.rcvTime}")


          sender ! Right(SubscriptionPolledRefreshResponse(
            result = InformationModelOpcXmlDaServiceHelper.makeReplyBase(poll.request, poll.rcvTime, ServerState.Running),
            rItemList = Seq(SubscribePolledRefreshReplyItemList(
              valueItems,
              poll.handle
            )),
            errors = Seq()))
      }
    }

    /**
     * Twice the ping rate plus the 10 s grace. A 10 s ping rate gives 30 s; a zero ping rate gives
     * 10 s.
     */
    val IdleTimeout = (pingRate * 2).asScala + gracePeriodMillis

    stateTimer(Idle, IdleTimeout)

    // The hold length comes from each poll, so this timer is set by hand from nextStateData rather
    // than through stateTimer, which uses one fixed duration.
    onTransition {
      case _ -> Holding =>
        nextStateData match {
          case PollData(_, Some(poll), _) =>
            setTimer("Holding Timer", TimerExpired(Holding), poll.hold.asScala, repeat = false)
          case _ =>
            logger.error("State holding must not be entered without PollData.")
            throw new IllegalArgumentException
        }
      case Holding -> _ =>
        cancelTimer("Holding Timer")
    }

    /**
     * Creates one child per item while the actor is being built. Each child subscribes to its path
     * in preStart and reports changes back to this actor.
     */
    val cachingValueActors = items map { item =>
      context.actorOf(Props(new CachingValueActor(self, item, enabledBuffering)))
    }

    initialize()
  }

  class InformationModelSubscriptionManager() extends SubscriptionManager {
    /**
     * The millisecond suffix gives managers created at different times distinct actor names.
     */
    val managerActor = actorSystem.actorOf(Props(new SubscriptionManagerActor), s"OPCSubscriptionManager${DateTime.now.getMillis}")

    /**
     * When offline, the reply carries only the reply base. When online, it reads the items and
     * creates the subscription.
     */
    def subscribe(request: com.renvaro.opcxmlda.messages.Subscribe): Future[SubscribeResponse] =
      InformationModelOpcXmlDaServiceHelper.handle[com.renvaro.opcxmlda.messages.Subscribe, Future[SubscribeResponse]](request)(
        offline = replyBase => Future(SubscribeResponse(replyBase)),
        online = { (database, request, rcvTime) =>
          getSubscribeResponseOfRunningServer(request, rcvTime)
        }
      )

    def stop() {
      actorSystem stop managerActor
    }

    private[this] def getSubscribeResponseOfRunningServer(request: com.renvaro.opcxmlda.messages.Subscribe, rcvTime: DateTime): Future[SubscribeResponse] = {
      // The subscription is created only after every read has completed.
      readFromInformationModel(request).flatMap { results =>
        val itemValues = extractItemValues(request, results)
        // Only items that were read successfully are subscribed. Failed ones appear only as error
        // item values.
        val subscriptionItems = results.collect { case (_, Right((si, _))) => si}

        // The ping rate is capped at 60 s, which bounds how long an unpolled subscription lives.
        val pingRate = Duration.millis(request.subscriptionPingRate) min maxPingRate

        // A missing item list means buffering is off.
        val enabledBuffering = request.itemList.map(_.enableBuffering).getOrElse(false)

        // The manager forwards this request, so the reply comes from the new SubscriptionActor
        // within the implicit 5 s.
        val fHandle = (managerActor ? CreateSubscription(subscriptionItems, pingRate, enabledBuffering)).mapTo[CreatedSubscription].map(_.handle)
        fHandle onSuccess {
          case handle: String =>
            logger.debug(s"New subscription $handle")
        }

        // A rate is advised only when the client asked for less than 900 ms. For example, 500 ms
        // gives a revised 900 ms, while 1000 ms or no request gives None.
        val revisedSamplingRate = request.itemList.flatMap { itemList =>
          itemList.requestedSamplingRate.withFilter(_ < minHoldMillis) map { rSamplingRate =>
            logger.info(s"Advised revised sampling rate of $minHoldMillis ms (client asked for $rSamplingRate ms)")
            minHoldMillis
          }
        }

        // Error texts are listed separately only on request. Errored items are always included
        // among the item values.
        val errors = if (request.returnErrorText) {
          results.collect { case (_, Left(error)) => error}
        } else {
          Seq.empty
        }

        fHandle.map(handle => SubscribeResponse(
          InformationModelOpcXmlDaServiceHelper.makeReplyBase(request, rcvTime, ServerState.Running),
          Some(SubscribeReplyItemList(itemValues, revisedSamplingRate)),
          errors,
          Some(handle)
        ))
      }
    }

    /**
     * Reads each item that has a name once; items without a name produce no result at all. A reply
     * for a different path, or a reply of any other type, becomes E_FAIL. A failed or timed-out
     * ask fails the whole sequence.
     */
    private[this] def readFromInformationModel(request: com.renvaro.opcxmlda.messages.Subscribe): Future[Seq[(SubscribeRequestItem, Either[OPCError, (SubscriptionItem, VariableValue[Any])])]] =
      Future.sequence(for {
        itemList <- request.itemList.toSeq
        item <- itemList.items
        itemName <- item.itemName
        path = InformationModelOpcXmlDaServiceHelper.itemParametersToPath(itemList.itemPath, item.itemPath)(itemName)
        fMessage = (informationModelRoot ? AddressedV2(path, SessionData.defaultSystem, Read)).mapTo[Message]
      } yield fMessage.map {
        case ReadResponse(`path`, value: VariableValue[_]) =>
          // A dead band of 0 means none.
          val deadBand = if (item.deadBand != 0.0F) Some(item.deadBand.toDouble) else None
          item -> Right((SubscriptionItem(path, deadBand, item.clientItemHandle), value))
        case _ =>
          item -> Left(OPCError.E_FAIL)
      })

    /**
     * Errored items are always reported with their result ID. Items read successfully are reported
     * only when returnValuesOnReply is set.
     */
    private def extractItemValues(request: com.renvaro.opcxmlda.messages.Subscribe, results: Seq[(SubscribeRequestItem, Either[OPCError, (SubscriptionItem, VariableValue[_])])]): Seq[SubscribeItemValue[_]] = {
      results.collect {
        case (requestItem, Left(error)) =>
          val errorValue = ItemValue(
            itemName = requestItem.itemName,
            clientItemHandle = requestItem.clientItemHandle,
            resultID = Some(error.id))
          SubscribeItemValue(Some(errorValue))
        case (requestItem, Right((_, vh))) if request.returnValuesOnReply =>
          val itemValue = ItemValue(
            itemName = requestItem.itemName,
            clientItemHandle = requestItem.clientItemHandle,
            value = Some(variableValueToTypedValue(vh)),
            quality = opcQualityOption(vh),
            timestamp = Some(vh.timestamp))
          SubscribeItemValue(Some(itemValue))
      }
    }

    /**
     * The manager's boolean reply becomes an OPC response, with an unknown handle turned into
     * E_NOSUBSCRIPTION.
     */
    def cancel(request: SubscriptionCancel): Future[Either[OPCError, SubscriptionCancelResponse]] = {
      val handle = request.serverSubHandle

      val resultF = (managerActor ? CancelSubscription(handle)).mapTo[CancelledSubscription]

      resultF.map {
        case CancelledSubscription(true) =>
          logger.debug(s"Cancelled subscription $handle")
          Right(SubscriptionCancelResponse(request.clientRequestHandle))
        case CancelledSubscription(false) =>
          logger.debug(s"Client tried cancelling non-existing subscription $handle")
          Left(OPCError.E_NOSUBSCRIPTION)
      }

    }

    def poll(request: SubscriptionPolledRefresh): Future[Either[OPCError, SubscriptionPolledRefreshResponse]] = {
      InformationModelOpcXmlDaServiceHelper.handle[SubscriptionPolledRefresh, Future[Either[OPCError, SubscriptionPolledRefreshResponse]]](request)(
        offline = replyBase => Future(Right(SubscriptionPolledRefreshResponse(replyBase))),
        online = { (database, request, rcvTime) =>
          // A request deadline already in the past is rejected before any actor is asked.
          val timedOut = request.options.flatMap(_.requestDeadline.map(_.isBeforeNow)).getOrElse(false)

          if (timedOut) {
            Future(Left(OPCError.E_TIMEDOUT))
          } else {
            // Catches exceptions thrown while building and sending the poll. Failures inside the
            // returned future are not caught here.
            try {
              request.serverSubHandles match {
                case Seq(_) =>
                  val pollMessage = Poll(request, rcvTime)
                  // The ask must outlive the hold plus the wait. For example, a 4700 ms hold and a
                  // 2000 ms wait give 26.7 s.
                  val askTimeout = Timeout(pollMessage.hold.asScala + pollMessage.waitDuration.asScala + pollTimeout.duration)
                  managerActor.ask(pollMessage)(askTimeout).mapTo[Either[OPCError, SubscriptionPolledRefreshResponse]]
                // Requests that name two or more handles are answered with E_NOTSUPPORTED, and no
                // subscription is polled.
                case Seq(_, _*) =>
                  logger.debug("SubscriptionPolledRefresh with multiple subscriptions is not" +
                    "supported, yet. Only polling the first one")
                  Future(Left(OPCError.E_NOTSUPPORTED))
                case Seq() =>
                  logger.debug("Got a SubscriptionPolledRefresh with empty list of subscriptions." +
                    "That is legal, but meaningless.")

                  Future(Right(SubscriptionPolledRefreshResponse(
                    result = InformationModelOpcXmlDaServiceHelper.makeReplyBase(request, rcvTime, ServerState.Running),
                    rItemList = Seq.empty,
                    errors = Seq())))
              }
            }
            catch {
              case (e: Exception) =>
                logger.warn("Poll failed.", e)
                Future(Left(OPCError.E_FAIL))
            }
          }
        }
      )
    }
  }

}
