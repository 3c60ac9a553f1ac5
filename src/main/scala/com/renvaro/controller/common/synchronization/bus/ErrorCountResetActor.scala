package com.renvaro.controller.common.synchronization.bus

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.binding._
import com.renvaro.controller.common.informationmodel.messages.{AddressedV2, Changed, SessionData, Write}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables.ValueType.DateTimeValueType
import com.renvaro.controller.common.informationmodel.variables.{NumericValueType, VariableValue}
import com.renvaro.controller.utils.akka.AkkaLogging
import org.joda.time.DateTime

/**
  * The ErrorCountResetActor resets the error counters of DeviceErrorsInformation back to 0,
  *  when the total error count is set back to 0.
  *
  *  @param informationModelRoot root of the information model
  *  @param errorCountPath (total) error count path
  *  @param dependingPaths specific error counts that depend on the total edrro count, and are to be set to 0 as well.
  *  @param timeStampPath path that receives the current time when the error counts are reset
  *  @param numericValueType evidence paramaters of the value type of the paths
  *  @tparam A value type of the paths of the error counter
  **/
class ErrorCountResetActor[A](val informationModelRoot: ActorRef, errorCountPath: Path, dependingPaths: Seq[Path], timeStampPath: Path)
                             (implicit numericValueType: NumericValueType[A])
  extends InboundVariablesActorWithLifeCycle
  with AkkaLogging {

  private[this] val numeric = numericValueType.numeric

  val includeOwnChanges: Boolean = false
  private[this] val errorCountBv = BoundVariable[A](errorCountPath.canonicalized)

  // Keep this below errorCountBv. Vals initialize in declaration order, so initialBoundVariables
  // would hold null if it were called earlier.
  initializeBindings(false)

  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = Seq(errorCountBv)

  override protected def afterBoundVariableChanged(changed: Changed[VariableValue[_]]): Unit = {
    import SessionData.defaultSystem.subjectId

    changed match {
      // Only a write of exactly zero to the total count path triggers a reset. Any other value, or
      // a change on another path, falls through to the base handling.
      case Changed(path, _, newValue) if errorCountPath == path && newValue.value == numeric.zero =>
        // A zero with any quality other than Good is ignored, so an uncertain or bad zero never
        // clears the specific counters.
        if (newValue.quality == Quality.Good) {
          logger.debug("Total error count has been reset to zero. Resetting specific error counts to zero as well.")
          dependingPaths.foreach(path => {
            informationModelRoot ! AddressedV2(path, SessionData.defaultSystem, Write(VariableValue(numeric.zero, quality = Quality.Good)))
          })
          // The timestamp is sent after the counter writes. Akka keeps message order from one
          // sender to one receiver, so it arrives last.
          informationModelRoot ! AddressedV2(timeStampPath, SessionData.defaultSystem, Write(VariableValue(DateTime.now(), quality = Quality.Good)))
        }
      case _ =>
    }
    // Runs for every change, matched or not, so the inherited handling is never skipped.
    super.afterBoundVariableChanged(changed)
  }

  def receive: Receive = receiveBoundVariable
}

object ErrorCountResetActor {
  private[synchronization] def props[A: NumericValueType](informationModelRoot: ActorRef, errorCountPath: Path, dependingPaths: Seq[Path], timeStampPath: Path): Props =
    Props(new ErrorCountResetActor[A](informationModelRoot: ActorRef, errorCountPath, dependingPaths, timeStampPath))
}
