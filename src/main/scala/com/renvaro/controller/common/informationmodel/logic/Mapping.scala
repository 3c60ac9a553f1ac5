package com.renvaro.controller.common.informationmodel.logic

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.auth.{SubjectId, SystemSubjectId}
import com.renvaro.controller.common.informationmodel.auth.authentication.{SessionChangeListener, LocalSessionManagementComponent}
import com.renvaro.controller.common.informationmodel.messages.{DefaultSessionData, AddressedV2, Write, WriteMultiple}
import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, Quality}
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.logging.Logger

import scala.language.implicitConversions

/**
 * Mappings connect different parts of an information model together.
 */
trait Mapping {
  /**
   * The paths, to which this mapping synchronizes values
   */
  val targetPaths: Seq[Path]

  /**
   * Transforms the new value of the bound variable to the target value
   * @param oldVal The old value of the bound variable (None is this is the initial sync)
   * @param newVal The new value of the bound variable
   * @return The value that will be written to all [[targetPaths]]
   */
  def transform(oldVal: Option[VariableValue[_]], newVal: VariableValue[_]): Option[VariableValue[_]]

  /**
   * Hook for handling the change of a bound variable's value.
   *
   * This method is invoked every time the bound variable's value has changed (except for the initial sync,
   * for which [[initialSync]] is called)
   * @param oldVal The old value of the bound variable ([[scala.None]] if this is the initial sync on startup)
   * @param newVal The value the bound variable has changed to
   * @param informationModelRoot The [[akka.actor.ActorRef]] to the root of the information model
   * @param sender The sender to use for messages
   */
  def onChange(oldVal: Option[VariableValue[_]], newVal: VariableValue[_], informationModelRoot: ActorRef)(implicit sender: ActorRef): Unit = {
    // Values still waiting for initial data are neither transformed nor written.
    if(newVal.quality != Quality.BadWaitingForInitialData) {
      val transformedVal = transform(oldVal, newVal)
      transformedVal.foreach(varValue => updateTargets(informationModelRoot, varValue, targetPaths))
    }
  }

  /**
   * Hook for handling the change of a bound variable's value during the initial synchronization of a mapping. This
   * method will be called exactly once per mapping instance, so if you override this method, be aware that
   * the default implementation will not be called anymore.
   * @param varValue The current value of the bound variable to synchronize with
   * @param path The path to the bound variable
   * @param conflictingBackRefs If multiple mappings write to the same target variable during the initial sync,
   *                            only one of them "wins". If this mapping is affected by such a situation,
   *                            the conflicting target variables are listed in this parameter. Hence, these mappings'
   *                            backreferences should _not_ be written with the value of the source variable during
   *                            the initial sync. Otherwise, variables might "jump" from value to value.
   *                            Additionally, the configuration of the information model should be improved to prevent
   *                            such a situation
   * @param informationModelRoot The [[akka.actor.ActorRef]] to the root of the information model
   * @param sender The sender to use for messages
   */
  def initialSync(varValue: VariableValue[_], path: Path, conflictingBackRefs: Seq[Path], informationModelRoot: ActorRef)(implicit sender: ActorRef, logger: Logger): Unit = {
    if(varValue.quality != Quality.BadWaitingForInitialData) {
      // Conflicting targets are not written, only warned about. The source value stays as the
      // winning value on those paths.
      val (withConflicts, withoutConflicts) = targetPaths.partition(p => conflictingBackRefs.contains(p))
      val transformedVal = transform(None, varValue)
      transformedVal.foreach(updateTargets(informationModelRoot, _, withoutConflicts))
      // Checked first so the warning strings are built only when warn logging is enabled.
      if(logger.isWarnEnabled) {
        withConflicts.foreach{tp: Path =>
          logger.warn(s"A bidirectional mapping from and to IM nodes, of which both are having the quality 'Good', was found for " +
          s"the bound variable with path $path and the target path $tp when performing the initial sync in SingleSourceMappingsActor. " +
          s"Consider to revise the information model definition")
        }
      }

    }
  }

  /**
   * Hook for cleaning up when the mapping is destructed. This method will be called exactly once before
   * the mapping is destroyed.
   *
   */
  def cleanup(): Unit = {
    //Can be overridden by sub classes
  }

