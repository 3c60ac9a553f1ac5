/*
 * Defines the messages exchanged with the information model, which are requests, responses,
 * errors, addressing envelopes and the internal wrappers used to process batches. A multi-target
 * request holds AddressedV2 targets, and wrappedTargets turns each target into a BatchedOperation
 * that remembers the requesting actor. The per-target responses are then gathered back through
 * responseMessage into the matching BatchResult subtype, whose constructor checks the element
 * types. AddressedV2 pairs an operation with a path and SessionData, and AddressedToMe and
 * AddressedToChild split envelopes on whether that path is empty. PathNotFound.unwrapped and
 * Operation translate batched wrappers back to the operations they carry.
 */
package com.renvaro.controller.common.informationmodel.messages

import akka.actor.ActorRef
import com.renvaro.controller.utils.types.ProperSerializable
import com.renvaro.controller.common.informationmodel.auth.{ SystemSubjectId, SubjectId }
import com.renvaro.controller.common.informationmodel.patterns.PatternType
import com.renvaro.controller.common.informationmodel.structure.definition.{ ChildDefinition, ItemDefinition }
import com.renvaro.controller.common.informationmodel.structure.{ ChildReference, Path, PathElement }
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.performance.Maybe
import ValidationReport.Unvalidated

/**
 * Sealed root of everything an AddressedV2 can carry: external operations and the internal
 * BatchedOperation wrappers.
 */
sealed trait Operation

sealed trait SessionData {
  /**
   * Marked implicit, so importing a session's members brings its subject id into implicit scope.
   */
  implicit def subjectId: SubjectId
}

case class DefaultSessionData(subjectId: SubjectId) extends SessionData

object SessionData {
  /**
   * Session used for operations issued under the default system subject.
   */
  val defaultSystem: SessionData = DefaultSessionData(SystemSubjectId.default)
}

sealed trait ExternalOperation extends Operation
sealed trait Request extends ExternalOperation

sealed trait Message extends ProperSerializable

sealed trait Response extends Message {
  /** every response MUST include its operations path */
  def path: Path
}

/**
 * Splits a request over many targets into per-target batched operations and assembles their
 * responses. T is the per-target operation, R is the expected response type and BR is the batch
 * result built from the responses.
 */
sealed trait DisassemblingMultiple[T <: ExternalOperation, R <: Response, BR <: BatchResult] extends ProperSerializable {
  /** type of the batched operation each target is wrapped into */
  type Batched <: BatchedOperation[T]

  /**
   * Counts targets, duplicates included; only SubscribeMultiple rejects duplicate paths.
   */
  def batchSize = targets.size

  def targets: Seq[AddressedV2[T]]

  private[informationmodel] def wrap(source: T, sender: ActorRef): Batched

  /**
   * Keeps each target's path and session data and replaces only the operation, so order and count
   * match targets. For example, writes w1 at a and w2 at b with sender s become AddressedV2(a, sd,
   * BatchWrite(w1, s)) and AddressedV2(b, sd, BatchWrite(w2, s)).
   */
  private[informationmodel] def wrappedTargets(sender: ActorRef) = targets.map {
    case AddressedV2(path, sessionData, req) ⇒ AddressedV2(path, sessionData, wrap(req, sender))
  }

  /**
   * Implementations cast the collected Seq, and that cast is unchecked because of erasure. A
   * wrongly typed element is caught only by the result constructor's require, where there is one.
   */
  def responseMessage: (Seq[Response] ⇒ BR)

  /**
   * Builds the same kind of multi-operation over the given targets.
   */
  protected def create(targets: Seq[AddressedV2[T]]): DisassemblingMultiple[T, R, BR]
}

sealed trait AsynchronousOperation extends ExternalOperation

case object UnknownOperation extends ExternalOperation

