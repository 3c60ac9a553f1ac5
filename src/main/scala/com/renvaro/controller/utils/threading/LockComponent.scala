/*
 * Mixin around one reentrant read-write lock, where many readers may run blocks at the same time
 * but a write block shuts out all other readers and writers.
 */
package com.renvaro.controller.utils.threading

import java.util.concurrent.locks.ReentrantReadWriteLock

trait LockComponent{
	protected[this] val fair:Boolean = false
	private[this] val lock = new ReentrantReadWriteLock(fair)
	private[this] val lockRead = lock.readLock
	private[this] val lockWrite = lock.writeLock

	/**
	 * Unlocks in finally, so an exception thrown by f still releases the lock.
	 */
	protected[this] def synchronizeRead[T](f : => T):T = {
		lockRead.lock
		try {
			f
		} finally {
			lockRead.unlock
		}
	}

	protected[this] def synchronizeWrite[T](f : => T):T= {
		lockWrite.lock
		try {
			f
		} finally {
			lockWrite.unlock
		}
	}
}
