/*
 * Plain value holding minimum working, maximum working and total volume figures.
 */
package com.valsavel.bpc.vvs.api

case class Volumes(minWorking: Double, maxWorking: Double, total: Double)