// Multiple Operations
case class WriteMultiple(targets: Seq[AddressedV2[Write[_]]])
  extends AsynchronousOperation with DisassemblingMultiple[Write[_], WriteOperationResponse, WriteMultipleResult] {
  type Batched = BatchWrite

  def wrap(source: Write[_], sender: ActorRef) = BatchWrite(source, sender)

  /**
   * WriteMultipleResult's require turns any element that is not a WriteOperationResponse into an
   * IllegalArgumentException.
   */
  def responseMessage: (Seq[Response] ⇒ WriteMultipleResult) = responses ⇒ WriteMultipleResult(responses.asInstanceOf[Seq[WriteOperationResponse]])

  protected def create(targets: Seq[AddressedV2[Write[_]]]) = WriteMultiple(targets)
}

case class RestoreMultiple(targets: Seq[AddressedV2[RestoreDefault.type]])
  extends AsynchronousOperation with DisassemblingMultiple[RestoreDefault.type, WriteOperationResponse, RestoreMultipleResult] {
  type Batched = BatchRestore

  /**
   * RestoreDefault carries no data, so only the sender is kept and BatchRestore supplies
   * RestoreDefault itself.
   */
  def wrap(source: RestoreDefault.type, sender: ActorRef) = BatchRestore(sender)

  /**
   * Restores are answered with the same response type as writes.
   */
  def responseMessage: (Seq[Response] ⇒ RestoreMultipleResult) = responses ⇒ RestoreMultipleResult(responses.asInstanceOf[Seq[WriteOperationResponse]])

  protected def create(targets: Seq[AddressedV2[RestoreDefault.type]]) = RestoreMultiple(targets)
}

case class CreateMultiple(targets: Seq[AddressedV2[Create]])
  extends AsynchronousOperation with DisassemblingMultiple[Create, CreateOperationResponse, CreateMultipleResult] {
  type Batched = BatchCreate

  def wrap(source: Create, sender: ActorRef) = BatchCreate(source, sender)

  protected def create(targets: Seq[AddressedV2[Create]]) = CreateMultiple(targets)

  def responseMessage: (Seq[Response] ⇒ CreateMultipleResult) = responses ⇒ CreateMultipleResult(responses.asInstanceOf[Seq[CreateOperationResponse]])
}

case class DestroyMultiple(targets: Seq[AddressedV2[Destroy.type]])
  extends AsynchronousOperation with DisassemblingMultiple[Destroy.type, DestroyOperationResponse, DestroyMultipleResult] {
  type Batched = BatchDestroy

  /**
   * Destroy carries no data, so only the sender is kept and BatchDestroy supplies Destroy itself.
   */
  def wrap(source: Destroy.type, sender: ActorRef) = BatchDestroy(sender)

  protected def create(targets: Seq[AddressedV2[Destroy.type]]) = DestroyMultiple(targets)

  def responseMessage: (Seq[Response] ⇒ DestroyMultipleResult) = responses ⇒ DestroyMultipleResult(responses.asInstanceOf[Seq[DestroyOperationResponse]])
}

case class SubscribeMultiple(targets: Seq[AddressedV2[Subscribe]])
  extends AsynchronousOperation with DisassemblingMultiple[Subscribe, SubscribeOperationResponse, ChangedMultiple] {
  type Batched = BatchSubscribe

  // The number of distinct paths must equal the number of targets. With targets at a, b and a
  // there are 2 distinct paths against 3 targets, so construction throws IllegalArgumentException.
  require(targets.map(_.path).distinct.lengthCompare(targets.size) == 0, "There MAY only be ONE Subscription per Path!")
  // At most one distinct topic is allowed. No targets gives 0 and passes, while two different
  // topics give 2 and fail.
  require(targets.map(_.operation.properties.topic).distinct.lengthCompare(1) <= 0, "You MUST not mix subscription topics!")

  def wrap(source: Subscribe, sender: ActorRef) = BatchSubscribe(source, sender)

  def responseMessage: (Seq[Response] ⇒ ChangedMultiple) = responses ⇒ ChangedMultiple(responses.asInstanceOf[Seq[SubscribeOperationResponse]])

  protected def create(t: Seq[AddressedV2[Subscribe]]) = SubscribeMultiple(t)
}

