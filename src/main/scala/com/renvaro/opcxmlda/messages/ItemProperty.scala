/*
 * Models one property of an item: a required name with an optional typed value, description, item
 * location and result code. The companion holds fixed names for well-known properties, most in the
 * opcxmlda namespace and a few in the renvaro namespace.
 */
package com.renvaro.opcxmlda.messages

import com.renvaro.controller.utils.xml._
import com.renvaro.opcxmlda.OpcXmlDaNamespaces.{renvaro, opcxmlda}
import com.renvaro.controller.utils.xml.format.TypedValue

/**
 * The type parameter is covariant, so an ItemProperty[Int] fits where an ItemProperty[Any] is
 * expected, and properties with different value types can share one collection.
 */
case class ItemProperty[+A](
                             value: Option[TypedValue[A]] = None,
                             name: ExpandedName,
                             description: Option[String] = None,
                             itemPath: Option[String] = None,
                             itemName: Option[String] = None,
                             resultID: Option[ExpandedName] = None
                             )


object ItemProperty {
  val DataType = opcxmlda *:* "dataType"
  val Value = opcxmlda *:* "value"
  val Quality = opcxmlda *:* "quality"
  val Timestamp = opcxmlda *:* "timestamp"
  val AccessRights = opcxmlda *:* "accessRights"
  val ScanRate = opcxmlda *:* "scanRate"
  val EuType = opcxmlda *:* "euType"
  val EuInfo = opcxmlda *:* "euInfo"
  /**
   * These five use the renvaro namespace, not opcxmlda.
   */
  val Delta = renvaro *:* "delta"
  val FractionalDigits = renvaro *:* "fractionalDigits"
  val PatternType = renvaro *:* "patternType"
  val History = renvaro *:* "history"
  val HistoryKind = renvaro *:* "historyKind"

  /**
   * From here on the names are in the opcxmlda namespace again.
   */
  val EngineeringUnits = opcxmlda *:* "engineeringUnits"
  val Description = opcxmlda *:* "description"
  val HighEU = opcxmlda *:* "highEU"
  val LowEU = opcxmlda *:* "lowEU"
  val HighIR = opcxmlda *:* "highIR"
  val LowIR = opcxmlda *:* "lowIR"
  val CloseLabel = opcxmlda *:* "closeLabel"
  val OpenLabel = opcxmlda *:* "openLabel"
  val TimeZone = opcxmlda *:* "timeZone"
  /**
   * This uses the same namespace and local name as Value above.
   */
  val ItemValue = opcxmlda *:* "value"
}
