/*
 * Feature URI strings for configuring XML parsers: external general entities, external parameter
 * entities, and disallowing DOCTYPE declarations.
 */
package com.renvaro.controller.utils.xml

object XMLConstants {
  final val FEATURE_EXTERNAL_GENERAL_ENTITIES="http://xml.org/sax/features/external-general-entities"
  final val FEATURE_EXTERNAL_PARAMETER_ENTITIES="http://xml.org/sax/features/external-parameter-entities"
  final val FEATURE_DISALLOW_DOCTYPE_DECL="http://apache.org/xml/features/disallow-doctype-decl"
}
