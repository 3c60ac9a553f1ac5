/*
 * Produces random events for tests. Event definitions in the "Fake" package are drawn at random
 * and filled with random arguments, contexts, subjects and sessions. The context paths come from
 * one blocking recursive browse of the information model. That browse runs on first use and its
 * result is then cached. A synchronized counter numbers events made by makeEvent, and resetCounter
 * restarts the numbering. apply() yields an endless lazy stream of such events.
 */
package com.renvaro.controller.servicebinding.testing

import akka.pattern.ask
import com.renvaro.controller.common.informationmodel._
import com.renvaro.controller.common.informationmodel.auth.{LocalUserId, SubjectId, SystemSubjectId}
import com.renvaro.controller.common.informationmodel.config.InformationmodelConfigComponent
import com.renvaro.controller.common.informationmodel.events.{Event, EventKind, EventPackage, EventSubclass, Events, Priority}
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Browse, BrowseResponse, DomainInfo, SessionData}
import com.renvaro.controller.common.informationmodel.structure.{CanonicalPath, Path}
import com.renvaro.controller.common.informationmodel.symbollists.{EventVisibility, NotificationChannel}
import com.renvaro.controller.utils.akka.ActorSystemComponent

import scala.concurrent.{Await, ExecutionContextExecutor, Future}
import scala.util.Random

/**
 * The self-type supplies actorSystem, whose dispatcher runs the browse futures, and
 * informationmodelConfig, which gives the ask timeout and await duration.
 */
trait FakeEventsComponent extends InformationModelComponent {
  this: ActorSystemComponent
  with InformationmodelConfigComponent =>

  object FakeEvents {

    object FakeEvents extends EventPackage("Fake") {
      val errorComing = typed(Priority.Error, EventKind.Coming)((arg: String) => s"An error occurred: $arg")
      val noticeComing = typed(Priority.Notice, EventKind.Coming)((arg: String) => s"A notice occurred: $arg")
      val infoGoing = typed(Priority.Info, EventKind.Going)((arg: String) => s"An error went away: $arg")
      val alarmComing = typed(Priority.Alarm, EventKind.Coming, EventSubclass.ValueAlarm)((arg: String) => s"An alarm has been raised: $arg")
      val warn = typed(Priority.Warn, EventKind.Single)((arg: String) => s"A warning: $arg")

      val multiple = typed(Priority.Info, EventKind.Multiple)((arg: String) => s"Fish are jumping $arg (occurred multiple times)")

      val valueChanged = typed(Priority.Info, subclass=EventSubclass.ValueChanged)((arg: String) => s"Value $arg changed")
      val needsAcknowledgementWarn = typed(Priority.Warn, subclass=EventSubclass.ValueChanged, notificationChannels=Set(NotificationChannel.Type.Visual))((arg: String) => s"Value $arg changed")
      val needsAcknowledgementAlarm = typed(Priority.Alarm, subclass=EventSubclass.ValueChanged, notificationChannels=Set(NotificationChannel.Type.Audible, NotificationChannel.Type.Visual))((arg: String) => s"Value $arg changed")

      /**
       * Shared by resetCounter and makeEvent; both touch it only inside synchronized on this
       * package object, so concurrent callers get distinct numbers.
       */
      private[this] var makeEventCount = 0

      def resetCounter() = {
        synchronized {
          makeEventCount = 0
        }
      }

      /**
       * Each call builds a fresh definition with subclass Unspecified whose text carries the
       * current number. After resetCounter, calls with msg "x" and then "y" give "[1] x" and "[2]
       * y".
       */
      def makeEvent(priority: Priority.Symbol, notificationChannels: Set[NotificationChannel.Type.Symbol], visibility: EventVisibility.Symbol, msg: String, contextPath: Path): Event = {
        val nr = synchronized {
          makeEventCount += 1
          makeEventCount
        }

        val eventDefinition = typed(priority, subclass = EventSubclass.Unspecified, notificationChannels = notificationChannels)((arg: String) => s"[$nr] $arg")
        eventDefinition(msg, contextPath.canonicalized, visibility = visibility)
      }
    }