case class UnsubscribeMultiple(targets: Seq[AddressedV2[Unsubscribe.type]])
  extends AsynchronousOperation with DisassemblingMultiple[Unsubscribe.type, Nothing, BatchResult] {
  type Batched = BatchUnsubscribe

  def wrap(source: Unsubscribe.type, sender: ActorRef) = BatchUnsubscribe(sender)

  /**
   * Merely calling responseMessage throws, so a batch of this kind must not be asked for its
   * result builder.
   */
  def responseMessage: (Seq[Response] ⇒ BatchResult) = throw new UnsupportedOperationException("Unsubscribe does not yield any response.")

  protected def create(t: Seq[AddressedV2[Unsubscribe.type]]) = UnsubscribeMultiple(t)
}

/** abstract batch Messages */
sealed trait BatchResult extends Message {
  def responses: Seq[Response]
}
object WriteMultipleResult {
  def isAllowedMessageType: (Response ⇒ Boolean) = _.isInstanceOf[WriteOperationResponse]
}
/**
 * Constructor checks every element, which is where the unchecked cast in
 * WriteMultiple.responseMessage is actually verified.
 */
case class WriteMultipleResult(responses: Seq[WriteOperationResponse]) extends BatchResult {
  require(responses.forall(WriteMultipleResult.isAllowedMessageType), s"Expected only WriteResponse and PathNotFound but got ${responses.filterNot(WriteMultipleResult.isAllowedMessageType)}")
}

object RestoreMultipleResult {
  def isAllowedMessageType: (Response ⇒ Boolean) = _.isInstanceOf[WriteOperationResponse]
}
/**
 * Same check as WriteMultipleResult, because restores answer with write responses.
 */
case class RestoreMultipleResult(responses: Seq[WriteOperationResponse]) extends BatchResult {
  require(responses.forall(RestoreMultipleResult.isAllowedMessageType), s"Expected only WriteResponse and PathNotFound but got ${responses.filterNot(RestoreMultipleResult.isAllowedMessageType)}")
}

object CreateMultipleResult {
  def isAllowedMessageType: (Response ⇒ Boolean) = _.isInstanceOf[CreateOperationResponse]
}
case class CreateMultipleResult(responses: Seq[CreateOperationResponse]) extends BatchResult {
  require(responses.forall(CreateMultipleResult.isAllowedMessageType), s"Expected only CreateSuccess, CreateDuplication and ChildrenImmutable but got ${responses.filterNot(CreateMultipleResult.isAllowedMessageType)}")
}

object DestroyMultipleResult {
  def isAllowedMessageType: (Response ⇒ Boolean) = _.isInstanceOf[DestroyOperationResponse]
}
case class DestroyMultipleResult(responses: Seq[DestroyOperationResponse]) extends BatchResult {
  require(responses.forall(DestroyMultipleResult.isAllowedMessageType), s"Expected only DestroySuccess and ChildrenImmutable but got ${responses.filterNot(DestroyMultipleResult.isAllowedMessageType)}")
}

object ChangedMultiple {
  def isAllowedMessageType: (Response ⇒ Boolean) = _.isInstanceOf[SubscribeOperationResponse]
}
/**
 * Unlike the other results, the constructor applies no element check, so the isAllowedMessageType
 * predicate above is not enforced here.
 */
case class ChangedMultiple(responses: Seq[SubscribeOperationResponse]) extends BatchResult

/** other messages */
// Responses
sealed trait WriteOperationResponse extends Response
sealed trait SubscribeOperationResponse extends Response
sealed trait CreateOperationResponse extends Response
sealed trait DestroyOperationResponse extends Response

// Requests
case object Browse extends Request

case object RestoreDefault extends Request

case class Write[T](value: VariableValue[T]) extends Request

/**
 * The increment's numeric type is captured at construction and used for the addition, whatever
 * type the target value has.
 */
