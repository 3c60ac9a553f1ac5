/*
 * Converts item nodes (variable nodes and domain nodes, either shallow or with children) to and
 * from spray-json objects. ItemNodeJsonWriter picks a writer by the node's runtime class, and each
 * writer builds an ordered sequence of fields. ItemNodeJsonReader reads the "type" string and
 * hands the object to the variable or domain reader, and the domain reader calls back into it for
 * each child. The self-type requires AnyValueTypeJsonProtocolComponent, whose protocol supplies
 * the pattern type format and the variable info writer and reader.
 */
package com.renvaro.controller.servicebinding.spray.json

import com.renvaro.controller.common.informationmodel.messages.VariableInfo
import com.renvaro.controller.common.informationmodel.patterns._
import com.renvaro.controller.common.informationmodel.structure._
import spray.json._
import scala.collection.immutable.ListMap

trait ItemNodeJsonProtocolComponent { this: AnyValueTypeJsonProtocolComponent =>

  /**
   * Decodes the named field with the implicit format. A missing field raises a deserialization
   * error listing the object's field names. Errors raised by the format itself pass through
   * unchanged.
   */
  protected[this] def readField[T: JsonFormat](obj: JsObject, name: String) = {
    obj.fields.get(name) match {
      case Some(value) => implicitly[JsonFormat[T]].read(value)
      case None => deserializationError(s"Unable to read field $name",
        fieldNames = obj.fields.keys.toList )
    }
  }
  /**
   * Only a JsString is accepted. A missing field or a non-string value such as a number fails, and
   * the message shows the Option that was found.
   */
  protected[this] def readString(obj: JsObject, name: String) = {
    obj.fields.get(name) match {
      case Some(JsString(value)) => value
      case other => deserializationError(s"Unable to read field $name : $other",
        fieldNames = obj.fields.keys.toList )
    }
  }

  object ItemNodeJsonProtocol {

    import ValueTypedValueJsonProtocol._
    import DefaultJsonProtocol._


    /**
     * ListMap keeps insertion order, so the JSON keys come out in the order that fields returns
     * them. If a key appears twice, the later value replaces the earlier one.
     */
    private[this] val mapFactory: Seq[JsField] => Map[String, JsValue] = ListMap(_: _*)

    abstract class AbstractItemNodeJsonWriter[A <: ItemNode] extends RootJsonWriter[A] {

      protected[this] def typeName: String

      protected[this] def typeField: JsField = "type" -> JsString(typeName)

      protected[this] def pathField(node: A) = "path" -> node.path.toJson

      /**
       * The base order is type and then path. Subclasses override this to insert more fields.
       */
      protected[this] def fields(node: A): Seq[JsField] = Seq(typeField, pathField(node))

      def write(obj: A): JsValue = JsObject(
        mapFactory(fields(obj))
      )
    }

    protected[this] object ItemFieldName {
      val Type = "type"
      val Path = "path"
    }
    protected[this] object DomainFieldName {
      val Description = "description"
      val PatternType = "patternType"
      val Children = "children"
    }
    protected[this] object VariableFieldName {
      val VariableInfoFieldName = "value"
    }
    protected[this] object NodeType {
      val Domain = "domain"
      val Variable = "variable"
    }

    abstract class AbstractDomainNodeJsonWriter[A <: DomainNode] extends AbstractItemNodeJsonWriter[A] {

      import AnyValueTypeJsonProtocol.patternTypeJsonFormat

      protected[this] val typeName = NodeType.Domain

      protected[this] def descriptionField(node: A): JsField = DomainFieldName.Description -> JsString(node.description)

      protected[this] def patternTypeField(node: A) = DomainFieldName.PatternType -> node.patternType.toJson

      /**
       * Domain nodes are written as type, patternType, path, description.
       */
      override protected[this] def fields(node: A) = Seq(typeField, patternTypeField(node), pathField(node), descriptionField(node))
    }

    implicit object VariableNodeJsonWriter extends AbstractItemNodeJsonWriter[VariableNode[_]] {

      protected val typeName: String = NodeType.Variable

      /**
       * The variable info is written as its own object, and its fields are spliced in after type
       * and path. The info keys, including "value", therefore sit at the top level beside them.
       */
      override protected[this] def fields(node: VariableNode[_]) = {
        // the value type of the node is not known statically here
        val variableInfoJson = AnyValueTypeJsonProtocol.anyVariableInfoJsonWriter[Any]
          .write(node.variableInfo.asInstanceOf[VariableInfo[Any]]).asJsObject
        Seq(typeField, pathField(node)) ++ variableInfoJson.fields
      }
    }