  private[this] def updateTargets(informationModelRoot: ActorRef, varValue: VariableValue[_], targets: Seq[Path])(implicit sender: ActorRef): Unit = {
    // An empty target list also falls through to the else branch and sends a WriteMultiple with no
    // entries. This happens in initialSync when every target is a conflict.
    if(targets.size == 1) {
      val path = targets.head
      // The session carries the subject of the written value, so a subject replaced in transform
      // becomes the writer's subject.
      informationModelRoot ! AddressedV2(path, DefaultSessionData(varValue.subjectId), Write(varValue))
    } else {
      informationModelRoot ! WriteMultiple(targets.map(x => AddressedV2(x, DefaultSessionData(varValue.subjectId), Write(varValue))))
    }
  }
}

object Mapping {

  /**
   * The conversion and both value types are resolved implicitly at the subclass. For the
   * Float/Double mappings they come from this object.
   */
  abstract class ConvertingOneToManyMapping[SourceType, TargetType]()(implicit conversion: SourceType => TargetType, sourceValueType: ValueType[SourceType], targetValueType: ValueType[TargetType]) extends Mapping {

    def transform(oldVal: Option[VariableValue[_]], newVal: VariableValue[_]): Option[VariableValue[_]] = {
      // The value is cast to the source type, converted, and its quality is copied explicitly from
      // the incoming value. The map is given the incoming value's subject as its subject.
      Some(newVal.cast[SourceType](sourceValueType).map(conversion)(targetValueType, newVal.subjectIdImplicit).copy(quality = newVal.quality)(targetValueType))
    }
  }

  class SameTypeMapping(val targetPaths: Seq[Path]) extends Mapping {
    @inline
    def transform(oldVal: Option[VariableValue[_]], newVal: VariableValue[_]): Option[VariableValue[_]] = Some(newVal)
  }
  object SameTypeMapping {
    def apply(targetPaths: Seq[Path]) = new SameTypeMapping(targetPaths)
  }

  /**
   * Decorator for [[com.renvaro.controller.common.informationmodel.logic.Mapping]] instance that replace the subject with the session subject
   * when data is send from a [[com.renvaro.controller.common.informationmodel.logic.SingleSourceMappingsActor]].
   * @param underlying The underlying decorated [[com.renvaro.controller.common.informationmodel.logic.Mapping]] actor that does the transform.
   *                   Can be any raw implementation or another decorator instance
   * @param sessionComponent The session component that is extended by the information model
   */
  case class SubjectAlteringMapping(underlying: Mapping, sessionComponent: LocalSessionManagementComponent) extends Mapping {
    this: Mapping =>
    import sessionComponent._

    /**
     * Stays None until the first session change. Until then, transform keeps the incoming value's
     * subject.
     */
    private[this] var newSubject: Option[SubjectId] = None

    private[this] val listener = new SessionChangeListener[sessionComponent.Session] {
      override def onSessionChanged(newSession: Session): Unit = {
        super.onSessionChanged(newSession)
        // The last session change wins, and the subject is never reset to None.
        newSubject = Some(newSession.subject.subjectId)
      }
    }
    // Registered at construction, so cleanup must run to unregister it.
    sessionComponent.registerSessionChangeListener(listener)

    /**
     * Only transform and targetPaths are delegated. onChange and initialSync are the trait
     * defaults, which call this transform.
     */
    override val targetPaths: Seq[Path] = underlying.targetPaths

    override def transform(oldVal: Option[VariableValue[_]], newVal: VariableValue[_]): Option[VariableValue[_]] = {
      underlying.transform(oldVal, newVal).map {
        // Only the subject is replaced. Value and quality come from the underlying transform.
        case varVal: VariableValue[_] => varVal.copy(subjectId = newSubject.getOrElse(newVal.subjectId))
      }
    }

    override def cleanup(): Unit = {
      super.cleanup()
      // Removes the listener registered at construction so it no longer updates this instance.
      sessionComponent.unregisterSessionChangeListener(listener)
    }
  }

  /**
   * These implicits are the conversions picked up by FloatToDoubleMapping and
   * DoubleToFloatMapping.
   */
  implicit def floatToDouble(float: Float): Double = float.toDouble
  /**
   * Narrowing loses precision and overflows. For example, 1e40 becomes Float.PositiveInfinity and
   * 0.1 becomes 0.1f, which is not exactly 0.1.
   */
  implicit def doubleToFloat(double: Double): Float = double.toFloat

