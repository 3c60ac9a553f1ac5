package com.renvaro.controller.utils.memory

import java.lang.ref.{ReferenceQueue, WeakReference}
import java.util.concurrent.ConcurrentHashMap

import com.renvaro.controller.utils.logging.{CompanionLogging, DefaultLoggingComponent, LoggingComponent}

/**
 * internment system that only hold weak references
 *
 */
trait ValueInternerComponent extends DefaultLoggingComponent {
  dependencies: LoggingComponent =>

  /**
   * Each interner has its own table; values are shared only within one interner.
   */
  def newValueInterner[A <: AnyRef]: ValueInterner[A] = new ValueInterner[A]



  class ValueInterner[A <: AnyRef] extends (A => A) with CompanionLogging {
    override protected[this] def companion: ValueInterner.type = ValueInterner

    private val referenceQueue = ValueInterner.referenceQueue

    // Using a WeakReference directly as a key doesn't work because
    // two weak references with the same target don't compare equal
    // unless referential equality is used.  Confusingly, they DO have
    // equal hash codes and are Equiv(), though, which is a recipe for
    // a broken hash table.  This also means, unfortunately, that the
    // ConcurrentHashMap can't be used to look up a WeakReference
    // which has the same referent as some other object outside the
    // map.  Hence we store the hash of the referent in its
    // WeakReference, compare WeakReferences with reference equality
    // and override the equality and hash functions to behave
    // appropriately by deferring to the referents, which is all as per
    // the unfortunate WeakReference spec.

    private class IdentityWeakReference(t: A) extends WeakReference[A](t,referenceQueue) {
      private[this] val originalHashCode = t.hashCode // This must match the original, whether or not it's overridden!
      def unintern(): Unit = {
        // Two-argument remove drops only this exact wrapper, because a cleared wrapper equals
        // nothing but itself; a newer live wrapper for an equal value is kept.
        val removed = references.remove(this,this)
        if(!removed) {
          logger.debug(s"unintern did not remove '$this'. (Probably already removed by an apply with a new object.)")
        }
      }
      def apply(): Option[A] = Option(get)
      override def equals(obj: Any): Boolean = {
        (this eq obj.asInstanceOf[AnyRef]) || // Short-circuit common case.
        (obj match {
          // Once either referent is cleared, wrappers compare unequal unless identical, so stale
          // entries never match new values.
          case oWR: IdentityWeakReference =>
            ( for { thisReferent <- this()
              thatReferent <- oWR()
              } yield(thisReferent==thatReferent)
              ).getOrElse(false)
          case _ => false
        })
      }
      /**
       * Returns the hash taken at construction, so a cleared reference still lands in its old
       * bucket and remove can find it.
       */
      override def hashCode(): Int = originalHashCode

      override def toString(): String = s"${this.getClass.getName}@${System.identityHashCode(this)} referring to ${this()}"
    }

    private val references: collection.concurrent.Map[IdentityWeakReference,IdentityWeakReference] = {
      import collection.JavaConverters._
      new ConcurrentHashMap[IdentityWeakReference,IdentityWeakReference]().asScala
    }

    private[memory] def referencesSize = references.size
    private[memory] def keys: collection.Iterable[String] = references.keys.map( _.toString )
    private[memory] def values: collection.Iterable[String] = references.values.map( _.toString )
    
    private def internNonNull(s: A): A = {
      require( s!=null, "Won't intern null" )

      val wrapped = new IdentityWeakReference(s)
      @scala.annotation.tailrec
      def ensureNonClearedWeakRefInMap(): A = {
        // Lookup goes through the overridden equals, so any live wrapper whose referent equals s
        // is found and its value returned instead of s.
        references.putIfAbsent(wrapped,wrapped) match {
          case None => s // this was a new entry
          case Some(existingWrapper) =>
            existingWrapper() match {
              case Some(existingValue) => existingValue // Return already-interned value
              // The matching entry is stale; it is removed and the insert retried until s is
              // stored or a live equal value is found.
              case None => {
                logger.debug(s"Removing a stale references entry: $existingWrapper")
                existingWrapper.unintern()
                ensureNonClearedWeakRefInMap() // rinse and repeat
              }
            }
        }
      }

      ensureNonClearedWeakRefInMap()
    }

    /**
     * Null passes through unchanged instead of failing the require.
     */
    def apply(s: A): A = if(s==null) { s } else { internNonNull(s) }
  }

  private[memory] object ValueInterner extends DefaultLoggingCompanion {
    val debug = false

    trait ClearedObserver {
      def cleared(): Unit
    }

    // Handle asynchronous notification of cleared refs with
    // a daemon thread
    lazy private val referenceQueue: ReferenceQueue[AnyRef] = {
      val queue = new ReferenceQueue[AnyRef]
      val cleanupThread = new Thread() {
        override def run() {
          while(true) {
            // Forces hard type to ValueInterner[AnyRef], but we don't care since all we're doing is calling unintern() to clean up the references.
            queue.remove() match {
              case reference: ValueInterner[AnyRef]#IdentityWeakReference =>
                if( debug ) logger.debug( s"Uninterning '$reference' with '${reference.get}'" )
                try {
                  reference.unintern()
                }
                catch {
                  case e: AssertionError => {
                    // Defend against the (apparently likely) possibility
                    // that notifications of cleared refs can be spurious.
                    logger.error( s"Uninterning '$reference' with '${reference.get}' failed: $e", e )
                  }
                }
            }
          }
        }
      }
      // As a daemon, the endless loop never keeps the JVM alive.
      cleanupThread.setDaemon(true)
      cleanupThread.setPriority(10)
      cleanupThread.start()
      queue
    }
  }
}
