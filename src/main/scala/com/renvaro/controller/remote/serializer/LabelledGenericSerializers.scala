/*
 * Supplies implicit Serializer instances for information-model types, mostly derived by shapeless
 * generic derivation from each type's structure. The remaining types are carried through a simpler
 * form with biMap: subject ids and history kinds as strings, and OneOf as a collection. Reading a
 * string that matches no known value throws NotSerializableException.
 */
package com.renvaro.controller.remote.serializer

import com.renvaro.controller.common.informationmodel.messages._
import com.renvaro.controller.common.informationmodel.auth._
import com.renvaro.controller.common.informationmodel.internalmodel._
import com.renvaro.controller.common.informationmodel.structure.Attachment
import com.renvaro.controller.utils.constraint._
import com.renvaro.controller.common.informationmodel.variables._
import com.renvaro.controller.utils.serialization.Serializer
import shapeless._
import java.io.NotSerializableException

/**
 * The self-type means this trait can only be mixed into a class that also mixes in
 * BasicIMSerializers and CustomSerializers.
 */
trait LabelledGenericSerializers { this: BasicIMSerializers with CustomSerializers =>
  import Serializer._
  import Serializer.Generic.generic

  implicit val limitSer: Serializer[Limit] = generic
  implicit val domInfoser: Serializer[DomainInfo] = generic
  // SubjectId is an open trait, so it travels in its formatted string form
  implicit val subjectID: Serializer[SubjectId] = string.biMap[SubjectId](s =>
    SubjectId.Formatter.fromString(s).getOrElse(throw new NotSerializableException(s"Unknown subject id $s")))(SubjectId.Formatter(_))
  implicit val attachSer: Serializer[Attachment] = generic
  implicit val persistencySer: Serializer[Persistency] = generic
  implicit val stringLengthSer: Serializer[StringLengthConstraint] = generic

  implicit val anythingSer: Serializer[Anything.type] = generic
  implicit val voidSer: Serializer[Void.type] = generic
  implicit val versionConstSer: Serializer[InternalModelType.ImTypeVersion.InternalModelVersionConstraint.type] = generic
  implicit def withHistKindSer: Serializer[WithHistoryAvailable.type] = generic
  implicit def withoutHistKindSer: Serializer[WithoutHistory.type] = generic

  implicit val validationPolSer: Serializer[ValidationPolicy] = generic
  // Serialized as the plain collection of its allowed values
  implicit def oneOfSer[A: Serializer]: Serializer[OneOf[A]] = {
    // Each sequence element becomes one allowed value, so Seq(1, 2) reads back as OneOf(1, 2), and
    // writing emits its enumeration unchanged.
    val to = (x: Seq[A]) => OneOf(x: _*)
    val from = (x: OneOf[A]) => x.enumeration
    collection[A, Seq](implicitly).biMap(to)(from)
  }

  /**
   * A is not used at run time; the same four kinds serve every A, which compiles only because a
   * HistoryKind[Nothing] is accepted as a HistoryKind[A].
   */
  implicit def historyKindSer[A]: Serializer[HistoryKind[A]] = {
    // HistoryKind is an open trait; its kinds travel by name
    val kinds = Seq[HistoryKind[Nothing]](WithHistoryAvailable, WithHistory, WithHistorySuggested, WithoutHistory)
    // Writing uses a kind's toString; reading returns the first listed kind whose toString equals
    // the string.
    string.biMap[HistoryKind[A]](name =>
      kinds.find(_.toString == name).getOrElse(throw new NotSerializableException(s"Unknown history kind $name")))(_.toString)
  }

  implicit val sessionSer: Serializer[SessionData] = generic
  implicit val unsubSer: Serializer[Unsubscribe.type] = generic
  implicit val topicSer: Serializer[Topic] = generic
}