    implicit object ShallowDomainNodeJsonWriter extends AbstractDomainNodeJsonWriter[ShallowDomainNode]
    implicit object CompleteDomainNodeJsonWriter extends AbstractDomainNodeJsonWriter[CompleteDomainNode] {

      /**
       * Children are plain ItemNodes, which have only a writer. lift wraps ItemNodeJsonWriter as a
       * format so the children sequence can call toJson, and each child is written by its own
       * kind's writer. Reading through this lifted format raises an error.
       */
      implicit val itemNodeFormat: JsonFormat[ItemNode] = lift(ItemNodeJsonWriter)

      override protected[this] def fields(node: CompleteDomainNode) =
        // The key matches DomainFieldName.Children, which the reader uses to tell complete nodes
        // from shallow ones.
        super.fields(node) :+ "children" -> node.children.toJson
    }

    implicit object ItemNodeJsonWriter extends RootJsonWriter[ItemNode] {
      override def write(obj: ItemNode): JsValue = obj match {
        case variableNode: VariableNode[_] => VariableNodeJsonWriter.write(variableNode)
        case shallowDomainNode: ShallowDomainNode => shallowDomainNode.toJson(ShallowDomainNodeJsonWriter)
        case completeDomainNode: CompleteDomainNode => completeDomainNode.toJson(CompleteDomainNodeJsonWriter)
      }
    }

    implicit object ItemNodeJsonReader extends RootJsonReader[ItemNode] {
      def read(jsValue: JsValue): ItemNode = {
        val obj = jsValue.asJsObject
        // A missing or non-string "type" fails inside readString before any dispatch.
        readString(obj, ItemFieldName.Type) match {
          case NodeType.Variable => VariableNodeJsonReader.read(jsValue)
          case NodeType.Domain => DomainNodeJsonReader.read(jsValue)
          case other => deserializationError(s"Unknown item node type: $other",
            fieldNames = obj.fields.keys.toList )
        }
      }
    }

    private[this] object VariableNodeJsonReader extends RootJsonReader[VariableNode[Any]] {
      def read(json : JsValue) = {
        val obj = json.asJsObject
        val path = readField[CanonicalPath](obj, ItemFieldName.Path)

        // Only the presence of "value" is checked here. The whole object is then passed to the
        // info reader because the writer flattened the info fields into the node's top level.
        val variableInfo = obj.fields.get(VariableFieldName.VariableInfoFieldName) match {
          case Some(value) =>
            AnyValueTypeJsonProtocol.anyVariableInfoJsonReader.read(json)
          case None =>
            deserializationError(s"Unable to deserialize field '${VariableFieldName.VariableInfoFieldName}' from " + obj.fields.mkString("\n", "\n", ""),
              fieldNames = obj.fields.keys.to[List] )
        }
        VariableNode(path, variableInfo)
      }
    }

    private[this] object DomainNodeJsonReader extends RootJsonReader[DomainNode] {
      def read(json : JsValue): DomainNode = {
        import AnyValueTypeJsonProtocol.patternTypeJsonFormat

        val obj = json.asJsObject
        val patternType = readField[PatternType](obj, DomainFieldName.PatternType)
        val path = readField[CanonicalPath](obj, ItemFieldName.Path)
        val description = readString(obj, DomainFieldName.Description)
        // A missing children key gives a shallow node. Any array, even [], gives a complete node,
        // so {"children": []} yields a CompleteDomainNode with no children. Each element is read
        // recursively through ItemNodeJsonReader. Any other value, such as null or an object,
        // fails.
        obj.fields.get(DomainFieldName.Children) match {
          case None =>
            ShallowDomainNode(patternType, path, description)
          case Some(JsArray(elements)) =>
            CompleteDomainNode(patternType, path, description, for(child <- elements) yield ItemNodeJsonReader.read(child))
          case other => deserializationError(s"Unexpected json value type for 'children': $other",
            fieldNames = json.asJsObject.fields.keys.toList )
        }
      }
    }



  }

}
