/*
 * Holds one typed variable value in an actor and answers browse, read, write, increase and
 * restore-default operations addressed to its path; operations aimed at child paths get
 * PathNotFound. Every change goes through updateValue, which converts and validates the incoming
 * value with the companion's prepareValueForUpdate, stores the result, replies with old and new
 * values plus a validation report, and then publishes the change through onChanged. Batch variants
 * take their change origin from the message rather than from the sender. The companion also builds
 * warnings when the session subject differs from the value's subject.
 */
package com.renvaro.controller.common.informationmodel.implementation

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.auth.SubjectId
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.akka.AkkaLogging

abstract class VariableActor[T: ValueType](override val canonicalPath: CanonicalPath,
                                           val metadata: VariableMetadata[T],
                                           val initialValue: VariableValue[T])
  extends ItemActor with AkkaLogging {
  import VariableActor._

  /**
   * With immediatePersistence, the value starts with quality BadWaitingForInitialData, which also
   * silences subject-mismatch warnings until a value of another quality is stored.
   */
  var value: VariableValue[T] =
    if (metadata.immediatePersistence)
      initialValue.copy(quality = Quality.BadWaitingForInitialData)
    else
      initialValue

  private def logIfWrongSubjectId(addressed: AddressedV2[Operation], vv: VariableValue[_]): Unit = {
    logTextIfWrongSubjectId(
      addressed = addressed,
      receivedVV = vv,
      receiver = s"ItemActor at path $canonicalPath",
      currentValueQuality = value.quality
    ).foreach(text => logger.warn(text))
  }

  type ContentType = VariableValue[T]

  def description: String = metadata.description

  protected def getSubscriptionItem: VariableValue[T] = value

  def variableReceive: Receive = {

    case AddressedToMe(Browse) =>
      sender ! BrowseResponse(canonicalPath, VariableInfo(metadata, value))

    case AddressedToMe(Read) =>
      sender.tell(ReadResponse(canonicalPath, value), self)

    // The sender becomes the change origin; batch writes instead use the origin carried inside the
    // message.
    case addressed @ AddressedToMe(Write(vv)) =>
      logIfWrongSubjectId(addressed, vv)
      val origin = sender
      updateValue(vv, isPartOfBatch = false, origin)

    case addressed @ AddressedToMe(BatchWrite(Write(vv), origin)) =>
      logIfWrongSubjectId(addressed, vv)
      updateValue(vv, isPartOfBatch = true, origin)

    case addressed @ AddressedToMe(inc: Increase[T]) =>
      logIfWrongSubjectId(addressed, inc.increment)
      val origin = sender
      // The increased value still passes through conversion and validation in updateValue like a
      // plain write.
      val updatedValue: VariableValue[T] = inc.increaseOrElse(value)(value)
      updateValue(updatedValue, isPartOfBatch = false, origin)

    // When metadata has no default, the current value is written back unchanged, which still
    // produces a write response and a change notification.
    case addressed @ AddressedToMe(RestoreDefault) =>
      val origin = sender
      restoreDefault(
        updateFn = updateValue(_, isPartOfBatch = false, origin),
        metadata.default,
        value,
        addressed.sessionData.subjectId
      )

    case addressed @ AddressedToMe(BatchRestore(origin)) =>
      restoreDefault(
        updateFn = updateValue(_, isPartOfBatch = true, origin),
        metadata.default,
        value,
        addressed.sessionData.subjectId
      )

    // A variable has no children, so the full requested path (own path plus remainder) is reported
    // as not found.
    case addressed @ AddressedToChild(path)  =>
      sender ! PathNotFound.unwrapped(canonicalPath ++ path, canonicalPath, addressed.operation)

  }

  /**
   * oldValue is captured before value is replaced so the response can carry both, and onChanged
   * receives the stored, validated value rather than the received one.
   */
  private def updateValue(receivedValue: VariableValue[_], isPartOfBatch: Boolean, origin: ActorRef): Unit = {
    val oldValue = value
    val (preparedValue, report) = prepareValueForUpdate(receivedValue, value, metadata)
    value = preparedValue
    sendWriteResponse(preparedValue, oldValue, report)
    onChanged(value, Topic.Value, isPartOfBatch = isPartOfBatch, changeOrigin = origin)
  }

  /**
   * Variable-specific messages are matched first; anything unmatched falls through to ItemActor's
   * receive.
   */
  override def receive: Receive = variableReceive orElse super.receive

  def sendWriteResponse(value: VariableValue[T], oldValue: VariableValue[T], validationReport: ValidationReport = ValidationReport.Unvalidated): Unit =
    // No reply is sent when the sender is deadLetters, as for a message sent without a sender.
    if (sender != context.system.deadLetters)
      sender ! WriteResponse(canonicalPath, oldValue, value, validationReport)

}

object VariableActor {

  /**
   * If the conversion to the current value's type fails, the current value stands in as the
   * requested value and the report becomes Rejected whatever validation returns. If validation
   * yields no value, the current value is kept.
   */
  def prepareValueForUpdate[V](valueToBeSet: VariableValue[_], value: VariableValue[V], metadata: VariableMetadata[V]): (VariableValue[V], ValidationReport) = {
    var rejected = false

    // Step 1: Try to convert type. In case of failure skip validation and report Rejected.
    val requestedValue: VariableValue[V] = valueToBeSet.convertOrElse({
      rejected = true
      value
    }, value.valueType)

    // step 2: validate the requested value
    val (validatedValueOption, validationReport) = metadata.validation(requestedValue, metadata)

    // step 3: prepare the return data
    val validatedValue = validatedValueOption.getOrElse(value)
    (validatedValue, if (rejected) ValidationReport.Rejected else validationReport)
  }

  def restoreDefault[V, R](updateFn: VariableValue[V] => R,
                                   default: Option[VariableValue[V]],
                                   currentValue: VariableValue[V],
                                   newSubjectId: SubjectId): R =
    // With a default present, it is written stamped with the requesting session's subject id; with
    // None, the current value goes to updateFn.
    updateFn(default.fold(currentValue)(default => default.copy(subjectId = newSubjectId)))

  def logTextIfWrongSubjectId(addressed: AddressedV2[Operation],
                              receivedVV: VariableValue[_],
                              receiver: String,
                              currentValueQuality: SymbolList.Symbol): Option[String] = {
    // No warning when subjects match for write-like operations, or while the current value still
    // waits for initial data; otherwise the text names both subject ids.
    if (addressed.hasMatchingSubjectsInCaseOfWriteLikeOperation) None
    else if (currentValueQuality == Quality.BadWaitingForInitialData)
      None
    else Some(
      s"$receiver received a ${addressed.operation} where the " +
        s"sender subject Id ${addressed.sessionData.subjectId} does not correspond " +
        s"to the content subject Id ${receivedVV.subjectId}."
    )
  }

}
