/*
 * Declares an empty package object for the zeroconf api package, adding no members.
 */
package com.valsavel.bpc.zeroconf

package object api
