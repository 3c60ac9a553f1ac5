/*
 * Refuses every write and hides internal elements under the devices, device and network branches
 * from reads.
 */
package com.renvaro.controller.opcxmldabinding

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.common.informationmodel.constants.BaseElements.{DevicesElement, InternalElement, NetworkElement}
import com.renvaro.controller.common.informationmodel.constants.device.InternalDeviceElements.Device

trait InternalPathProhibitionComponent extends PathProhibitionComponent {
  self: InformationModelOpcXmlDaServiceComponent ⇒

  trait InternalPathProhibition extends PathPatternProhibition {
    this: InformationModelOpcXmlDaService ⇒

    protected[this] val prohibitedPaths = Seq(
      PathPattern(Some(Path.empty / DevicesElement), Some(Path.empty / InternalElement)),
      PathPattern(Some(Path.empty / Device), Some(Path.empty / InternalElement)),
      PathPattern(Some(Path.empty / NetworkElement), Some(Path.empty / InternalElement))
    )

    def isWriteableAt(path: Path) = false

    /**
     * A path is blocked when it starts with a pattern's start and contains its middle anywhere,
     * and a missing part matches every path. So a path that begins with DevicesElement and
     * contains InternalElement is unreadable, while one without InternalElement stays readable.
     */
    protected[this] def isReadableAt(path: Path) = {
      def pathMatchesNotAllowedPathPattern(pattern: PathPattern, path: Path) = {
        pattern.start.fold(true)(path.startsWith(_)) && pattern.middle.fold(true)(path.contains(_))
      }

      !prohibitedPaths.exists(pathMatchesNotAllowedPathPattern(_, path))
    }

  }

}
