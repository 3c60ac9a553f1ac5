package com.valsavel.bpc

/**
 * Declares no members for the synch package.
 */
package object synch {}
