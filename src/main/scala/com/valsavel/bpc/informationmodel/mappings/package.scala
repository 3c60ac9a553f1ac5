/*
 * Declares an empty package object for the mappings package.
 */
package com.valsavel.bpc.informationmodel

package object mappings {}
