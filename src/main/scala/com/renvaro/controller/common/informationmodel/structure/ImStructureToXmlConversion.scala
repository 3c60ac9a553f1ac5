package com.renvaro.controller.common.informationmodel.structure

import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.messages.VariableInfo
import com.renvaro.controller.common.informationmodel.variables.{SymbolList, SymbolListValueType, SeqValueType, SimpleValueType, ValueType}
import com.renvaro.controller.utils.formatter.Formatter
import org.joda.time.DateTime

import scala.concurrent.{ExecutionContext, Future}
import scala.xml._
/**
 * Methods to convert an ImStructure to a (pretty) xml string.
 */
object ImStructureToXmlConversion{

  private[this] val timestampFormatter = Formatter.UTCDateTimeFormatter
  private val Reference = ".*?/(.*)".r

  private case class NodeWithSymbols(node : Node, symbols : Map[String, Node])
  /**
    * Recursively converts an ItemNode to a xml, geared towards a proper schema representation.
    * @param fItemNode The node to convert
    * @param withValues If true, the current values of every contained node will also be converted.
    */
  def itemNodeToXmlNodeF(fItemNode: Future[ItemNode], withValues: Boolean = false)(implicit ec : ExecutionContext) : Future[Node] =
    fItemNode.map(itemNodeToXmlNode(withValues))

  /**
    * Recursively converts an ItemNode to a xml, geared towards a proper schema representation.
    * @param node The node to convert
    * @param withValues If true, the current values of every contained node will also be converted.
    */
  def itemNodeToXmlNode(withValues: Boolean)(node: ItemNode): Node = {
    val rootDomainWithSymbols : NodeWithSymbols = node match {
      case dn: DomainNode =>
        domainNodeToXml(dn, withValues)
      case vn: VariableNode[_] =>
        variableNode(vn.path.last.toString, vn.variableInfo, withValues)
    }

    /** create the informationmodel schema conform xml model **/
    val model =
      <model xmlns="http://www.vendor.example/xml/informationmodel"
             xmlns:ai="http://www.vendor.example/xml/common"
             xmlns:im="http://www.vendor.example/xml/informationmodel"
             xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
             xmlns:xs="http://www.w3.org/2001/XMLSchema"
             xmlns:xi="http://www.w3.org/2001/XInclude"
             xsi:schemaLocation="http://www.vendor.example/xml/informationmodel informationmodel.xsd">
      <ai:definitions>
        {rootDomainWithSymbols.symbols.values}
      </ai:definitions>
      {rootDomainWithSymbols.node}
    </model>
    model
  }

  def itemNodeToPrettyXml(node: ItemNode, withCopyRight : Boolean = true) = {
    val xmlNode = itemNodeToXmlNode(withValues = true)(node)
    val nodeSeq =
      if(withCopyRight) prependCopyright(xmlNode)
      else Seq(xmlNode)

    nodeSeq.mkString
  }

  private[this] def domainNodeToXml(domain: DomainNode, withValues: Boolean) : NodeWithSymbols = {

    val subNodes = domain match {
      case cdn: CompleteDomainNode =>
        cdn.children.map{
          case childDomain: DomainNode =>
            domainNodeToXml(childDomain, withValues)
          case childVariable: VariableNode[_] =>
            val NodeWithSymbols(node,symbols)  = variableNode(childVariable.path.last.toString, childVariable.variableInfo, withValues)
            NodeWithSymbols(node,symbols)
        }
      case other => Seq.empty
    }
    val name = if(domain.path.isEmpty) "root" else domain.path.last.toString

    NodeWithSymbols(domainNode(name, domain.description, subNodes.map(_.node)), mergeSymbollists(subNodes))
  }

  private def mergeSymbollists(nodesWithSymbols: Seq[NodeWithSymbols]) =
    nodesWithSymbols.foldLeft(Map[String,Node]()){ (symbolistAcc, singleNodeWithSymbols) =>
      symbolistAcc ++ singleNodeWithSymbols.symbols
    }

  private def domainNode(name: String, descr: String,  subNodes: NodeSeq) =
    <domain name={name} description={descr}>
      {subNodes}
    </domain>

  private[this] def parseValue(value: Any): Any = value match {
    // a symbol is written by its name
    case symbol: SymbolList#Symbol => symbol.name
    case _ => value
  }

  private[this] def item(value: Any) =
    <ai:item>{parseValue(value)}</ai:item>

  private[this] def variableValue(varInfo: VariableInfo[_], optRef : Option[String] = None): Node = {
    val formattedTimestamp = timestampFormatter.toString(varInfo.value.timestamp)
    val xml =
      <variableValue quality={varInfo.value.quality.name} timestamp={formattedTimestamp}>{parseValue(varInfo.value.value)}</variableValue>
    xml.copy(minimizeEmpty = true)
  }

  private[this] def valueNodes(variableInfo: VariableInfo[_]) = {
    val nodes = variableInfo.value.value match {
      case values : Seq[_] =>
        values.map(item)
      case value =>
        Seq(item(value))
    }

    val formattedTimestamp = timestampFormatter.toString(variableInfo.value.timestamp)
    <variableValue quality={variableInfo.value.quality.name} timestamp={formattedTimestamp}>{nodes}</variableValue>
  }