case class Increase[N](increment: VariableValue[N])(implicit numType: NumericValueType[N]) extends Request {

  /**
   * Only a ClassCastException from the conversions selects otherwise, which is by-name and
   * evaluated only then. Any other exception propagates.
   */
  def increaseOrElse[T](value: VariableValue[T])(otherwise: => VariableValue[T])(implicit valType: ValueType[T]): VariableValue[T] = try {
    increase(value)
  } catch {
    case _: ClassCastException ⇒ otherwise
  }

  /**
   * Converts the stored value to N, adds the increment and casts the sum back to T. The result
   * carries the increment's subject id rather than the old value's, so Increase of 5 applied to 3
   * yields 8 attributed to the increment's subject.
   */
  def increase[T](value: VariableValue[T])(implicit valType: ValueType[T]): VariableValue[T] = {
    // the sum is computed in the numeric type of the increment and cast back to the value's type
    VariableValue(valType.cast(numType.numeric.plus(numType.cast(value.value)(valType), increment.value))(numType))(valType, increment.subjectIdImplicit)
  }

}

// Responses
case class WriteResponse[T] (
  path: Path,
  oldValue: VariableValue[T],
  newValue: VariableValue[T],
  validationReport: ValidationReport = Unvalidated
  ) extends WriteOperationResponse

/**
 * Errors are responses too, so they carry the path of the failed operation.
 */
case class ItemHasNoValue(path: Path) extends Error
case class ItemHasNoHistory(path: Path) extends Error

//Subscription

case class Subscribe(properties: SubscriptionProperties = SubscriptionProperties.defaultForAnyVariableValue()) extends AsynchronousOperation

// Responses
case class Changed[+T](path: Path, oldState: Option[T], newState: T) extends SubscribeOperationResponse
/**
 * This is a Message but not a SubscribeOperationResponse, so it cannot appear in ChangedMultiple.
 */
case class SubscriptionTerminated(path: Path) extends Message //Failure

object Changed {
  /**
    * Extractor matching Changed instances whose old (if any) and new
    * states are variable values of the given value type.
    */
  final class VariableChangedWithValueType[A](val valueType: ValueType[A]) extends AnyVal {

    /**
     * Matches only when newState is a VariableValue of exactly this value type and oldState is
     * either None or a VariableValue of the same type. For an Int extractor, Changed(p, None, an
     * Int value) matches, while an old state that is not a VariableValue fails. The cast relies on
     * those comparisons.
     */
    def unapply(any: Any): Maybe[Changed[VariableValue[A]]] = any match {
      case changed @ Changed(_, oldState, newState: VariableValue[_]) if (oldState.forall {
          case old: VariableValue[_] ⇒ valueType == old.valueType
          case _                     ⇒ false
        } && valueType == newState.valueType) =>
        Maybe(changed.asInstanceOf[Changed[VariableValue[A]]])
      case _ => Maybe.Nothing
    }

  }

  object VariableChangedWithValueType {
    /**
     * Takes the value type implicitly, so VariableChangedWithValueType[Int] picks up the ValueType
     * in scope.
     */
    def apply[A](implicit valueType: ValueType[A]): VariableChangedWithValueType[A] = new VariableChangedWithValueType(valueType)
  }
}

case object Unsubscribe extends AsynchronousOperation

// Item Operations
case object Read extends Request
/**
 * Answer to Browse, pairing the path with its item description.
 */
case class BrowseResponse(path: Path, itemInfo: ItemInfo) extends Response
case class ReadResponse[T](path: Path, value: VariableValue[T]) extends Response

/** Creation of a child item.
  *
  * @param childName reference to new child
  * @param childDefinition definition of new child
  */
