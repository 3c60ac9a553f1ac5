/*
 * Converts parameter-sequence instructions to and from compact JSON strings. The generic component
 * only declares the instruction format and builds the string round-trip helpers on it, and the
 * parameter-sequence component supplies that format. It writes the repeat mode and the steps under
 * one-letter keys, and each step goes through a derived step format. The parameter values inside a
 * step use a hand-written format that dispatches on parameter kind, resolves parameters by name
 * string when reading and decodes values with the parameter's metadata value type. Bad input
 * raises ParameterSequenceSerializationException.
 */
package com.renvaro.controller.servicebinding.spray.json.programming

import com.renvaro.controller.common.informationmodel.programming.parametersequence.{RepeatMode, ParameterSequenceProgrammingComponent}
import spray.json._
import org.joda.time.Duration
import com.renvaro.controller.servicebinding.spray.json.AnyValueTypeJsonProtocolComponent
import com.renvaro.controller.common.informationmodel.programming.ProgrammingComponent
import com.renvaro.controller.common.informationmodel.variables.ValueType
import scala.collection.immutable

trait InstructionsSerializationComponent{
  this: ProgrammingComponent =>

  /**
   * Both string helpers call this with the default, so strings they produce never carry the type
   * field.
   */
  def instructionJsonFormat(withInstructionType : Boolean = false): RootJsonFormat[Instructions]

  /**
   * compactPrint emits no whitespace, which keeps the stored string short alongside the one-letter
   * keys.
   */
  def instructionsToString(instructions: Instructions) = instructions.toJson(instructionJsonFormat()).compactPrint

  /**
   * Parsing errors from JsonParser propagate before the format's own checks run.
   */
  def instructionsFromString(instructionsAsString: String) = instructionJsonFormat().read(JsonParser(ParserInput(instructionsAsString)))
}

trait ParameterSequenceSerializationComponent extends InstructionsSerializationComponent{
  this: ParameterSequenceProgrammingComponent with AnyValueTypeJsonProtocolComponent =>

  class ParameterSequenceSerializationException(msg : String) extends RuntimeException(msg)

  import DefaultJsonProtocol._
  import AnyValueTypeJsonProtocol._

  def instructionJsonFormat(withInstructionType : Boolean = false): RootJsonFormat[Instructions] = new RootJsonFormat[Instructions]{
    def write(obj: Instructions): JsValue = {
      // When requested, the output also gets "type":"parameterSequence" so a consumer can identify
      // the instruction kind, and read ignores that field.
      if(withInstructionType)
      {
        JsObject(
          typeKeyword -> JsString(typeValue),
          repeatModeKeyword -> obj.repeatMode.toJson,
          stepsKeyword -> obj.steps.toJson(immIndexedSeqFormat(stepFormat))
        )
      } else {
        JsObject(
          repeatModeKeyword -> obj.repeatMode.toJson,
          stepsKeyword -> obj.steps.toJson(immIndexedSeqFormat(stepFormat))
        )
      }
    }

    // Needs a JSON object holding both "r" and "s", with "s" a JSON array. For example {"r":…,
    // "s":{}} fails because the steps are not an array.
    def read(jsValue: JsValue): Instructions = {
      val fields = jsValue.asJsObject.fields
      (fields.get(repeatModeKeyword), fields.get(stepsKeyword)) match {
        case (Some(jsRepeatMode), Some(JsArray(jsSteps))) => {
          // The repeat mode is decoded with the implicit RepeatMode.Symbol format from the
          // imported protocols.
          val repeatMode = implicitly[JsonFormat[RepeatMode.Symbol]].read(jsRepeatMode)
          // Each array element is read as a step in order, so step order in the JSON is the
          // execution order.
          val steps = jsSteps.map(stepFormat.read _)
          Instructions(repeatMode, steps)
        }
        case (rm, s)  => {
          throw new ParameterSequenceSerializationException("Either repeatMode or steps are not defined "+(rm, s)+".")
        }
      }
    }
  }

  // short field names keep the serialized sequences compact
  private val nameKeyword = "n"
  private val valueKeyword = "v"
  private val isActiveKeyword = "a"

  private val durationKeyword = "d"
  private val parametersKeyword = "p"

  private val repeatModeKeyword = "r"
  private val stepsKeyword = "s"

  /**
   * The type marker uses a full word, unlike the abbreviated keys above.
   */
  private val typeKeyword = "type"
  private val typeValue = "parameterSequence"

