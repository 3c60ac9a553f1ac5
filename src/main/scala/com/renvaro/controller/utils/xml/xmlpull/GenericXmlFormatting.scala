package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.ElementDeclaration

/*
  Combination of [[com.renvaro.controller.utils.xml.xmlpull.GenericXmlReading]] and [[com.renvaro.controller.utils.xml.xmlpull.GenericXmlWriting]].
 */
class GenericXmlFormatting[A](implicit val declaration: ElementDeclaration[A]) extends XmlFormatting[A] with GenericXmlReadingLike[A] with GenericXmlWritingLike[A]
