/*
 * Represents where a template comes from: a predefined template type, a user template by id, or a
 * template taken from a process. Its Formatter writes each case as a one-letter prefix and slash
 * followed by a name or UUID, and parses such strings back into the matching case.
 */
package com.valsavel.bpc.process.api.template

import java.util.UUID

import com.renvaro.controller.utils.formatter.Formatter
import com.renvaro.controller.utils.types.ADT
import com.valsavel.bpc.process.api.ProcessId
import com.valsavel.bpc.symbollists.TemplateType

import scala.util.Try

sealed trait TemplateReference extends ADT
object TemplateReference extends Serializable {
  final case class Valsavel(templateType: TemplateType.Symbol) extends TemplateReference
  final case class User(templateId: TemplateId) extends TemplateReference
  final case class FromProcess(processRecordId: ProcessId) extends TemplateReference

  // String form: "E/<template type name>", "U/<template id>" or "P/<process id>"
  case object Formatter extends Formatter[TemplateReference] {

    /**
     * As extractors these patterns must match the whole input, so "E/" must start the string and
     * everything after it is captured, possibly empty.
     */
    val ValsavelRegex = "E/(.*)".r
    val UserRegex = "U/(.*)".r
    val ProcessRegex = "P/(.*)".r

    override def toString(a: TemplateReference): String = a match {
      case Valsavel(templateType) => "E/" + templateType.name
      case User(templateId) => "U/" + templateId.asString
      case FromProcess(processRecordId) => "P/" + processRecordId.asString
    }

    override def fromString(string: String): Option[TemplateReference] = string match {
      // Try turns any exception from TemplateType or UUID.fromString into None, so "U/abc" yields
      // None rather than throwing.
      case ValsavelRegex(templateTypeName) => Try{Valsavel(TemplateType(templateTypeName))}.toOption
      case UserRegex(templateID) => Try{User(TemplateId(UUID.fromString(templateID)))}.toOption
      case ProcessRegex(processID) => Try{FromProcess(ProcessId(UUID.fromString(processID)))}.toOption
      case _ => None
    }
  }
}
