/*
 * Empty marker trait that state types extend to share the ADT supertype.
 */
package com.valsavel.bpc.fbs.api

import com.renvaro.controller.utils.types.ADT

trait PuzzlePieceState extends ADT