case class Create(childName: ChildReference, childDefinition: ItemDefinition) extends Request
object Create {
  /**
   * Uses the child definition's name as the reference and its item as the definition.
   */
  def apply(childDefinition: ChildDefinition): Create = apply(childDefinition.name, childDefinition.item)
}
case class CreateSuccess(path: Path, oldValue: DomainInfo, newValue: DomainInfo) extends CreateOperationResponse {
  /**
   * Computed once at construction as the children present after but not before, each appended to
   * path. Old children a, b and new children a, b, c under p give p / c.
   */
  val createdChildrenCanonicalPath = newValue.children.filterNot(oldValue.children.toSet).map(path / _)
}
final case class CreateDuplication(path: Path) extends Error with CreateOperationResponse
final case class InvalidChildPattern(path: Path, itemName: ChildReference, item: ItemDefinition, domainPattern: PatternType) extends Error with CreateOperationResponse

/**
 * Both create and destroy can fail this way, so it belongs to both response families.
 */
case class ChildrenImmutable(path: Path, targetChild: PathElement) extends Error with CreateOperationResponse with DestroyOperationResponse

/**
  * Destruction of an Item.
  */
case object Destroy extends Request
case class DestroySuccess(path: Path, oldValue: DomainInfo, newValue: DomainInfo) extends DestroyOperationResponse {
  /**
   * Recomputed on each call as the children present before but gone after, each appended to path.
   */
  def destroyedChildrenCanonicalPaths = oldValue.children.filterNot(newValue.children.toSet).map(path / _)
}

// Exceptions
case class PathNotFound(path: Path, lastFound: Path, operation: ExternalOperation) extends Error with WriteOperationResponse with SubscribeOperationResponse with CreateOperationResponse with DestroyOperationResponse
object PathNotFound {
  /**
   * Batched wrappers are replaced by the external operation they carry, so the error never exposes
   * internal batch messages. External operations pass through unchanged.
   */
  def unwrapped(path: Path, lastFound: Path, operation: Operation) = PathNotFound(path, lastFound, operation match {
    case batchOp: BatchedOperation[_] ⇒ batchOp.operation
    case op: ExternalOperation                            ⇒ op
  })
}
class PathNotFoundException(val info: PathNotFound, message: String = "") extends Exception {
  /**
   * With the default empty message the text ends in a trailing " - ".
   */
  override def getMessage = s"NOT FOUND: ${info.path}, last path found: ${info.lastFound} - $message"
}

/** Error type */
sealed trait Error extends Response

// Addressing
case class AddressedV2[+T <: Operation](path: Path, sessionData: SessionData, operation: T) extends Message {

  import AddressedV2._

  /** check, if in case of a write there are matching subjectId values (Write.value.subjectId must match SessionData.subjectId) */
  def hasMatchingSubjectsInCaseOfWriteLikeOperation: Boolean = valueMatchesSubjectId(operation, sessionData.subjectId)
}

object AddressedV2 {
  /**
   * Defined only for Write, Increase and their batch wrappers, where it yields the carried value
   * or increment.
   */
  private[this] val variableValueFromOperation: PartialFunction[Operation, VariableValue[_]] = {
    case write: Write[_]                       ⇒ write.value
    case increase: Increase[_]                 ⇒ increase.increment
    case BatchWrite(write, _)                  ⇒ write.value
    case BatchIncrease(increase, _)            ⇒ increase.increment
  }
  /**
   * Defined for the same four cases as above, yielding the subject id of that value.
   */
  private[this] val subjectIdFromOperation: PartialFunction[Operation, SubjectId] = variableValueFromOperation.andThen(_.subjectId)
  private[this] val alwaysTrue: Any ⇒ Boolean = (_) ⇒ true

