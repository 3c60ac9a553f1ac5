package com.renvaro.controller.common.informationmodel.periodicfunctions

import akka.util.Timeout
import com.renvaro.controller.common.informationmodel.messages._
import akka.actor._
import SessionData.defaultSystem
import akka.pattern.ask
import scala.util.{Failure, Success}
import scala.concurrent.{Future, ExecutionContext}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.VariableValue
import com.renvaro.controller.utils.logging.{DefaultLogging, LoggingComponent}
import scala.concurrent.duration._
import language.postfixOps

object PeriodicFunctionScheduler {

  /**
   * Builds a new scheduler on every call, bound to the implicit actor system's dispatcher and
   * scheduler.
   */
  def schedulePeriodically(root: ActorRef, periodicFunctionDefinition: PeriodicFunctionDefinition)(implicit actorSystem: ActorSystem) : ScheduleControl = {
    new ActorSystemPeriodicFunctionScheduler(actorSystem).schedulePeriodically(root, periodicFunctionDefinition)
  }

  class IllegalResponseException private[PeriodicFunctionScheduler]() extends Exception
}

trait PeriodicFunctionScheduler extends DefaultLogging {
  this: LoggingComponent =>

  protected[this] implicit def executionContext: ExecutionContext
  protected[this] def actorRefFactory: ActorRefFactory
  protected[this] def scheduler: Scheduler

  def schedulePeriodically(root: ActorRef, periodicFunctionDefinition: PeriodicFunctionDefinition) : ScheduleControl = {
    val evaluatorFunction = actorRefFactory.actorOf(periodicFunctionDefinition.evaluatorProps)
    // Duration.Zero makes the first evaluation run immediately, then once per interval.
    val schedule =  scheduler.schedule(Duration.Zero, periodicFunctionDefinition.interval) {
      evaluatePeriodicFunction(root, periodicFunctionDefinition, evaluatorFunction)
    }

    // We do have an actor watching another and stop the watcher itself and the timer if the watched one gets terminated.
    // This is an alternative to killing the timer from within the actor, which would make it impossible
    // to just use an function as evaluator
    val watchdog = actorRefFactory.actorOf(Props(new Actor {
      context.watch(evaluatorFunction)
      def receive: Receive = {
        case Terminated(ref) if ref == evaluatorFunction => {
          self ! PoisonPill
          schedule.cancel()
        }
      }
    }))

    new ScheduleControl {
      val evaluator = evaluatorFunction
      override def cancel(): Boolean = {
        // Stops only the watchdog and the timer; the evaluator actor keeps running.
        watchdog ! PoisonPill
        schedule.cancel()
      }
      override def isCancelled: Boolean = schedule.isCancelled
    }
  }

  private[periodicfunctions] def evaluatePeriodicFunction(root: ActorRef, periodicFunctionDef: PeriodicFunctionDefinition, evaluator: ActorRef) : Unit = {
    // Ask timeout is a third of the interval, but at least one second: 9 s gives 3 s, while 2 s
    // gives 1 s rather than 666 ms.
    implicit val timeout = Timeout((periodicFunctionDef.interval / 3L) max(1000 millis))

    // Evaluates the "future" result of `path`. If this future fails, reports the error to the evaluator. In any case
    // of failure, passes the failure along.
    def evaluatePath(path: Path): Future[VariableValue[Any]] = {
      def processThrowable(throwable: Throwable): Throwable = {
        logger.error(s"${throwable.getMessage}", throwable)
        evaluator ! EvaluationError(throwable)
        throwable
      }

      (root ? AddressedV2(path, defaultSystem, Read)).map({
          case ReadResponse(_, value) => value
          case notFound: PathNotFound => throw new PathNotFoundException(notFound)
          // Any other reply fails this path's future.
          case _ => throw new PeriodicFunctionScheduler.IllegalResponseException
        }
      ).transform(identity, processThrowable)
    }

    // Values keep the order of inputPaths. One failed path fails the whole traversal, yet each
    // failing path sends its own EvaluationError.
    Future.traverse(periodicFunctionDef.inputPaths)(evaluatePath(_))
      .onComplete({
        case Success(values) => evaluator ! Evaluate(root, values)
        case Failure(_) => /* evaluation errors are already reported to the evaluator. Nothing left to do. */
      })
  }
}

trait ScheduleControl extends Cancellable {
  def evaluator: ActorRef
}
