/*
 * Serializes variable history records into the JSON shown in the format notes. Each
 * VariableHistoryInfo becomes an object with path, description, metadata, value type name and a
 * compact history of [timestamp, value] pairs, and a sequence of records is wrapped under "items".
 * The JSON format for values is picked at runtime from each record's value type, so one writer
 * serves every value type. Only writers are defined, and the self-type requires the value-type and
 * symbol-list registry components to be mixed in alongside.
 */
package com.renvaro.controller.servicebinding.spray.json

import com.renvaro.controller.common.informationmodel.variables.{ SymbolListRegistryComponent, ValueTypeRegistryComponent }
import com.renvaro.controller.servicebinding.spray.utils.{ SampleContainer, VariableHistoryInfo }
import spray.json.{ DefaultJsonProtocol, JsArray, JsObject, JsString, JsValue, JsonFormat, RootJsonFormat, RootJsonWriter, enrichAny }

/*
Some format notes:

/history/
{
	"items": [
    {
      "path":"/someRoot/someFolder/someDevice/someVariable1",
      "description":"this is variable 1",
      "metadata":{"...":"..."},
      "valueType":"Float"
      "compactHistory": [[timestamp0,null], [timestamp1,1.1]]
    },
    {
      "path":"/someRoot/someFolder/someDevice/someVariable2",
      "description":"this is variable 2",
      "metadata":{"...":"..."},
      "valueType":"Integer"
      "compactHistory": [[timestamp0,0], [timestamp1,1]]
    }
	]
}
*/

trait HistoryJsonProtocolComponent {
  self: AnyValueTypeJsonProtocolComponent with ValueTypeRegistryComponent with SymbolListRegistryComponent =>

  trait HistoryJsonProtocol extends DefaultJsonProtocol with InformationModelJsonProtocol {

    private[this] val itemsKeyword = "items"
    private[this] val pathKeyword = "path"
    private[this] val compactHistoryKeyword = "compactHistory"
    private[this] val descriptionKeyWord = "description"
    private[this] val metadataKeyword = "metadata"
    private[this] val valueTypeKeyword = "valueType"

    class SampleContainerWriter[A: JsonFormat] extends RootJsonWriter[SampleContainer[A]] {
      def write(obj: SampleContainer[A]): JsValue = {
        // Each sample becomes a two-element array rather than an object, so a sample with
        // timestamp t and value 1.1 is written as [t,1.1].
        JsArray(obj.timeStamp.toJson, obj.value.toJson)
      }
    }

    /**
     * lift turns the write-only writer into a RootJsonFormat, which seqFormat needs; reading
     * through the lifted format is not supported.
     */
    private def sampleContainerWriter[A: JsonFormat]: RootJsonFormat[SampleContainer[A]] = lift(new SampleContainerWriter[A]())
    
    /**
     * Implicit so that compactHistory.toJson finds a writer once a JsonFormat for the element type
     * is in implicit scope.
     */
    private implicit def seqSampleContainerWriter[A: JsonFormat]: RootJsonWriter[Seq[SampleContainer[A]]] = seqFormat(sampleContainerWriter[A])

    private implicit object HistoryInfoWriter extends RootJsonWriter[VariableHistoryInfo[Any]] {
      def write(obj: VariableHistoryInfo[Any]): JsValue = {
        // by some definitional magic, this value will have the correct type corresponding to the value type :-).
        implicit val x = AnyValueTypeJsonProtocol.valueTypedJsonFormat(obj.valueType)
        JsObject(
          pathKeyword -> obj.path.toJson(ValueTypedValueJsonProtocol.canonicalPathJsonFormat),
          descriptionKeyWord -> obj.description.toJson,
          metadataKeyword -> obj.metadata.toJson(variableMetadataJsonFormat(x, obj.valueType)),
          valueTypeKeyword -> JsString(obj.valueType.name),
          compactHistoryKeyword -> obj.compactHistory.toJson)
      }
    }
    
    implicit object SeqHistoryInfoWriter extends RootJsonWriter[Seq[VariableHistoryInfo[Any]]] {
      /**
       * Each record goes through HistoryInfoWriter, and an empty sequence yields {"items":[]}.
       */
      def write(obj: Seq[VariableHistoryInfo[Any]]): JsValue = JsObject(itemsKeyword -> JsArray(obj.map(x => x.toJson): _*))
    }
  }
}
