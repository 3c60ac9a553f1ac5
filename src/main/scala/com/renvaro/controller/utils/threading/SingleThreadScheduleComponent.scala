/*
 * Implements Schedule on a single daemon thread, so scheduled blocks run one at a time and never
 * keep the JVM alive, and each run gets a sequential id that is traced through the mixed-in
 * logger.
 */
package com.renvaro.controller.utils.threading

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{Executors, ScheduledFuture, ThreadFactory, TimeUnit}

import com.renvaro.controller.utils.logging.Logging

trait SingleThreadScheduleComponent extends ScheduleComponent{
	self: Logging =>

	class SingleThreadSchedule extends Schedule{
		/**
		 * Per-instance ids, starting at 1, that link the trace and error logs of one operation.
		 */
		private val currentId = new AtomicInteger
		private val executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
			override def newThread(r: Runnable): Thread = {
				val t = Executors.defaultThreadFactory.newThread(r)
				t.setDaemon(true)
				t
			}
		})

		/**
		 * Execute an operation after a delay (in milliseconds)
		 */
		def after(delayMillis: Long)(op: => Unit):ScheduledFuture[Null] = {
			val id = currentId.incrementAndGet
			val r = new Runnable {
				override def run(): Unit = {
					try {
						logger.trace(s"Running scheduled operation $id")
						op
					} catch {
						case e:Exception => logger.error(s"scheduled operation $id failed: $e", e)
					}
				}
			}
			logger.trace(s"Scheduling operation $id after $delayMillis")
			executor.schedule(r, delayMillis, TimeUnit.MILLISECONDS).asInstanceOf[ScheduledFuture[Null]]
		}
	}
}
