package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.ElementDeclaration

/*
   Implementation of [[com.renvaro.controller.utils.xml.xmlpull.XmlReading]] based on an [[com.renvaro.controller.utils.xml.ElementDeclaration]].
 */
class GenericXmlReading[A](val declaration: ElementDeclaration[A]) extends GenericXmlReadingLike[A]