  private[this] def symbolListNode(variableInfo: VariableInfo[_], reference: String, withValue: Boolean) : NodeSeq = {
    val metadata =
      <metadata type="ai:symbolList"
                defaultValue={optionalText(variableInfo.metadata.defaultValue.map(_.toString))}
                minimumValue={optionalText(variableInfo.metadata.range.map(_.min.toString))}
                maximumValue={optionalText(variableInfo.metadata.range.map(_.max.toString))}
                ref={optionalText(Some(reference))}/>

    if(withValue) {
      Seq(
        metadata,
        variableValue(variableInfo, Some(reference))
      )
    }
    else Seq(metadata)
  }

  /**
    * Recreate the symbolist specified by given reference
    */
  def createSymbolListNode(st : SymbolListValueType[_], reference : String): Node = {
    val xml =
      <ai:symbollist name={reference}>
        {st.list.all.map(s => symbolNode(s))}
      </ai:symbollist>
    xml.copy(minimizeEmpty = true)
  }


  private[this] def simpleVariableNode(variableInfo: VariableInfo[_], withValue: Boolean) : NodeSeq = {

    val metadata =
      <metadata type={typeMapper(variableInfo.metadata.valueType.name)}
                engineeringUnits={optionalEu(variableInfo.metadata.eu)}
                defaultValue={optionalText(variableInfo.metadata.defaultValue.map(_.toString))}
                minimumValue={optionalText(variableInfo.metadata.range.map(_.min.toString))}
                maximumValue={optionalText(variableInfo.metadata.range.map(_.max.toString))}/>

    if(withValue) Seq(
      metadata,
      variableValue(variableInfo)
    )
    else Seq(metadata)
  }

  private[this] def typeMapper(incoming : String) = incoming match {
    case ValueType.DurationValueType.name |
         ValueType.DateTimeValueType.name |
         ValueType.PathValueType.name => s"ai:$incoming"
    case _ => s"xs:$incoming"
  }

  private[this] def sequenceNode(variableInfo: VariableInfo[_], seqValueType: SeqValueType[_], withValues: Boolean): NodeSeq = {
    val metadata =
      <metadata type={arrayTypeMapper(seqValueType.elementType)} engineeringUnits={optionalEu(variableInfo.metadata.eu)}/>

    if(withValues) {
      val values = valueNodes(variableInfo)
      Seq(
        metadata,
        values
      )
    }
    else
      Seq(metadata)
  }

  private[this] def arrayTypeMapper(simpleValueType: SimpleValueType[_]) = {
    s"ai:arrayOf${simpleValueType.name.capitalize}"
  }

  /**
    * If a node can't be represented in schema (e.g. array of symbols, which is basically 2d due to the ref to a enum)
    */
  def unknownNode(variableInfo: VariableInfo[_], withValue: Boolean) : NodeSeq = {

    val metadata =
      <metadata type="unknown"
                engineeringUnits={optionalEu(variableInfo.metadata.eu)}
                defaultValue={optionalText(variableInfo.metadata.defaultValue.map(_.toString))}
                minimumValue={optionalText(variableInfo.metadata.range.map(_.min.toString))}
                maximumValue={optionalText(variableInfo.metadata.range.map(_.max.toString))}
                />

    if(withValue) Seq(
      metadata,
      variableValue(variableInfo)
    )
    else Seq(metadata)
  }

  private def variableNode(name: String, variableInfo: VariableInfo[_], withValues: Boolean) : NodeWithSymbols = {

    val valueType = variableInfo.metadata.valueType

    val (contentNode : NodeSeq, symbols :  Map[String,Node]) = valueType match {
      case st : SymbolListValueType[_] =>
        val Reference(reference) = valueType.name
        val newSymbolList = createSymbolListNode(st, reference)

        val newLists : Map[String, Node] = Map(reference -> newSymbolList)
        val valNode = symbolListNode(variableInfo, reference,withValues)
        (valNode,newLists)

      case st: SimpleValueType[_] =>
        val valNode = simpleVariableNode(variableInfo,withValues)
        (valNode,Map.empty[String, Node])

      case st: SeqValueType[_] =>
        val valNodes = sequenceNode(variableInfo, st, withValues)
        (valNodes, Map.empty[String,Node])

      case x =>
        val unk = unknownNode(variableInfo,withValues)
        (unk, Map.empty[String,Node])
    }

    val node = createVariableNode(name,variableInfo,contentNode)
    NodeWithSymbols(node,symbols)
  }

  private[this] def createVariableNode(name: String, variableInfo: VariableInfo[_], contentNode : NodeSeq) = {
    val xml =
      <variable name={name} description={variableInfo.metadata.description}>
        {contentNode}
      </variable>
    xml.copy(minimizeEmpty = true)
  }

  private def symbolNode(s: SymbolList#Symbol) = {
    val xml =
      <ai:symbol name={s.name} description={s.description} value={s.value.toString}/>
    xml.copy(minimizeEmpty = true)
  }

  private def optionalEu(eu: EngineeringUnit): Option[Text]= {
    if(eu.eu.isEmpty)
      None
    else
      Some(Text(eu.eu))
  }

  private def optionalText(text : Option[String]): Option[Text] = text.map(Text(_))

  /**
    * Prepends the copyright string to a xml
    */
  def prependCopyright(xml : NodeSeq) = {
    val now = DateTime.now
    val year = if(now.getYear == 2015) "2015"  else s"2015 - ${now.getYear}"
    Comment(s"""
         |/*
         |* Copyright $year Example Corp, all rights reserved.
         |*/
      """.stripMargin) ++ xml
  }

  def prependXmlInfo(xmlseq: NodeSeq) = {
    new ProcInstr("xml-stylesheet","type=\"text/xsl\" href=\"/v1/vendorinformationmodel.xsl\"") ++ xmlseq
  }
}
