/*
 * Gathers the serializers for information-model messages into one trait by mixing in many narrower
 * serializer traits, then adds serializers derived generically for the remaining message types.
 * The self-type ties it to ShapelessAkkaSerializer, so it can only be mixed into that class or its
 * subclasses.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.utils.serialization.Serializer
import com.renvaro.controller.utils.serialization.Serializer._
import com.renvaro.controller.utils.serialization.Serializer.Generic._

/**
 * The self-type alias serializers lets mixed-in code refer to the enclosing
 * ShapelessAkkaSerializer; mixing this trait into any other class fails to compile.
 */
trait InformationModelMessageSerializers
  extends CustomSerializers
  with LabelledGenericSerializers
  with ValueTypeSerializers
  with VariableValueSerializers
  with ConstraintSerializer
  with MetadataSerializers
  with WriteSerializers
  with FilterSerializers
  with SubscribeSerializers
  with OperationSerializers
  with PathNotFoundSerializer
  with VariableInfoSerializers
  with AddressedSerializers
  with BrowseResponseSerializers
  with ReadResponseSerializers
  with WriteResponseSerializers
  with WriteMultipleSerializer
  with WriteMultipleResultSerializer
  with ChangeMultipleSerializer
  with ChangeSerializers { serializers: ShapelessAkkaSerializer =>

  // Derived from the case class fields via LabelledGeneric
  val subscribeMultipleSer: Serializer[SubscribeMultiple] = Serializer.Generic.generic
  /**
   * These derive from each case class's fields, so adding, removing or renaming a field changes
   * what is serialized for that message.
   */
  val unsubscribeMultipleSer: Serializer[UnsubscribeMultiple] = Serializer.Generic.generic
  val itemHasNoValue: Serializer[ItemHasNoValue] = Serializer.Generic.generic
  val itemHasNoHistory: Serializer[ItemHasNoHistory] = Serializer.Generic.generic
  val destroySuccess: Serializer[DestroySuccess] = Serializer.Generic.generic
  val createSuccess: Serializer[CreateSuccess] = Serializer.Generic.generic
  val createDuplication: Serializer[CreateDuplication] = Serializer.Generic.generic
  val childrenImmutableSer: Serializer[ChildrenImmutable] = Serializer.Generic.generic
}
