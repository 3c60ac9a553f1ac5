/*
 * Declares an empty package object for the datamigration package itself.
 */
package com.valsavel.bpc.informationmodel

package object datamigration