  /**
   * Symbols are matched by name. A source symbol named "On" maps to the target symbol named "On".
   */
  class SymbolListMapping[A <: SymbolList, B <: SymbolList](sourceSymbolList: A, targetSymbolList: B, val targetPaths: Seq[Path])
    extends ConvertingOneToManyMapping[A#Symbol, B#Symbol]()(((symbol: A#Symbol) => targetSymbolList(symbol.name)),
      sourceSymbolList.ValueType.asInstanceOf[ValueType[A#Symbol]], targetSymbolList.ValueType.asInstanceOf[ValueType[B#Symbol]]) {

    // Both checks run at construction and throw IllegalArgumentException, so a bad pairing fails
    // before any value is mapped.
    require(sourceSymbolList.all.size <= targetSymbolList.all.size, "The source symbol list MUST BE shorter than or of equal size as the target list.")
    require(sourceSymbolList.all.forall(symbol => targetSymbolList.get(symbol.name).isDefined), "All source symbols MUST have names that can be used to get target symbols.")
  }
  object SymbolListMapping {
    def apply[A <: SymbolList, B <: SymbolList](sourceSymbolList: A, targetSymbolList: B, targetPaths: Seq[Path]) =
      new SymbolListMapping(sourceSymbolList, targetSymbolList, targetPaths)
  }

  class FloatToDoubleMapping(val targetPaths: Seq[Path]) extends ConvertingOneToManyMapping[Float, Double]
  object FloatToDoubleMapping {
    def apply(targetPaths: Seq[Path]) = new FloatToDoubleMapping(targetPaths)
  }

  class DoubleToFloatMapping(val targetPaths: Seq[Path]) extends ConvertingOneToManyMapping[Double, Float]
  object DoubleToFloatMapping {
    def apply(targetPaths: Seq[Path]) = new DoubleToFloatMapping(targetPaths)
  }

  class SymbolConversionMapping[A <: SymbolList#Symbol : ValueType, B <: SymbolList#Symbol : ValueType](targetPaths: Seq[Path])(conversion: PartialFunction[A, B])
    extends ConversionMapping[A, B](targetPaths)(conversion)

  class ConversionMapping[A, B](val targetPaths: Seq[Path])(conversion: PartialFunction[A, B])(implicit aValueType: ValueType[A], bValueType: ValueType[B]) extends Mapping {

    /**
     * Lifting turns inputs the partial function does not cover into None. No write is sent for
     * those inputs.
     */
    private[this] val conversionOpt = conversion.lift

    def transform(oldVal: Option[VariableValue[_]], newVal: VariableValue[_]): Option[VariableValue[_]] = {
      newVal match {
        // The ValueType extractor matches only values of type A. Anything else throws from
        // transform, and so from onChange and initialSync.
        case ValueOnly(aValueType(newValue)) =>
          // The value is mapped with the incoming value's subject as the implicit subject.
          conversionOpt(newValue).map(converted => newVal.map(_ => converted)(bValueType, newVal.subjectIdImplicit))
        case _ => throw new IllegalArgumentException(s"Incoming value has unexpected type. Expected: $aValueType but got $newVal")
      }
    }
  }

  class CmdResetMapping(val targetPaths: Seq[Path], cmdSymbolList: SymbolList) extends Mapping {

    /**
     * Looked up once, by the name of Cmd.Nothing, in the given list. The pattern below then
     * compares against that list's symbol.
     */
    private[this] val CmdNothing = cmdSymbolList(Cmd.Nothing.name)

    def transform(oldVal: Option[VariableValue[_]], newVal: VariableValue[_]): Option[VariableValue[_]] = newVal match {
      // Only the reset command passes. Any other command returns None, so nothing is written.
      case ValueOnly(CmdNothing) => Some(newVal) // Reset to Cmd.Nothing is always performed
      case _                     => None    // Everything else is discarded
    }
  }
  object CmdResetMapping {
    def apply(targetPaths: Seq[Path], cmdSymbolList: SymbolList) = new CmdResetMapping(targetPaths, cmdSymbolList)
  }

  /**
   * Implicit class that adds all [[Mapping]]s with a `tee` operation to combine two Mappings.
   *
   * @param left The left [[Mapping]] to be combined
   * @tparam L The concrete type of the left [[Mapping]]
   */
  implicit final class MappingOps[L <: Mapping](private val left: L) extends AnyVal {
    /**
     * Chaining nests the mappings. a tee b tee c becomes TeeMapping(TeeMapping(a, b), c).
     */
    def tee[R <: Mapping](right: R): TeeMapping[L, R] = new TeeMapping(left, right)
  }

  /**
    * A Mapping that delegates all method call to its child Mappings.
    *
    * This mapping transforms only the new value of every mapping to None, so mappings that have a TeeMapping as a target
    * will not be triggered.
    * @param left The left child Mapping
    * @param right The right child Mapping
    * @tparam L The type of the left child Mapping
    * @tparam R The type of the right child Mapping
    */
  final class TeeMapping[L <: Mapping, R <: Mapping] private[Mapping](left: L, right: R) extends Mapping {

    /**
     * Both children's targets are concatenated as they are, so a path shared by left and right
     * appears twice.
     */
    val targetPaths: Seq[Path] = left.targetPaths ++ right.targetPaths

    /**
      * Always returns None given the nature of types of tee mappings
      * @param oldVal The old value of the bound variable (None is this is the initial sync)
      * @param newVal The new value of the bound variable
      * @return None
      */
    def transform(oldVal: Option[VariableValue[_]], newVal: VariableValue[_]): Option[VariableValue[_]] = None

    /**
      * Hook for handling the change of a bound variable's value.
      *
      * This method is invoked every time the bound variable's value has changed (except for the initial sync,
      * for which [[initialSync]] is called)
      *
      * @param oldVal               The old value of the bound variable ([[scala.None]] if this is the initial sync on startup)
      * @param newVal               The value the bound variable has changed to
      * @param informationModelRoot The [[akka.actor.ActorRef]] to the root of the information model
      * @param sender               The sender to use for messages
      */
    override def onChange(oldVal: Option[VariableValue[_]], newVal: VariableValue[_], informationModelRoot: ActorRef)(implicit sender: ActorRef): Unit = {
      // Left is notified before right, so left's writes reach the root first. Each child applies
      // its own quality check and transform.
      left.onChange(oldVal, newVal, informationModelRoot)
      right.onChange(oldVal, newVal, informationModelRoot)
    }

    /**
      * Hook for handling the change of a bound variable's value during the initial synchronization of a mapping. This
      * method will be called exactly once per mapping instance, so if you override this method, be aware that
      * the default implementation will not be called anymore.
      *
      * @param varValue             The current value of the bound variable to synchronize with
      * @param path                 The path to the bound variable
      * @param conflictingBackRefs  If multiple mappings write to the same target variable during the initial sync,
      *                             only one of them "wins". If this mapping is affected by such a situation,
      *                             the conflicting target variables are listed in this parameter. Hence, these mappings'
      *                             backreferences should _not_ be written with the value of the source variable during
      *                             the initial sync. Otherwise, variables might "jump" from value to value.
      *                             Additionally, the configuration of the information model should be improved to prevent
      *                             such a situation
      * @param informationModelRoot The [[akka.actor.ActorRef]] to the root of the information model
      * @param sender               The sender to use for messages
      * @param logger               The [[com.renvaro.controller.utils.logging.Logger]], mixed into
      *                             the [[com.renvaro.controller.common.informationmodel.logic.SingleSourceMappingsActor]]
      */
    override def initialSync(varValue: VariableValue[_], path: Path, conflictingBackRefs: Seq[Path], informationModelRoot: ActorRef)(implicit sender: ActorRef, logger: Logger): Unit = {
      // Both children are given all conflicts; each skips those among its own targets, so a path
      // listed in both children's targets is skipped by both during the initial sync.
      left.initialSync(varValue, path, conflictingBackRefs, informationModelRoot)
      right.initialSync(varValue, path, conflictingBackRefs, informationModelRoot)
    }

    /**
      * Hook for cleaning up when the mapping is destructed. This method will be called exactly once before
      * the mapping is destroyed.
      *
      */
    override def cleanup(): Unit = {
      // Both children are cleaned up, left first, so listeners held by either child are released.
      left.cleanup()
      right.cleanup()
    }
  }

}
