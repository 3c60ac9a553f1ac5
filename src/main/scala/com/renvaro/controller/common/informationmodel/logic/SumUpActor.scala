package com.renvaro.controller.common.informationmodel.logic

import akka.actor.{ActorRef, Props}
import com.renvaro.controller.common.informationmodel.auth.{SubjectId, SystemSubjectId}
import com.renvaro.controller.common.informationmodel.binding._
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.akka.AkkaLogging

object SumUpActor {

  def props[A: NumericValueType](informationModelRoot: ActorRef,
                                           sumUpPaths: Seq[Path],
                                           resultPath: Path,
                                           subjectId: SubjectId = SystemSubjectId.default) =
    Props(new SumUpActor[A](
      informationModelRoot,
      sumUpPaths,
      resultPath,
      subjectId))
}

/**
  * Actor that sums up the variables under `sumUpPaths` and writes the changed value into the variable `resultPath`.
  * Additional quality checking is not performed.
  * @param informationModelRoot root of the information model
  * @param sumUpPaths paths to variables to sum up
  * @param resultPath path to sum up to.
  */
class SumUpActor[A](
  val informationModelRoot: ActorRef,
  sumUpPaths: Seq[Path],
  resultPath: Path,
  subjectId: SubjectId = SystemSubjectId.default)(implicit numericValueType: NumericValueType[A])
    extends InboundVariablesActorWithLifeCycle with AkkaLogging {

  // do not react on own changes.
  override val includeOwnChanges = false
  /**
   * Paths are canonicalized before binding.
   */
  private[this] val sumUpBVs = sumUpPaths.map(path => BoundVariable[A](path.canonicalized))
  private[this] val numeric = numericValueType.numeric
  private[this] val zero = VariableValue(numeric.zero, quality = Quality.Good)

  initializeBindings(retryIfUnsuccessful = false)

  override protected def initialBoundVariables: Seq[VariableWithBinding[_]] = sumUpBVs

  /**
   * Sums before calling super.
   */
  override protected def onBoundVariablesChanged() = {
    updateSum()
    super.onBoundVariablesChanged()
  }

  private[this] def updateSum() = {
    // Starts from a Good-quality zero, so an empty sumUpPaths writes zero. The sum is rebuilt from
    // all bound variables on every change.
    val sum = sumUpBVs.foldLeft(zero) { (acc, bv) =>
      acc.flatMap { a =>
        variableValue(bv).map(numeric.plus(a, _))(numericValueType, subjectId)
      } (numericValueType, subjectId)
    }

    // Sent with the subject id carried by the folded value.
    informationModelRoot ! AddressedV2(resultPath, DefaultSessionData(sum.subjectId), Write(sum))
  }

  def receive: Receive = receiveBoundVariable
}
