/*
 * Immutable record of a motor symbol with an optional description that defaults to None.
 */
package com.valsavel.bpc.vvs.api

import com.valsavel.bpc.symbollists.MotorType

case class Drive(
                 motor :MotorType.Symbol,
                 descriptionOpt: Option[String] = None
                 )
