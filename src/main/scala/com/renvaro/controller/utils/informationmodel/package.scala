/*
 * Gives a future for the first good-quality value at a path in an information-model actor. A
 * shared promise is completed by whichever comes first: a scheduled timeout, or a temporary actor
 * handling the subscription's replies. The actor is stopped once the promise completes, however
 * that happens.
 */
package com.renvaro.controller.utils

import _root_.akka.actor.{ActorSystem, ActorRef}
import _root_.akka.util.Timeout
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.{VariableValue, ValueOnly, ValueType}
import com.renvaro.controller.utils.akka.oneShotActorPropsForReceive
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import java.util.concurrent.TimeUnit
import scala.concurrent.{Promise, ExecutionContext, Future}

package object informationmodel {
  def waitForGoodQuality[T](informationModel: ActorRef,
                            path: Path,
                            timeout: Timeout = Timeout(10, TimeUnit.SECONDS),
                            sessionData: SessionData = SessionData.defaultSystem)(implicit ec: ExecutionContext,
                                                                                  actorSystem: ActorSystem,
                                                                                  valueType: ValueType[T]): Future[T] = {
    val promise = Promise[T]()

    // tryFailure is used because the actor may complete the promise first, so a late timeout does
    // nothing.
    val scheduledTimeout = actorSystem.scheduler.scheduleOnce(timeout.duration) {
      promise.tryFailure(new java.util.concurrent.TimeoutException(s"Waiting for $path timed out."))
    }

    val props = oneShotActorPropsForReceive {
      // With ValueType[Int], a good-quality Int succeeds here, and a good value of another type
      // falls to the next case.
      case Changed(_, _, variableValue @ ValueOnly(valueType(value))) if Quality.QualityClassification(variableValue.quality).isGood =>
        scheduledTimeout.cancel()
        promise.trySuccess(value)
      case Changed(_, _, variableValue: VariableValue[_]) if Quality.QualityClassification(variableValue.quality).isGood =>
        scheduledTimeout.cancel()
        promise.tryFailure(new NoSuchElementException(s"${path.toString} has an invalid type"))
      case _: PathNotFound =>
        scheduledTimeout.cancel()
        promise.tryFailure(new IllegalArgumentException(s"${path.toString} is not a valid Path"))
    }

    val actor = actorSystem.actorOf(props)

    // The temporary actor is passed as sender, so the subscription's replies reach it.
    informationModel.!(AddressedV2(path, sessionData, Subscribe(SubscriptionProperties.forValueOrQuality[T]())))(actor)

    promise.future.onComplete(_ => actorSystem.stop(actor))

    promise.future
  }
}