    /**
     * The alarm variant is sent on both the Audible and the Visual channel, and the warn variant
     * only on Visual.
     */
    def getAcknowledgeEvent(moreImportantThanWarn: Boolean): Event = {
      if(moreImportantThanWarn)
        FakeEvents.needsAcknowledgementAlarm("which is very important")
      else
        FakeEvents.needsAcknowledgementWarn("which is not so important")
    }

    /**
     * Pool for randomEvent. Besides the fake definitions it holds two standard definitions,
     * functionTurnedOff and functionTurnedOn.
     */
    private[this] val eventDefs = Vector(FakeEvents.errorComing, FakeEvents.noticeComing, FakeEvents.infoGoing, FakeEvents.alarmComing, FakeEvents.warn, FakeEvents.multiple, Events.functionTurnedOff, Events.functionTurnedOn)

    /**
     * Lazy, so the first randomEvent blocks its thread until the whole tree is browsed. If
     * Await.result throws, the lazy val stays unset and the next access browses again.
     */
    lazy val contexts: Vector[CanonicalPath] = {
      implicit val ec: ExecutionContextExecutor = actorSystem.dispatcher

      // Browses the information model recursively, collecting the given path and all paths below it
      def fChildrenPaths(path: CanonicalPath): Future[Seq[CanonicalPath]] = {
        // Only DomainInfo responses have children; every other item type is treated as a leaf.
        def children(response: BrowseResponse) = response.itemInfo match {
          case info: DomainInfo =>
            info.children.map{
              case c => (path / c).canonicalized
            }
          case _ => Seq.empty
        }

        implicit val timeout = informationmodelConfig.timeout.informationModelAsk

        (informationModelRoot ? AddressedV2(path, SessionData.defaultSystem, Browse)).mapTo[BrowseResponse] flatMap {
          response =>
            val ps = children(response)
            Future.traverse(ps)(fChildrenPaths) map {
              _.flatten :+ path
            }
        }
      }

      Await.result(fChildrenPaths(Path.empty), informationmodelConfig.duration.informationModelAwait).toVector
    }

    private[this] val args = Vector("foo", "bar", "baz")

    private[this] val random = Random

    /**
     * Throws if seq is empty. A successful browse always returns at least the root path.
     */
    private[this] def randomFrom[A](seq: IndexedSeq[A]): A = seq(random.nextInt(seq.size))

    private[this] def randomContext() = randomFrom(contexts)

    private[this] def randomArg() = randomFrom(args)

    /**
     * The argument is by-name, so it is evaluated only in the roughly half of calls that return
     * Some.
     */
    private[this] def randomOption[A](a: => A): Option[A] = if (random.nextBoolean) Some(a) else None

    private[this] val subjects = Vector[SubjectId](SystemSubjectId("ShakerRack"), SystemSubjectId("Visionize"), LocalUserId("user.one@mail.example"), LocalUserId("user.two@mail.example"))

    /**
     * Four random 8-character ids, fixed for the lifetime of this object.
     */
    private[this] val sessions = Vector.tabulate(4)(i => new events.SessionId(random.alphanumeric.take(8).mkString))

    private[this] def randomSession() = randomOption(randomFrom(sessions))

    private[this] def randomProceduralContext() = randomOption(randomContext())

    private[this] def randomSubject() = randomOption(randomFrom(subjects))

    /**
     * The subject, the procedural context and the session are each present or absent
     * independently.
     */
    private[this] def randomEvent() = randomFrom(eventDefs).apply(randomArg(), randomContext(), randomSubject(), randomProceduralContext(), randomSession())

    /**
     * Never ends; consumers must bound it, for example with take(n).
     */
    def apply(): Stream[Event] = Stream.continually(randomEvent())
  }
}
