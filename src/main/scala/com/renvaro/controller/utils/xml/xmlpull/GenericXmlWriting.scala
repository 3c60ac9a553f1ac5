package com.renvaro.controller.utils.xml.xmlpull

import com.renvaro.controller.utils.xml.ElementDeclaration

/*
   Implementation of [[com.renvaro.controller.utils.xml.xmlpull.XmlWriting]] based on an [[com.renvaro.controller.utils.xml.ElementDeclaration]].
 */
class GenericXmlWriting[A](val declaration: ElementDeclaration[A]) extends GenericXmlWritingLike[A]
