/*
 * Declares an empty package object for the datamigration api subpackage.
 */
package com.valsavel.bpc.informationmodel.datamigration

package object api
