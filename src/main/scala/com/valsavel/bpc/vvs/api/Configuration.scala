/*
 * Immutable record of an optional impeller and an optional sparger, each held as a plain string.
 */
package com.valsavel.bpc.vvs.api

case class Configuration(impellerOpt: Option[String], spargerOpt : Option[String] )
