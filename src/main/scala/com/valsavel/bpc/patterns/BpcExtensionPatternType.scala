package com.valsavel.bpc.patterns

import com.renvaro.controller.common.informationmodel.patterns.ExtensionPatternType
import com.renvaro.controller.utils.types.ProperSerializable

/**
 * The name is prefixed, e.g. "BioProcessExtensionPattern" becomes
 * "com.valsavel.bpc.BioProcessExtensionPattern".
 */
abstract class BpcExtensionPatternType(name : String) extends ExtensionPatternType[Nothing]("com.valsavel.bpc." + name) with ProperSerializable