  /**
   * Write-like operations must carry the session's subject id, and every other operation falls to
   * alwaysTrue. Read therefore gives true, while a Write whose value has subject X sent in a
   * session of Y gives false.
   */
  private def valueMatchesSubjectId(operation: Operation, subjectId: SubjectId): Boolean = subjectIdFromOperation.andThen(_ == subjectId).applyOrElse(operation, alwaysTrue)
}
// check for empty path -> ToMyself
object AddressedToMe {
  /**
   * Matches only envelopes whose path is Path.empty, yielding the operation.
   */
  def unapply[T <: Operation](addressed: AddressedV2[T]): Option[T] = addressed match {
    case AddressedV2(Path.empty, _, operation) ⇒ Some(operation)
    case _                                     ⇒ None
  }
}
object AddressedToChild {
  /**
   * Complement of AddressedToMe, yielding the non-empty target path.
   */
  def unapply[T <: Operation](addressed: AddressedV2[T]): Option[Path] = addressed match {
    case AddressedV2(Path.empty, _, _) ⇒ None
    case AddressedV2(path, _, _)       ⇒ Some(path)
  }
}

/* Internal messages used for batch processing. */
private[informationmodel] sealed trait BatchProcessorMessage
private[informationmodel] case object Done extends BatchProcessorMessage
/**
 * Carries addressed operations rather than bare paths, so operations travel together with their
 * paths and sessions.
 */
final private[informationmodel] case class Expect(pathsWithChanges: Seq[AddressedV2[Operation]]) extends BatchProcessorMessage
final private[informationmodel] case class SingleChanged(change: Changed[_], origin: ActorRef) extends BatchProcessorMessage with Message
/**
 * The change is optional, so an entry can be reported without a Changed value.
 */
final private[informationmodel] case class BatchChanged(change: Option[Changed[_]], origin: ActorRef) extends BatchProcessorMessage with Message

/** An external operation of a batch together with the actor that issued the batch */
sealed private[informationmodel] trait BatchedOperation[T <: ExternalOperation] extends Operation with BatchProcessorMessage {
  /**
   * For BatchRestore, BatchDestroy and BatchUnsubscribe this is a fixed constant, since their
   * requests carry no data.
   */
  def operation: T
  /**
   * The sender passed to DisassemblingMultiple.wrap.
   */
  def origin: ActorRef
}

final private[informationmodel] case class BatchWrite(operation: Write[_], origin: ActorRef) extends BatchedOperation[Write[_]]
final private[informationmodel] case class BatchRestore(origin: ActorRef) extends BatchedOperation[RestoreDefault.type] { val operation = RestoreDefault }
/**
 * No multi-request in this file produces BatchIncrease, but AddressedV2 still checks its
 * increment's subject id.
 */
final private[informationmodel] case class BatchIncrease(operation: Increase[_], origin: ActorRef) extends BatchedOperation[Increase[_]]
final private[informationmodel] case class BatchSubscribe(operation: Subscribe, origin: ActorRef) extends BatchedOperation[Subscribe]
final private[informationmodel] case class BatchCreate(operation: Create, origin: ActorRef) extends BatchedOperation[Create]
final private[informationmodel] case class BatchDestroy(origin: ActorRef) extends BatchedOperation[Destroy.type] { val operation = Destroy }
final private[informationmodel] case class BatchUnsubscribe(origin: ActorRef) extends BatchedOperation[Unsubscribe.type] { val operation = Unsubscribe }

object Operation {

  import scala.annotation.elidable

  @elidable(elidable.ASSERTION) //elide the method in case of the corresponding scalac optimization flag
  def assertExternal(operation: Operation): Unit = {
    // There is one case for each concrete batched wrapper plus ExternalOperation, which covers the
    // sealed Operation hierarchy. The matched value is discarded and the method returns Unit.
    operation match {
      case ext: ExternalOperation   ⇒ ext
      case BatchWrite(op, _)        ⇒ op
      case BatchRestore(_)          ⇒ RestoreDefault
      case BatchIncrease(op, _)     ⇒ op
      case BatchSubscribe(op, _)    ⇒ op
      case BatchCreate(op, _)       ⇒ op
      case BatchDestroy(_)          ⇒ Destroy
      case BatchUnsubscribe(origin) ⇒ Unsubscribe
    }
  }

  /**
   * True only for BatchedOperation wrappers and false for every external operation.
   */
  def isBatched(operation: Operation): Boolean = operation.isInstanceOf[BatchedOperation[_]]

}
