/*
 * Cake-pattern component that declares how an OPC XML-DA service decides whether a path may be
 * read or written. Its mixins can only be combined with InformationModelOpcXmlDaService.
 * NoPathProhibition allows every path, while PathPatternProhibition adds a pattern type and leaves
 * both checks abstract.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.controller.common.informationmodel.structure.Path

trait PathProhibitionComponent {
  this: InformationModelOpcXmlDaServiceComponent =>

  trait PathProhibition {
    self: InformationModelOpcXmlDaService =>

      protected[this] def isWriteableAt(path: Path): Boolean;
      protected[this] def isReadableAt(path: Path): Boolean;
  }

  trait PathPatternProhibition extends PathProhibition {
    self: InformationModelOpcXmlDaService =>

      // Holds an optional start path and an optional middle path; no matching logic is defined
      // here.
      protected[this] case class PathPattern(start: Option[Path], middle: Option[Path])
  }

  trait NoPathProhibition extends PathProhibition {
    self: InformationModelOpcXmlDaService =>

      protected[this] def isReadableAt(path: Path) = true;
      protected[this] def isWriteableAt(path: Path) = true;
  }
}
