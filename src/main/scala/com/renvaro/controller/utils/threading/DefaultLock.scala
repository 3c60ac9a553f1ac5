/*
 * Concrete read-write lock that makes LockComponent's guarded blocks public; the companion
 * defaults to a non-fair lock.
 */
package com.renvaro.controller.utils.threading

class DefaultLock(override val fair:Boolean) extends LockComponent {
	def synchronizedRead[T](f: => T): T = synchronizeRead(f)

	def synchronizedWrite[T](f: => T): T = synchronizeWrite(f)
}

object DefaultLock{
	def apply(fair:Boolean = false) = new DefaultLock(fair)
}
