/*
 * Holds one item's record: an optional typed value plus quality, timestamp, path, name, handle and
 * diagnostic fields, each absent unless given.
 */
package com.renvaro.opcxmlda.messages
import com.renvaro.controller.utils.xml.ExpandedName
import org.joda.time.DateTime
import com.renvaro.controller.utils.xml.format.TypedValue

/**
 * Covariant in A, so an ItemValue[Int] fits where an ItemValue[Any] is expected; every field
 * defaults to None, so callers name only the fields they have.
 */
case class ItemValue[+A](
  diagnosticInfo:Option[String] = None,
  value:Option[TypedValue[A]] = None,
  quality:Option[OPCQuality] = None,
  valueTypeQualifier:Option[ExpandedName] = None,
  itemPath:Option[String] = None,
  itemName:Option[String] = None,
  clientItemHandle:Option[String] = None,
  timestamp:Option[DateTime] = None,
  resultID:Option[ExpandedName] = None
  )
