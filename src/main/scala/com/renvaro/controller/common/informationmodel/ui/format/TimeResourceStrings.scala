/*
 * Declares labels for time units in singular and plural form, fills them with fixed English words,
 * and offers those values as a ready singleton.
 */
package com.renvaro.controller.common.informationmodel.ui.format

trait TimeResourceStrings
{
	def second:String
	def seconds:String
	def minute:String
	def minutes:String
	def hour:String
	def hours:String
	def day:String
	def days:String
	def week:String
	def weeks:String
	def h:String
}

/**
 * Each abstract def is overridden by a val, so every label is a constant fixed when the instance
 * is built.
 */
trait SimpleTimeResourceStrings extends TimeResourceStrings
{
	override val second:String="second"
	override val seconds:String="seconds"
	override val minute:String="minute"
	override val minutes:String="minutes"
	override val hour:String="hour"
	override val hours:String="hours"
	override val day:String="day"
	override val days:String="days"
	override val week:String="week"
	override val weeks:String="weeks"
	override val h:String="h"
}

object DefaultTimeResourceStrings extends SimpleTimeResourceStrings
