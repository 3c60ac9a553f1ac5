package com.renvaro.controller.utils

import com.typesafe.config.ConfigException

package object akka {

  import _root_.akka.actor.{Actor, ActorRef, ActorSystem, ExtendedActorSystem, Props, SupervisorStrategy}
  import _root_.akka.event.{BusLogging, DefaultLoggingFilter, LogSource, LoggingAdapter, LoggingFilter}

  /**
   * Props for an actor that will terminating itself after receiving and processing one matching message.
   *
   * @param onReceive receive function which MUST return whether to stop or not
   * @return
   */
  def actorPropsForStopCondition(onReceive: PartialFunction[Any, Boolean]): Props =
    Props {
      new Actor {
        override def receive: Actor.Receive = {
          // Messages outside onReceive are left unhandled and never stop the actor.
          case any if onReceive.isDefinedAt(any) =>
            val stop = onReceive(any)
            if (stop) context.stop(self)
        }
      }
    }

  /**
   * Props for an actor that will terminating itself after receiveing ane processing one matching message.
   *
   * @param onReceive receive function
   * @return
   */
  def oneShotActorPropsForReceive(onReceive: Actor.Receive): Props =
    actorPropsForStopCondition {
      case any if onReceive.isDefinedAt(any) =>
        onReceive(any)
        // Always stop after the first message onReceive accepts.
        true
    }

  // ! <- is an alias for tellAndForgetResponse
  implicit final class RichActorRef(val underlying: ActorRef) extends AnyVal {
    /**
     * Sent with no sender, so any reply goes to dead letters.
     */
    def tellAndForgetResponse(message: Any): Unit =
      underlying.tell(message, ActorRef.noSender)

    /** alias for tellAndForgetResponse */
    def !<-(message: Any): Unit =
      tellAndForgetResponse(message)
  }

  /**
   * Create a LoggingAdapter with custom logging filter. The class represented by `clazz` must be
   * a subclass of [[LoggingFilter]] and have a public constructor with parameters
   * ([[ActorSystem.Settings]], [[akka.event.EventStream]]).
   */
  protected final val LoggingFilterKey = "akka.logging-filter"
  def createLoggingAdapterWithFilter[T: LogSource](system: ActorSystem, logSource: T): LoggingAdapter = {

    // Throws ClassCastException unless the system is an ExtendedActorSystem, which dynamicAccess
    // needs.
    val systemEx = system.asInstanceOf[ExtendedActorSystem]
    val config = systemEx.settings.config
    val (str, clazz) = LogSource(logSource, system)

    val filter: LoggingFilter = try {
      val arguments = Vector(
        classOf[ActorSystem.Settings] -> systemEx.settings,
        classOf[_root_.akka.event.EventStream] -> systemEx.eventStream)

      val logFilterClassName = config.getString(LoggingFilterKey)
      systemEx.dynamicAccess.createInstanceFor[LoggingFilter](logFilterClassName, arguments).get
    } catch {
      // Only a missing key falls back to the default filter; an unloadable class makes get throw,
      // and that failure propagates.
      case _: ConfigException.Missing ⇒ new DefaultLoggingFilter(systemEx.settings, systemEx.eventStream)
    }
    new BusLogging(system.eventStream, str, clazz, filter)
  }

  def withSupervisorStrategy(supervisorStrategy: SupervisorStrategy)(props: Props) = {
    // the actor's own supervisorStrategy member would shadow the parameter
    val supervisorStrategy0 = supervisorStrategy
    Props {
      new Actor {
        // The wrapped actor is this actor's child, so its failures go to supervisorStrategy0;
        // forward keeps the original sender.
        val underlying = context.actorOf(props)

        override def supervisorStrategy: SupervisorStrategy = supervisorStrategy0

        override def receive: Receive = {
          case msg => underlying forward msg
        }
      }
    }
  }

}
