/*
 * Declares a pluggable scheduler that runs a block after a millisecond delay.
 */
package com.renvaro.controller.utils.threading

import java.util.concurrent.ScheduledFuture

trait ScheduleComponent {
	val schedule:Schedule
	trait Schedule {
		def after(delayMillis: Long)(op: => Unit): ScheduledFuture[Null]
	}
}
