/*
 * Declares three pattern types as case objects, each a BpcExtensionPatternType named after itself
 * and mixing in AllChildrenAreValid.
 */
package com.valsavel.bpc.pump.api.access

import com.valsavel.bpc.patterns._

object PumpPattern {

  case object HardwareExtensionPattern extends BpcExtensionPatternType("HardwareExtensionPattern") with AllChildrenAreValid

  case object PumpExtensionPattern extends BpcExtensionPatternType("PumpExtensionPattern") with AllChildrenAreValid

  case object CalibrationPattern extends BpcExtensionPatternType("CalibrationPattern") with AllChildrenAreValid

}
