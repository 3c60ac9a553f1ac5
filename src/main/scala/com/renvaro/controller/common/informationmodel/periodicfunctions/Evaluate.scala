package com.renvaro.controller.common.informationmodel.periodicfunctions

import akka.actor.ActorRef
import com.renvaro.controller.common.informationmodel.variables.VariableValue

/**
 * Message which triggers the evaluation of the evaluator. It defines the inputs to the function
 * and the [[akka.actor.ActorRef]] of the root node of the InformationModel.
 *
 * @param root The ActorRef of the root node
 * @param values the inputs of the function, each being a VariableValue.
 */
case class Evaluate(root: ActorRef, values: Seq[VariableValue[Any]])

/**
 * Message indicating that there was an error evaluating the periodic function.
 * @param reason The Throwable causing the exception.
 */
case class EvaluationError(reason:Throwable)
