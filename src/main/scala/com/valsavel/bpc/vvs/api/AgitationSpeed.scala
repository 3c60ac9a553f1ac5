/*
 * Immutable record pairing optional recommended speed bounds with one recommended drive and a set
 * of allowed drives.
 */
package com.valsavel.bpc.vvs.api

import com.valsavel.bpc.symbollists.MotorType

case class AgitationSpeed(recommendedMinOpt: Option[Double], recommendedMaxOpt : Option[Double], recommendedDrive : MotorType.Symbol, allowedDrives : Set[MotorType.Symbol] )
