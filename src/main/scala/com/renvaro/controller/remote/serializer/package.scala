package com.renvaro.controller.remote

/**
 * The main serialization file for this package. Serialization is achieved by implicit conversions.
 *
 * The serialization process uses shapless' LabelledGeneric, to convert case classes and sealed traits
 * into a generic representation. LabelledGenerics are able to retain key value pairs both at the class as
 * well as the trait level. Default type classes are defined for HList (ie. shapless list) as well as for
 * Coproducts (ie. trait extensions). The types for each member (either a member in the HList or a possible
 * value for the Coproduct) should have an implicit type class Serializer. For all base types, these are provided
 * in CustomSerializers along with implicit implementations for Traversables (Lists, Sequences, etc), Map, Option
 * as well as DateTime, and FiniteDurations. To generate the serializers for all other classes, inherite them
 * from the Serializer.Generic.Auto trait. This will in addition to the class serializer, make available any
 * serializers for any nested class. Note that any external case class, or sealed trait (com.renvaro.common...)
 * will need to defined in this package by inheriting from Serializer.Generic.Auto. The generated serializers
 * for the class (or entire class tree for sealed traits) for the oject/trait can than be made implicitly available
 * by importing them. See ControllerSerializer for reference.
 *
 * For each class serialzer generated, the member variables are sequentially written into a byte array using
 * a ByteBuffer. The ordering of the member variables should therefore remain consistent. On the other hand, the
 * LabelledGenerics should take care of class evolution (at least in compatible ways)
 */
package object serializer
