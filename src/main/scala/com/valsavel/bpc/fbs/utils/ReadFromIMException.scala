/*
 * Runtime exception for a failed read at a path, carrying an optional reason.
 */
package com.valsavel.bpc.fbs.utils

import com.renvaro.controller.common.informationmodel.structure.Path

case class ReadFromIMException(path: Path, msg: String = "", reasonOpt:Option[Any] = None) extends RuntimeException(msg)
