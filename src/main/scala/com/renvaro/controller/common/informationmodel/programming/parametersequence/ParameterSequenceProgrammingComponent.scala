package com.renvaro.controller.common.informationmodel.programming.parametersequence

import akka.pattern.ask
import com.renvaro.controller.common.informationmodel.constants.FunctionSubElements
import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.programming.{FiniteProgramDuration, InfiniteProgramDuration, ProgramDuration, ProgrammingComponent}
import com.renvaro.controller.common.informationmodel.programming.utils.Exceptions.{FunctionDisabledException, FunctionErrorException}
import com.renvaro.controller.common.informationmodel.programming.utils._
import com.renvaro.controller.common.informationmodel.structure.{*::, CanonicalPath, ChildReference, ItemName}
import com.renvaro.controller.common.informationmodel.symbollists.{Cmd, State}
import com.renvaro.controller.common.informationmodel.variables.SymbolList.Symbol
import com.renvaro.controller.common.informationmodel.variables.{UnhandledSymbolException, ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.utils.mutator.Transformer
import com.renvaro.controller.utils.time.DurationIsNumeric
import org.joda.time.Duration

import scala.collection.breakOut
import scala.collection.immutable.{IndexedSeq, Seq}
import scala.concurrent.{Await, ExecutionContext, Future}

object ParameterSequenceProgrammingComponent {
  /**
   * A shared completed future used where nothing has to be written.
   */
  private val FutureUnit: Future[Unit] = Future.successful(())
  /**
   * Discards the result of a future so callers only see completion or failure.
   */
  private implicit class WithToUnit(val future: Future[_]) extends AnyVal {
    def toUnit(implicit executionContext: ExecutionContext): Future[Unit] = {
      future.map(_ => ())
    }
  }

  // Kept apart from the component's classes of the same names, whose class files would clash.
  object Values {
    object AbstractParameter {
      /**
       * Common super type of the values of all abstract parameters
       */
      trait Value
    }

    object AbstractTypedParameter {
      /**
       * Values of parameters with a typed value
       * @tparam A type of the value
       */
      trait Value[A] extends AbstractParameter.Value {
        def value: A
        def copyValue(value: A): Value[A]
      }
    }
  }
}
/**
 * Implementation of [[ProgrammingComponent]]
 *
 *  provides
 *    - "programs" that are composed of "instructions":
 *        - "Parameters": Elements that can be adjusted in a "Step" (e.g. temperature, humidity)
 *        - "Steps": List of adjustments to system parameters and duration that step should be active
 *        - "Repeat Option": a simple option for a very simple "program flow control"
 */
trait ParameterSequenceProgrammingComponent extends ProgrammingComponent {
  selfComponents: ProgrammingComponent.Components =>

  import ParameterSequenceProgrammingComponent.{FutureUnit, WithToUnit}

  type Metadata[A] = VariableMetadata[A]

  /**
   * Parameters are ordered by item name; usedParameters relies on this for its sort.
   */
  implicit val parameterOrdering: Ordering[Parameter] = Ordering.by((_: Parameter).name)(ChildReference.ordering)

  /**
   * Values are ordered by the name of the parameter they belong to.
   */
  implicit val parameterValueOrdering: Ordering[Parameter#AbstractValue] =
    Ordering.by((_: Parameter#AbstractValue).parameter)(parameterOrdering)

  def allParameters: Seq[Parameter]

  /**
   * Browses the information model for the metadata of all path parameters and waits for the result.
   * Parameters without found metadata are left out.
   */
  def retrievedMetaDataOfPathParameters: Map[PathParameter, Metadata[_]] = {
    import ExecutionContext.Implicits.global
    logger

    def retrieveMetaDataOpt[A: ValueType](pp: PathParameter, path: CanonicalPath): Future[(PathParameter, Option[Metadata[_]])] = {
      informationModelRoot.?(AddressedV2(path, SessionData.defaultSystem, Browse))(informationmodelConfig.timeout.informationModelAsk).map {
        // Backticks only accept a response for the same path that was browsed; anything else falls
        // to the warning case.
        case BrowseResponse(`path`, info: VariableInfo[_]) =>
          pp -> Some(info.metadata)

        case found : PathNotFound =>
          logger.warn(s"Path not found while reading metadata for programming $found")
          pp -> None

        case other =>
          logger.warn(s"Some unknown response while browsing for metadata for path $path : $other")
          pp -> None
      }
    }

    // Future.sequence fails as a whole if any single ask fails, for example on ask timeout,
    // because the match below only handles replies. Await.result then rethrows that failure
    // instead of returning a partial map.
    val resultFuture: Future[Map[PathParameter, Metadata[_]]] = Future.sequence(
      allParameters.collect {
        case pp: SimpleParameter[_] => retrieveMetaDataOpt(pp, pp.path)(pp.valueType)
        // A function's metadata is browsed at its set point sub element, not at the function path.
        // The cast holds because FunctionParameter's self type requires AbstractTypedParameter.
        case pp: FunctionParameter[_] => retrieveMetaDataOpt(pp, pp.spPath)(pp.asInstanceOf[AbstractTypedParameter[_]].valueType)
      }
    )
    .map(_.collect {
      // Parameters whose browse returned no metadata are dropped from the map.
      case (pp, Some(meta)) => pp -> meta
    }.toMap)

    // Blocks the calling thread until every browse finishes, for at most the ask timeout. This is
    // a def, so each call browses all path parameters again; getRetrievedMetadata, and so every
    // metadata and defaultValue lookup, pays that cost.
    Await.result(resultFuture, informationmodelConfig.timeout.informationModelAsk.duration)
  }

  def ignoreParameters: Seq[Parameter]

  def parameterByName: Map[ItemName, Parameter] = allParameters.map(p => p.name -> p).toMap

  /**
   * Writes all settings of the given step
   */
  def executeStep(step: Step)(implicit ec: ExecutionContext): Future[Unit] = {
    // All settings are written concurrently with no order between them. The step fails if any
    // write fails, while the other writes still run.
    Future.traverse(step.settings)(_.apply(ec)).toUnit
  }

  def defaultStepDuration: Duration

  /**
   * A [[PathParameter]] has an informationModel path
   */
  sealed trait PathParameter extends Parameter {
    def path: CanonicalPath

    def getRetrievedMetadata[A](vt: ValueType[A]): Option[Metadata[A]] = {
      val extractor = vt.typerBy[VariableMetadata]((_: VariableMetadata[_]).valueType)
      retrievedMetaDataOfPathParameters.get(this) match {
        case None => None
        // The extractor matches only when the metadata's value type conforms to vt. Metadata of
        // another type throws instead of yielding None, while missing metadata yields None.
        case Some(extractor(vm)) =>
          Some(vm)
        case Some(vm)  =>
          throw new IllegalStateException(s"Unexpected metadata type, found variable metadata with value type ${vm.valueType} ${
            s"but expected variable metadata that conforms to value type $vt"}")
      }
    }
  }

  /**
   * Common part of parameters that control a function via its state, command, set point and enabled sub elements
   * @tparam A type of set point/of actual value
   */
  trait FunctionParameter[A] extends PathParameter {
    selfFunction: AbstractTypedParameter[A] =>

    def ec: ExecutionContext

    /**
     * Sub element paths are derived once, at construction, from path.
     */
    val statePath:   CanonicalPath = (path / FunctionSubElements.StateElement).canonicalized
    val cmdPath:     CanonicalPath = (path / FunctionSubElements.CmdElement).canonicalized
    val spPath:      CanonicalPath = (path / FunctionSubElements.SPElement).canonicalized
    val enabledPath: CanonicalPath = (path / FunctionSubElements.EnabledElement).canonicalized

    /**
     * Writes the command only if the function is in the state the command leaves.
     * Fails if the function is in error state.
     */
    def executeFunctionCmd(currentState : Symbol, cmd: Symbol)(implicit ec: ExecutionContext): Future[Unit] = {
      // Only Start and Stop are accepted. Any other symbol throws here, synchronously, rather than
      // returning a failed future.
      val execCondition = cmd match {
        case Cmd.Start => State.Off
        case Cmd.Stop  => State.On
        case other     => throw new UnhandledSymbolException(other)
      }
      // Error is checked before the state the command expects, so an errored function always
      // fails. Any other non-matching state is a no-op, which makes Start on a running function
      // and Stop on a stopped one harmless.
      currentState match {
        case State.Error                =>
          Future.failed(new FunctionErrorException(path))
        // Backticks compare against execCondition instead of binding a new variable.
        case `execCondition`            =>
          writeVarValue(informationModelRoot, cmdPath, VariableValue(Cmd(cmd.name))(Cmd.ValueType))(ec, informationmodelConfig.timeout.informationModelAsk)
            .toUnit
        case _                          =>
          FutureUnit
      }
    }

    /**
     * The set point is always written first, even when the function is already on. Start is
     * attempted only after that write succeeds.
     */
    def writeSpAndStart[B](actualState: Symbol, sp: B)(implicit spValueType: ValueType[B], ec: ExecutionContext): Future[Unit] = {
      writeVarValue(informationModelRoot, spPath, VariableValue(sp)(spValueType))(ec, informationmodelConfig.timeout.informationModelAsk)
        .flatMap(_ => executeFunctionCmd(actualState, Cmd.Start))
    }

    /**
     * @inheritdoc
     */
    def metadata: Option[Metadata[A]] = getRetrievedMetadata(valueType)
  }

  /**
   * Type of functions that are non-immediate and switchable
   * @see [[SwitchableParameter]]
   * @param path            path of the function
   * @param defaultIsActive whether the default value is active
   * @param name            item name, defaults to the last component of path
   * @param valueType       evidence for type A
   * @tparam A type of set point/of actual value
   */
  class SwitchableFunctionParameter[A](val path: CanonicalPath, val defaultIsActive: Boolean = false)(
    val name: ItemName = path match {
      // The default name is only evaluated when no name is passed. A path not ending in a child
      // reference then throws at construction.
      case _ *:: (child : ChildReference) =>
        child
      case _ =>
        throw new IllegalArgumentException(
          "function path must end in a child reference to use it as default name")
    }
  )(implicit valueType: ValueType[A], val ec: ExecutionContext)
    extends SwitchableParameter[A](valueType) with FunctionParameter[A]
  {
    def createValue(value: A, isActive: Boolean): Value = {
      new Value(value, isActive)
    }

    override def apply(value: Value)(implicit ec: ExecutionContext): Future[Unit] = {
      readEnabled(informationModelRoot, path)(ec, informationmodelConfig.timeout.informationModelAsk).flatMap {
        // A disabled function only fails when the value asks for it to be active. An inactive
        // value still goes on to the Stop path.
        case false if value.isActive =>
          Future.failed(new FunctionDisabledException(path))
        case _ =>
          readVarValue(informationModelRoot, statePath)(ec, State.ValueType, informationmodelConfig.timeout.informationModelAsk)
            .flatMap { currentStateValue =>
              val currentState = currentStateValue.value
              value match {
                case Value(sp, true)  => writeSpAndStart(currentState, sp)
                // Deactivating only sends Stop; the carried set point is not written.
                case Value(_, false)  => executeFunctionCmd(currentState, Cmd.Stop)
              }
            }
      }
    }

    /**
     * Falls back in order: the metadata default, then the value type default when metadata is
     * missing or has no default.
     */
    override def defaultValue: Value = new Value({ metadata
      .fold(valueType.default)(_.defaultValue.getOrElse(valueType.default))
      }, defaultIsActive)
  }

  /**
   * Type of functions that are non-immediate and non-switchable
   * @see [[FunctionParameter]]
   * @param path      path of the function
   * @param name      item name, defaults to the last component of path
   * @param valueType evidence for type A
   * @tparam A type of set point/of actual value
   */
  class NonSwitchableFunctionParameter[A](val path: CanonicalPath)(
    val name: ItemName = path match {
      case _ *:: (child : ChildReference) =>
        child
      case _ =>
        throw new IllegalArgumentException(
          "function path must end in a child reference to use it as default name")
    }
  )(implicit valueType: ValueType[A], val ec: ExecutionContext)
    extends AbstractTypedParameter[A](valueType) with FunctionParameter[A]
  {
    /**
     * @inheritdoc
     */
    override def apply(value: Value)(implicit ec: ExecutionContext): Future[Unit] = {
      readVarValue(informationModelRoot, statePath)(ec, State.ValueType, informationmodelConfig.timeout.informationModelAsk)
        .flatMap { currentStateValue =>
          val currentState = currentStateValue.value
          value match {
            case Value(sp) => writeSpAndStart(currentState, sp)
          }
        }
    }

    def createValue(value: A): Value = {
      new Value(value)
    }

    /**
     * @inheritdoc
     */
    override def defaultValue: Value = new Value({ metadata
      .fold(valueType.default)(_.defaultValue.getOrElse(valueType.default))
    })

    /**
     * @inheritdoc
     */
    case class Value(value: A) extends AbstractValue with ParameterSequenceProgrammingComponent.Values.AbstractTypedParameter.Value[A] {
      override def self: Value = this

      override def toString = s"${parameter.name}.Value($value)"

      override def copyValue(value: A): Value = copy(value)
    }
  }

  case class SetPointControlledStateParameter(path: CanonicalPath)(
    val name: ItemName = path match {
      case _ *:: (child : ChildReference) =>
        child
      case _ =>
        throw new IllegalArgumentException(
          "function path must end in a child reference to use it as default name")
    }
  )
    extends AbstractStateParameter
  {
    val SpPath: CanonicalPath = (path / FunctionSubElements.SPElement).canonicalized
    /**
      * @inheritdoc
      */
    override def apply(value: Value)(implicit ec: ExecutionContext): Future[Unit] = {
      import value._
      // Writes only the set point and never reads the state. Active writes 100.0, inactive writes
      // 0.0.
      val spToBeWritten: Double = if (isActive) 100.0 else 0.0

      writeVarValue(informationModelRoot, SpPath, VariableValue(spToBeWritten)(ValueType.DoubleValueType))(ec, informationmodelConfig.timeout.informationModelAsk)
        .toUnit
    }
  }

  /**
   * @see [[AbstractStateParameter]]
   * @param path   path of the containing function (without sub element reference)
   * @param name   item name to be used. Defaults to the last component of path.
   */
  case class StateParameter(path: CanonicalPath)(
    val name: ItemName = path match {
      case _ *:: (child : ChildReference) =>
        child
      case _ =>
        throw new IllegalArgumentException(
          "function path must end in a child reference to use it as default name")
    }
  )(implicit ec: ExecutionContext)
    extends AbstractStateParameter
  {
    val cmdPath: CanonicalPath = (path / FunctionSubElements.CmdElement).canonicalized

    /**
     * @inheritdoc
     */
    override def apply(value: Value)(implicit ec: ExecutionContext): Future[Unit] = {
      import value._

      // Unlike FunctionParameter, the command is written unconditionally, without reading the
      // current state first.
      val cmdToBeWritten: Cmd.Symbol = if (isActive) Cmd.Start else Cmd.Stop

      writeVarValue(informationModelRoot, cmdPath, VariableValue(cmdToBeWritten)(Cmd.ValueType))(ec, informationmodelConfig.timeout.informationModelAsk)
        .toUnit
    }
  }

  /**
   * Common super-type for [[StateParameter]] and [[SetPointControlledStateParameter]].
   */
  abstract class AbstractStateParameter extends AbstractParameter with PathParameter {
    def path: CanonicalPath

    val statePath: CanonicalPath = (path / FunctionSubElements.StateElement).canonicalized

    def createValue(isActive: Boolean): Value = {
      new Value(isActive)
    }

    /**
     * @inheritdoc
     */
    override def defaultValue: Value = new Value(false)

    /**
     * @inheritdoc
     */
    case class Value(isActive: Boolean) extends AbstractValue with ParameterSequenceProgrammingComponent.Values.AbstractParameter.Value {
      /**
       * Only switchable and state values report an active flag; other values keep the default
       * None.
       */
      override val active: Option[Boolean] = Some(isActive)

      override def self: Value = this

      def copyValue(active: Boolean): Value = copy(active)

      override def toString = s"${parameter.name}.Value($isActive)"
    }
  }

  /**
   * Parameter for simple writeable data points of the informationModel.
   * Just writes a "primitive" value into a Informationmodel variable
   * @param path      path of variable
   * @param name      item name
   * @param ec        evidence for an execution context
   * @param valueType evidence for type A
   * @tparam A type of the variable
   */
  class SimpleParameter[A](val path: CanonicalPath, val name: ItemName)(implicit ec: ExecutionContext, valueType: ValueType[A])
    extends AbstractTypedParameter[A](valueType) with PathParameter
  {
    def createValue(value: A): Value = {
      new Value(value)
    }

    /**
     * @inheritdoc
     */
    override def apply(value: Value)(implicit ec: ExecutionContext): Future[Unit] = {
      writeVarValue(informationModelRoot, path, VariableValue(value.value))(ec, informationmodelConfig.timeout.informationModelAsk)
        .toUnit
    }

    /**
     * @inheritdoc
     */
    override def defaultValue: Value = new Value({ metadata
      .fold(valueType.default)(_.defaultValue.getOrElse(valueType.default))
    })

    /**
     * @inheritdoc
     */
    override def metadata: Option[Metadata[A]] = getRetrievedMetadata(valueType)

    /**
     * @inheritdoc
     */
    case class Value(value: A) extends AbstractValue with ParameterSequenceProgrammingComponent.Values.AbstractTypedParameter.Value[A] {
      override def self: Value = this

      override def copyValue(value: A): Value = copy(value)
    }
  }

  /**
   * Provides a type for switchable data points of type A.
   * Values consist of set point value and active flag
   * @tparam A type of set point/of actual value
   */
  abstract class SwitchableParameter[A](valueType: ValueType[A]) extends AbstractTypedParameter[A](valueType) {
    def defaultIsActive: Boolean

    /**
     * @inheritdoc
     */
    case class Value(value: A, isActive: Boolean) extends AbstractValue with ParameterSequenceProgrammingComponent.Values.AbstractTypedParameter.Value[A] {
      override val active: Option[Boolean] = Some(isActive)

      override def self: Value = this

      override def toString = s"${parameter.name}.Value($value, $isActive)"

      /**
       * The named argument keeps isActive unchanged.
       */
      override def copyValue(value: A): Value = copy(value = value)
    }
  }

  /**
   * @inheritdoc
   */
  case class Instructions(
    /**
     * Specifies the mode of repetition for the instructions
     */
    repeatMode : RepeatMode.Symbol,
    /**
     * The set of parameter changes and corresponding timespan the system will stay in that configuration
     */
    steps      : IndexedSeq[Step]
  ) {

    def usedParameters: scala.collection.Seq[Parameter] = {
      // distinct uses parameter equality. Case class parameters compare by path only, since name
      // sits in a second parameter list; the other parameter classes compare by reference. The
      // result is sorted by name.
      steps.flatMap( _.settings map (_.parameter) ).distinct.sorted
    }

    def overallRuntime: ProgramDuration = {
      repeatMode match {
        case RepeatMode.NoRepeat =>
          FiniteProgramDuration(
            steps.view.map(_.duration : Duration).sum
          )
        case RepeatMode.RepeatAll =>
          InfiniteProgramDuration
        case RepeatMode.StayInLastStep =>
          InfiniteProgramDuration
        // Any repeat mode other than the three handled ones throws.
        case other => throw new UnhandledSymbolException(other)
      }
    }
  }
  object Instructions {
    object Transformers {
      case class DuplicateWithNewRepeatMode(repeatMode : RepeatMode.Symbol)
        extends Transformer[Program] {

        override def apply(program: Program): Program = {
          program.copy(
            instructions = program.instructions.copy(
              repeatMode = repeatMode
            )
          )
        }
      }
    }

    /**
     * Replaces the step at stepIndex, or appends when stepIndex is at or beyond the end. For [a,
     * b, c], index 1 gives [a, step, c] and index 3 or 5 gives [a, b, c, step]. A negative index
     * splits into (empty, all), so the first step is replaced.
     */
    def updateStepWithIndex(instuctions : Instructions, stepIndex : Int, step : Step): (Instructions, ProgramDuration) = {
      val updatedSteps = instuctions.steps.splitAt(stepIndex) match {
        case (before, after) if after.isEmpty =>
          before :+ step
        case (before, after)                  =>
          (before :+ step) ++ after.tail
      }
      val updatedInstructions : Instructions = instuctions.copy(steps = updatedSteps)
      (updatedInstructions, updatedInstructions.overallRuntime)
    }
  }

  /**
   * Parameter settings and the time span they stay active
   */
  case class Step(duration: Duration, settings: Seq[Parameter#AbstractValue])

  object Step {
    object Transformers {
      case class DuplicateWithNewStep(step: Step, position: Int)
        extends Transformer[Program] {

        override def apply(program: Program): Program = {
          val currentSteps = program.instructions.steps
          // Inserts before position: [a, b] with position 1 gives [a, step, b]. A position at or
          // past the end appends.
          val steps = (currentSteps.take(position) :+ step) ++ currentSteps.drop(position)
          program.copy(
            instructions = program.instructions.copy(
              steps = steps
            )
          )
        }
      }

      case class DuplicateWithDeletedStep(index: Int)
        extends Transformer[Program] {

        override def apply(program: Program): Program = {
          val currentSteps = program.instructions.steps
          // Removes one step. An out-of-range index leaves the steps unchanged because take and
          // drop clamp.
          val steps = currentSteps.take(index) ++ currentSteps.drop(index + 1)
          program.copy(
            instructions = program.instructions.copy(
              steps = steps
            )
          )
        }
      }

      case class DuplicateWithMovedLeftStep(index: Int)
        extends Transformer[Program] {

        override def apply(program: Program): Program = {
          val currentSteps = program.instructions.steps
          val srcStep = currentSteps(index)
          val destStep = currentSteps(index - 1)
          // Swaps the step with its left neighbour: [a, b, c] with index 2 gives [a, c, b]. Index
          // 0 or an index past the end throws from the indexed access.
          val steps = (currentSteps.take(index - 1) :+ srcStep) ++ (destStep +: currentSteps.drop(index + 1))
          program.copy(
            instructions = program.instructions.copy(
              steps = steps
            )
          )
        }
      }

      case class DuplicateWithMovedRightStep(index: Int)
        extends Transformer[Program] {

        override def apply(program: Program): Program = {
          val currentSteps = program.instructions.steps
          val srcStep = currentSteps(index)
          val destStep = currentSteps(index + 1)
          // Swaps the step with its right neighbour: [a, b, c] with index 0 gives [b, a, c]. The
          // last index throws because index + 1 does not exist.
          val steps = (currentSteps.take(index) :+ destStep) ++ (srcStep +: currentSteps.drop(index + 2))
          program.copy(
            instructions = program.instructions.copy(
              steps = steps
            )
          )
        }
      }
    }
  }

  /**
   * @inheritdoc
   */
  sealed trait Parameter {
    selfParameter =>
    /**
     * Type of values of parameter
     */
    type Value <: AbstractValue

    /**
     * Item name of parameter
     */
    def name: ItemName
    /**
     * Write given value to Informationmodel
     * @param value Value to be written
     * @return Future of result
     */
    def apply(value: Value)(implicit ec: ExecutionContext): Future[Unit]

    /**
     * default value for parameter
     *
     * If metadata is known a default-provided default value is extracted. If the
     * default of the variable is also unknown. A fallback will be used that is dependent on the type.
     *
     * @return Default value. Both from metadata if present or fallback.
     */
    def defaultValue: Value

    /**
     * Instances of to be used value type
     */
    abstract class AbstractValue {
      /**
       * Specifies enabled parameter. Optional
       */
      def active: Option[Boolean] = None

      /**
       * @return the instance as [[Value]]
       */
      def self: Value

      /**
       * Write own value to Informationmodel
       * @see [[Parameter.apply]]
       * @param ec Execution context for async stuff
       * @return Future of result
       */
      def apply(implicit ec: ExecutionContext): Future[Any] = selfParameter.apply(self)

      /**
       * Yields the associated [[Parameter]] instance, i.e. the instance this value belongs to
       *
       * implicit widening to outer type
       */
      implicit def parameter: Parameter = selfParameter
    }
  }

  abstract class AbstractParameter extends Parameter

  abstract class AbstractTypedParameter[A](val valueType: ValueType[A]) extends AbstractParameter {
    type Value <: AbstractValue with ParameterSequenceProgrammingComponent.Values.AbstractTypedParameter.Value[A]
    /**
     * Metadata needed for e.g. evaluating written data
     */
    def metadata: Option[Metadata[A]]
  }
}
