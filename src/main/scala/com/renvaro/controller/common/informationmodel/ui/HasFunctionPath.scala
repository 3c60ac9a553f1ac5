/*
 * Mixes a mutable CanonicalPath slot into a class; functionPath returns null until setFunctionPath
 * stores a value.
 */
package com.renvaro.controller.common.informationmodel.ui

import com.renvaro.controller.common.informationmodel.structure.CanonicalPath

trait HasFunctionPath
{
	private[this] var _functionPath:CanonicalPath=_

	def functionPath:CanonicalPath = _functionPath

	def setFunctionPath(path:CanonicalPath):Unit =
	{
		_functionPath=path
	}

}
