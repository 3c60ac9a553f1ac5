package com.renvaro.controller.utils

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath
import com.renvaro.controller.common.informationmodel.variables.VariableMetadata

//function data for readonly or readwrite function variables
case class FunctionData[T](path: CanonicalPath, metadata: VariableMetadata[T], readOnly: Boolean)
