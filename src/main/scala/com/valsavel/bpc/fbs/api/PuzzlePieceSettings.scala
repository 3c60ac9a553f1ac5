/*
 * Empty marker trait that settings types extend to share the ADT supertype.
 */
package com.valsavel.bpc.fbs.api

import com.renvaro.controller.utils.types.ADT

trait PuzzlePieceSettings extends ADT
