package com.renvaro.controller.utils.collection.immutable

import com.renvaro.controller.utils.collection.RichTraversableLike

case class BiMap[A,B](map: Map[A, B]) {

  /**
   * Swapping collapses keys that share a value into one entry, which the size check below detects.
   */
  private[this] val reverseMap = map.map(_.swap)	
  
  // Map keys are unique, so equal sizes mean no two keys share a value. Map(1 -> "a", 2 -> "a")
  // swaps to one entry (size 1 vs 2) and throws IllegalArgumentException.
  require(map.size == reverseMap.size, s"A BiMap MUST only contain 1 to 1 relations $map <-> $reverseMap.") 	
  
  /** Returns an Iterable consisting of the keys */
  final def domain: Iterable[A] = map.keys
	
  /** Returns an Iterable consisting of the values, which can be conceived as keys of a reverse map */
  final def coDomain: Iterable[B] = reverseMap.keys	
	
  /** Returns the value for a given key */
  final def apply(x: A) = map(x)
	
  /** Returns the key for a given value */
  final def biApply(y: B) = reverseMap(y)
	
  /** Returns an Option value containing the value for a given key.*/
  final def get(x: A): Option[B] = map.get(x)
	
  /** Returns an Option value containing the key for a given value. */
  final def biGet(y: B): Option[A] = reverseMap.get(y)
	
  /** Returns a new BiMap with the mappings changed by a partial function. */
  final def mapMatching(pf: PartialFunction[(A, B), (A, B)]): BiMap[A, B] = BiMap(map.mapMatching(pf))
		
  /** Adds a new mapping */
  final def +(that: (A, B)): BiMap[A, B] = BiMap(map + that)
	
  /** Removes a key from the map */
  final def -(key: A): BiMap[A, B] = BiMap(map - key)
	
  /** Removes a value from the map */
  final def biMinus(key: B): BiMap[A, B] = BiMap(map filterNot {_._2 == key})	
}

object BiMap {
	/**
	 * Lets a pair be written as 1 <-> "a", which gives the tuple (1, "a").
	 */
	final implicit class BiArrowAssoc[A](private val self: A) extends AnyVal {
		/** Add a key <-> value map to the bi map */
		def <->[B](y: B): (A,B) = (self, y)		
	}	
	/** Returns a new BiMap containing the specified tuples */	
	def apply[A, B](tuples: (A, B)*) = new BiMap[A, B](tuples.toMap)
	
	/** Returns an empty BiMap */
	def empty[A,B] = BiMap[A,B]()	
}
