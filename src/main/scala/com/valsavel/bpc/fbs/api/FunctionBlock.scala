package com.valsavel.bpc.fbs.api

/**
  * A FunctionBlock provides a means to calculate the state at a given time `tNanos` from a given state.
  */
trait FunctionBlock[State] {

  def advance(tNanos: Nanos)(state: State): State

}

object FunctionBlock {
  /**
   * Ignores the time and returns the given state unchanged.
   */
  def nonAdvancing[State] = new FunctionBlock[State] {
    override def advance(tNanos: Nanos)(state: State): State = state
  }
}
