package com.renvaro.controller.common.informationmodel.imaccess

import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.Domain
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.variables.ValueType
import com.renvaro.controller.utils.types.ADT

/**
 * Contains the knowledge about an [[IMaccess[ _]] structure deployed at a specified
 * [[com.renvaro.controller.common.informationmodel.structure.Path]].
 * This can be used to generically create subscriptions for the complete structure,
 * or to validate and apply a [[Changed]] message.
 *
 * @tparam A type of the [[IMaccess]] structure
 * @param path path of the [[IMaccess]] structure
 * @param access the [[IMaccess]] structure
 */
final case class IMAccessShadow[A](access: IMaccess.Domain[A], path: Path) {
  import IMAccessShadow._

  /**
   * Generically creates a subscription from the shadow.
   * The subscription will be for all variable paths below the shadow's path, recursively.
   *
   * @param sessionData the `SessionData` used for the Subscription messages
   * @return a `SubscribeMultiple` containing one subscription per variable path
   */
  def subscription(sessionData: SessionData): SubscribeMultiple = {
    // Every subscription shares the same sessionData.
    val subscribePath: Path => SubscribeMessage = AddressedV2(_, sessionData, Subscribe())
    SubscribeMultiple(IMAccessShadow.paths(path, access.children) map subscribePath)
  }

  /**
   * Validates if a given [[Changed]] message is compatible to the underlying [[IMaccess Domain]],
   * and applies the change if it is.
   *
   * @param old old value of variable `A`
   * @param changed the [[Changed]] message describing the change
   * @return either a `Left` with error information if the message is incompatible, or a `Right` with the state of
   *         variable `A` with the change applied
   */
  def applyChange(old: A, changed: Changed[_]): Either[Rejected, A] = {
    def applied(a: A): Either[Rejected, A] = Right(a)
    def rejected(reason: Rejected.Reason): Either[Rejected, A] =
      Left(Rejected(changed, reason))

    import com.renvaro.controller.common.informationmodel.imaccess.IMaccess.ResolveResult._

    val changedPath = changed.path
    val remaining = prefix_+.unapply(changedPath)
    if (remaining isEmpty)
      // path outside of the scope of this object
      rejected(Rejected.Reason.UnhandledOuterPath)
    else {
      val remainingPath = remaining.get
      // Resolution runs on the canonicalized remainder, while rejections report the remainder as
      // received.
      IMaccess.resolve(remainingPath.canonicalized, access) match {
        case _: CannotResolve =>
          // path not resolvable
          rejected(Rejected.Reason.UnhandledInnerPath(remainingPath))
        // The type arguments are erased at runtime, so this case matches any resolved Value. The
        // lens is trusted to operate on `A` because resolve was started from `access`.
        case resolvedValue: Resolved.Value[A @unchecked, t] =>
          val valueType = resolvedValue.imAccess.variableMetadata.valueType
          val typer = ValueType.WithTypedExtractor(valueType).typer
          changed.newState match {
            // The typer extractor matches only when the new state can be read as the variable's
            // value type. Any other representation falls through to TypeMismatch.
            case typer(representation) =>
              // apply change
              applied(resolvedValue.lens.set(representation)(old))
            case _ =>
              // value's type is incompatible with variable's type
              rejected(Rejected.Reason.TypeMismatch(remainingPath, valueType))
          }
        // Any other resolve result points to something that is not a variable and is rejected.
        case _ =>
          // path points to a non-variable
          rejected(Rejected.Reason.NotAVariable(remainingPath))
      }
    }
  }

  /**
   * Validates if a list of given [[com.renvaro.controller.common.informationmodel.messages.Changed]] messages
   * (as [[ChangedMultiple]]) is compatible to the underlying [[IMaccess Domain]],
   * and applies the changes that are.
   *
   * @param old old value of variable `A`
   * @param changes the [[ChangedMultiple]] message describing the changes
   * @return the [[ApplyChangesResult]] detailing the new combined value and information about succesfully applied changes and rejections
   */
  def applyChanges(old: A, changes: ChangedMultiple): ApplyChangesResult[A] =
    // Changes are folded in order, each applied to the value left by the earlier ones. A later
    // change to the same path therefore overrides an earlier one, and a rejected change leaves the
    // value as it was. An empty response list returns initial(old) unchanged.
    changes.responses.foldLeft(ApplyChangesResult.initial(old))( (accumulator, next) => next match {
      case changed: Changed[_] =>
        applyChange(accumulator.value, changed) match {
          case Left(rejection) =>
            accumulator.copy(rejected = accumulator.rejected :+ rejection)
          case Right(value) =>
            accumulator.copy(
              appliedPaths = accumulator.appliedPaths :+ changed.path,
              value = value
            )
        }
      // A PathNotFound response is recorded as a rejection without touching the value or
      // appliedPaths.
      case pathNotFound: PathNotFound =>
        accumulator.copy(rejected = accumulator.rejected :+ Rejected(pathNotFound, Rejected.Reason.PathNotFound))
    })

  /**
   * Used by applyChange to strip this shadow's path from a change's path; its unapply yields None
   * when the changed path does not lie under `path`.
   */
  private[this] val prefix_+ : Path.SuffixExtractor = new Path.SuffixExtractor(path)
}

object IMAccessShadow {
  /**
   * Details why a change cannot be applied to a given [[IMAccessShadow]]
   */
  final case class Rejected(
                       message: SubscribeOperationResponse,
                       reason: Rejected.Reason
                       ) extends ADT

  object Rejected {

    sealed trait Reason extends ADT

    object Reason {
      /**
       * The inner path points to something that isn't a variable
       */
      final case class NotAVariable(path: Path) extends Reason
      /**
       * The path of the change is outside of the scope of the [[IMAccessShadow]] object
       */
      case object UnhandledOuterPath extends Reason
      /**
       * The inner path is invalid in the context of the [[IMAccessShadow]] object
       */
      final case class UnhandledInnerPath(path: Path) extends Reason
      /**
       * The representation of the new state is incompatible to the underlying variable's type
       */
      final case class TypeMismatch(path: Path, expected: ValueType[_]) extends Reason
      /**
       * A [[com.renvaro.controller.common.informationmodel.messages.PathNotFound]] response was received
       */
      case object PathNotFound extends Reason
    }

  }

  /**
   * Details the result of applying multiple [[com.renvaro.controller.common.informationmodel.messages.Changed]] messages
   */
  final case class ApplyChangesResult[A](
    value: A,
    appliedPaths: Seq[Path],
    rejected: Seq[Rejected]
  ) extends ADT

  object ApplyChangesResult {
    def initial[A](old: A): ApplyChangesResult[A] =
      new ApplyChangesResult[A](
        old,
        Seq.empty,
        Seq.empty
      )
  }

  private type SubscribeMessage = AddressedV2[Subscribe]

  /**
   * Collects paths depth-first in child order. Domain children recurse and Value children yield
   * their own path. A structure with no Value leaves yields no paths, which gives an empty
   * SubscribeMultiple.
   */
  private def paths(
                     basePath: Path,
                     children: Seq[IMaccess.Domain.Child[_, _]]
                     ): Seq[Path] =
    children flatMap { child =>
      val childPath = basePath / child.childReference
      child.access match {
        case nested: Domain[_] => paths(childPath, nested.children)
        case _: IMaccess.Value[_] => Seq(childPath)
      }
    }

}
