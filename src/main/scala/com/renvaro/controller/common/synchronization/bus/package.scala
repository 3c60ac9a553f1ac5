/*
 * Derives a Modbus unit address from a Path or path string, and offers an extractor that yields
 * None when that conversion throws.
 */
package com.renvaro.controller.common.synchronization

import com.renvaro.controller.common.informationmodel.structure.Path
import com.renvaro.controller.modbus.api._

package object bus {

  import Implicits._

  private[bus] object SlaveId {
    def apply(path: Path): UnitAddress = path.toUnitAddress

    def apply(path: String): UnitAddress = apply(Path(path))

    def unapply(path: Path) : Option[UnitAddress] = scala.util.Try(apply(path)).toOption
  }
}
