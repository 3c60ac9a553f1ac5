/*
 * Adds a move operation to SeqLike collections through an implicit value class, rebuilding the
 * sequence with one element shifted to a new index.
 */
package com.renvaro.controller.utils.collection.immutable

import scala.collection.SeqLike
import collection.generic.CanBuildFrom

object IndexedSeqHelper {
  final implicit class IndexedSeqOps[A, TRepr[A] <: SeqLike[A, TRepr[A]]](val underlying: TRepr[A]) extends AnyVal {
    /** Moves an element from one position to another */
    def move(from: Int, to: Int)(implicit cbf: CanBuildFrom[TRepr[A], A, TRepr[A]]): TRepr[A] = {
      require(from >= 0 && to >= 0 && from < underlying.size && to < underlying.size)
  	  if (from != to) {
    	val item = underlying(from)
    	// Splitting one past the target when moving forward lands the item at index to, e.g.
    	// move(1, 3) on a,b,c,d,e gives a,c,d,b,e.
    	val (prefixTo, suffixTo) = underlying.splitAt(to + (if (from < to) 1 else 0))    
        val prefixToLength = prefixTo.size
    	val (prefix, suffix) = if (from <= to) {    	
    			(prefixTo.take(from) ++ prefixTo.drop(from + 1), suffixTo)    		
    		} else {    	  
    			(prefixTo, suffixTo.take(from - prefixToLength) ++ suffixTo.drop(from - prefixToLength + 1))
    		}
    	(prefix :+ item) ++ suffix	      
      } else {
        underlying
      }
    }
  }  
}
