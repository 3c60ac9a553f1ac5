/*
 * Periodically asks the persistence actor to flush, and merges extra flush requests that arrive
 * while a flush is running. The FSM alternates between Idle and Flushing, and its Boolean data
 * records whether another flush is queued. Both states time out after the configured interval, so
 * a flush also starts when no request comes. The actor stops when the watched persistence actor
 * terminates or an unknown message arrives.
 */
package com.renvaro.controller.persistence

import java.util.concurrent.TimeUnit

import akka.actor._
import com.typesafe.config.Config

import scala.concurrent.duration._

trait DefaultPersistenceSchedulerComponent extends PersistenceSchedulerComponent {
  this: PersistenceComponent =>

  // The state data tells whether another flush was requested while flushing.
  class PersistenceScheduler extends Actor with FSM[PersistenceScheduler.State, Boolean] {
    import PersistenceComponent._
    import PersistenceScheduler.{Settings, States}

    protected[persistence] lazy val interval = Settings(context.system).schedulerInterval

    startWith(States.Idle, false)

    // An Idle timeout triggers a flush even without RequestFlush, so flushing happens at least
    // once per interval.
    when(States.Idle, stateTimeout = interval) {
      case Event(RequestFlush | StateTimeout, _) =>
        persistenceActor ! Flush
        goto(States.Flushing)
      case Event(Flushed, _) =>
        stay
    }

    when(States.Flushing, stateTimeout = interval) {
      case Event(RequestFlush, _) =>
        // Requests during a flush are merged into one queued flag, so five requests produce only
        // one follow-up Flush.
        stay using true
      case Event(Flushed, flushingQueued) =>
        handleFlushingQueue(flushingQueued)
      // A missing Flushed reply within the interval is treated like completion, so the scheduler
      // never waits forever.
      case Event(StateTimeout, flushingQueued) =>
        handleFlushingQueue(flushingQueued)
    }

    whenUnhandled {
      case Event(Terminated(who), _) =>
        context unwatch who
        stop(FSM.Normal)
      case Event(unknown, _) =>
        stop(FSM.Failure(s"Received unknown event: $unknown"))
    }

    initialize()
    // Watching makes the persistence actor's termination arrive as Terminated, which whenUnhandled
    // turns into a normal stop.
    context watch persistenceActor

    private[this] def handleFlushingQueue(flushingQueued: Boolean): State = {
      if (flushingQueued) {
        persistenceActor ! Flush
        stay using false
      } else {
        goto(States.Idle) using false
      }
    }
  }

  object PersistenceScheduler {
    protected[this] class SettingsImpl(config: Config) extends Extension {
      val schedulerInterval: FiniteDuration =
        // getDuration accepts any time unit in config, for example "5s", and converts it to
        // milliseconds; a missing key makes it throw.
        config.getDuration("com.renvaro.controller.persistence.PersistenceScheduler.schedulerInterval", TimeUnit.MILLISECONDS).milliseconds
    }

    object Settings extends ExtensionId[SettingsImpl] with ExtensionIdProvider {
      override def lookup(): Settings.type = Settings

      override def createExtension(system: ExtendedActorSystem): SettingsImpl =
        new SettingsImpl(system.settings.config)
    }

    sealed trait State

    object States {
      case object Idle extends State
      case object Stopped extends State
      case object Flushing extends State
    }

    def props: Props = Props(new PersistenceScheduler)
  }
}