  private implicit object ParameterValueJsonFormat extends RootJsonFormat[Parameter#Value]{

    /**
     * This is built once on the first read and reused afterwards; it maps each parameter's name
     * string to the parameter so incoming "n" values can be looked up.
     */
    private lazy val parameters : Map[String, Parameter] = parameterByName.map{
      case (childReference, parameter) => (childReference.nameAsString, parameter)
    }

    def read(jsValue: JsValue): Parameter#Value = {
      val fields = jsValue.asJsObject.fields

      val parameterName = fields.get(nameKeyword).map(jsName => jsName.convertTo[String])
      // A missing "n" field and an unknown name both end in None and are reported as an unknown
      // name. Both state-parameter kinds go through the same helper.
      parameterName.flatMap(key => parameters.get(key)) match {
        case Some(stateParameter : SetPointControlledStateParameter) => {
          processStateParameter(fields, stateParameter)
        }
        case Some(stateParameter : StateParameter) => {
          processStateParameter(fields, stateParameter)
        }
        case Some(parameter : SimpleParameter[Any] @unchecked) => {
          fields.get(valueKeyword) match {
            // When the parameter has no metadata, the JSON value is not decoded and the
            // parameter's default is returned instead.
            case Some(value) => if(parameter.metadata.isDefined)
              parameter.createValue(AnyValueTypeJsonProtocol.valueTypedJsonFormat(parameter.metadata.get.valueType).read(value))
            else
              parameter.defaultValue
            case _ => throw new ParameterSequenceSerializationException("SimpleParameter does not contain a value")
          }
        }
        case Some(parameter : SwitchableFunctionParameter[Any] @unchecked) => {

          (fields.get(valueKeyword), fields.get(isActiveKeyword)) match {
            // The "a" flag must be a real JSON boolean, so a string such as "true" falls through
            // to the error case.
            case (Some(value), Some(JsBoolean(isActive))) if parameter.metadata.isDefined =>
              parameter.createValue(AnyValueTypeJsonProtocol.valueTypedJsonFormat(parameter.metadata.get.valueType).read(value), isActive)
            // When there is no metadata, neither field is decoded and the default value is
            // returned with isActive forced to false.
            case (Some(value), Some(JsBoolean(isActive))) if(!parameter.metadata.isDefined) => parameter.defaultValue.copy(isActive = false)
            case x =>
              throw new ParameterSequenceSerializationException("SwitchableFunctionParameter does not contain a value or a active flag ("+x+")")
          }
        }
        case Some(parameter : NonSwitchableFunctionParameter[Any] @unchecked) => {
          fields.get(valueKeyword) match {
            case Some(value) => if(parameter.metadata.isDefined)
                parameter.createValue(AnyValueTypeJsonProtocol.valueTypedJsonFormat(parameter.metadata.get.valueType).read(value))
              else
                parameter.defaultValue
            case _ => throw new ParameterSequenceSerializationException("NonSwitchableFunctionParameter does not contain a value.")
          }
        }
        case None => {
          throw new ParameterSequenceSerializationException("No parameter found for name: "+parameterName)
        }
        // This case is reached by a parameter found by name whose kind matches none of the cases
        // above.
        case x => {
          throw new ParameterSequenceSerializationException("Unknown parameter type specified: "+x)
        }
      }
    }

    /**
     * The state parameter needs only the "a" boolean, and no "v" value is read.
     */
    private def processStateParameter(fields : Map[String, JsValue], stateParameter : AbstractStateParameter) = {
      fields.get(isActiveKeyword) match {
        case Some(JsBoolean(isActive)) => {
          stateParameter.createValue(isActive)
        }
        case _ => throw new ParameterSequenceSerializationException((
          stateParameter match{
            case _ : SetPointControlledStateParameter => "SetPointControlledStateParameter"
            case _ : StateParameter => "StateParameter"
          }
          )+ " does not contain a isActive flag.")
      }
    }

    def write(obj: Parameter#Value) = {

      obj match {
        case value: SimpleParameter[Any]#Value @unchecked => {
          // A simple value whose parameter lacks metadata is written as an empty object, with no
          // name.
          value.parameter.asInstanceOf[SimpleParameter[Any]].metadata.fold[JsValue](JsObject.empty){ metadata =>
            JsObject(
            nameKeyword -> JsString(value.parameter.name.nameAsString),
            valueKeyword -> value.value.toJson(AnyValueTypeJsonProtocol.valueTypedJsonFormat(metadata.valueType))
          )}
        }
        // A state value is written as its name and active flag, with no value field.
        case value: AbstractStateParameter#Value =>
          JsObject(
            nameKeyword -> JsString(value.parameter.name.nameAsString),
            isActiveKeyword -> JsBoolean(value.isActive)
          )
        case value: SwitchableFunctionParameter[Any]#Value @unchecked => {
          // The value is encoded with the parameter's own valueType as the implicit, while read
          // decodes with metadata.valueType.
          implicit val vt: ValueType[Any] = value.parameter.asInstanceOf[AbstractTypedParameter[Any]].valueType
          JsObject(
            nameKeyword -> JsString(value.parameter.name.nameAsString),
            valueKeyword -> value.value.toJson,
            isActiveKeyword -> JsBoolean(value.isActive)
          )
        }
        case value : NonSwitchableFunctionParameter[Any]#Value @unchecked => {
          implicit val vt: ValueType[Any] = value.parameter.asInstanceOf[AbstractTypedParameter[Any]].valueType
          JsObject(
            nameKeyword -> JsString(value.parameter.name.nameAsString),
            valueKeyword -> value.value.toJson
          )
        }
        case x => throw new ParameterSequenceSerializationException("Serialization for type "+x.getClass.getName+" is not supported")
      }
    }
  }

  /**
   * The explicit field names make each step serialize as {"d": duration, "p": [parameter values]}.
   * The values use the implicit ParameterValueJsonFormat above, and the Duration format is
   * resolved from the imported protocols.
   */
  private implicit val stepFormat : RootJsonFormat[Step]= jsonFormat(
    (duration: Duration, settings: immutable.Seq[Parameter#Value]) => new Step(duration, settings),
    durationKeyword,
    parametersKeyword
  )
}
