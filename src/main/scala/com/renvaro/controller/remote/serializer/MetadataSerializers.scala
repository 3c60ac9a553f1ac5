/*
 * Converts variable metadata to and from a ByteBuffer. The implicit metaSer writes a one-byte tag
 * naming the metadata kind, then hands off to a private encoder for that kind; reading dispatches
 * on the same tag. Each encoder writes the value type first, because the reader needs it to build
 * the metadata and any restored default value. Every field is read back in exactly the order it
 * was written, so any change to one side must be mirrored on the other. The trait can only be
 * mixed into a ShapelessAkkaSerializer.
 */
package com.renvaro.controller.remote.serializer

import java.nio.ByteBuffer

import com.renvaro.controller.common.informationmodel.internalmodel.{AccessRights, ImTypeSymbolList, InternalModelType}
import com.renvaro.controller.common.informationmodel.symbollists.Quality
import com.renvaro.controller.common.informationmodel.EngineeringUnit
import com.renvaro.controller.common.informationmodel.variables.{DefaultVariableMetadata, InternalVariableMetadata, ValueType, VariableMetadata, VariableValue}
import com.renvaro.controller.utils.serialization.Serializer

// Use a byte constant as id for each type of metadata

trait MetadataSerializers {
	self: ShapelessAkkaSerializer =>

	/**
	 * An internal model type is stored as its name. On read, the first symbol list whose
	 * uniqueName ends with that name is wrapped as ImTypeSymbolList; for example, "Mode" would
	 * match a list named "plant.Mode". If none matches, InternalModelType.byName resolves the
	 * name.
	 */
	private def intModelType[A]: Serializer[InternalModelType[A]] = Serializer.string.biMap[InternalModelType[A]](
		name => symbolLists.find(_.uniqueName.endsWith(name)).fold(InternalModelType.byName[A](name))(sl => ImTypeSymbolList(sl).asInstanceOf[InternalModelType[A]]))(
		x => x.name
	)

	/**
	 * Encoder for default metadata. Its field order (value type, description, unit, constraint,
	 * delta, fractional digits, immediate persistence, validation, writeable, history kind,
	 * default value) is the wire layout.
	 */
	private def defaultMetaSer[A: Serializer]: Serializer[DefaultVariableMetadata[A]] = new Serializer[DefaultVariableMetadata[A]] {
		override def serializeTo(value: DefaultVariableMetadata[A], byteBuffer: ByteBuffer): Unit = {
			anyVT.serializeTo(value.valueType, byteBuffer)
			Serializer.string.serializeTo(value.description, byteBuffer)
			Serializer.string.serializeTo(value.eu.eu, byteBuffer)
			constrSer[A].serializeTo(value.constraint, byteBuffer)
			// Delta is an optional sequence of A, encoded with the implicit Serializer[A].
			Serializer(Serializer.option(Serializer.collection[A, Seq](implicitly))).serializeTo(value.delta, byteBuffer)
			Serializer(Serializer.option[Int]).serializeTo(value.fractionalDigits, byteBuffer)
			Serializer.boolean.serializeTo(value.immediatePersistence, byteBuffer)
			validationPolSer.serializeTo(value.validation, byteBuffer)
			Serializer.boolean.serializeTo(value.writeable, byteBuffer)
			historyKindSer.serializeTo(value.historyKind, byteBuffer)
			// Only the raw default value is written. On read it is rebuilt as a VariableValue with
			// Quality.Good.
			Serializer(Serializer.option[A]).serializeTo(value.defaultValue, byteBuffer)
		}

		override def deserializeFrom(byteBuffer: ByteBuffer): DefaultVariableMetadata[A] = {
			// The value type comes first in the stream and is cast to ValueType[A]. It is then
			// passed to the constructor's second parameter list and to the rebuilt default value.
			val valueType = anyVT.deserializeFrom(byteBuffer).asInstanceOf[ValueType[A]]
			VariableMetadata[A](
				Serializer.string.deserializeFrom(byteBuffer),
				EngineeringUnit(Serializer.string.deserializeFrom(byteBuffer)),
				constrSer[A].deserializeFrom(byteBuffer),
				Serializer(Serializer.option(Serializer.collection[A, Seq](implicitly))).deserializeFrom(byteBuffer),
				Serializer(Serializer.option[Int]).deserializeFrom(byteBuffer),
				Serializer.boolean.deserializeFrom(byteBuffer),
				validationPolSer.deserializeFrom(byteBuffer),
				Serializer.boolean.deserializeFrom(byteBuffer),
				historyKindSer.deserializeFrom(byteBuffer),
				Serializer(Serializer.option[A]).deserializeFrom(byteBuffer).map(value => VariableValue(value, quality = Quality.Good)(valueType))
			)(valueType)
		}
	}

	/**
	 * Encoder for internal metadata. Compared with default metadata it has no
	 * immediatePersistence, writeable or default value. It adds the internal type, index,
	 * persistency, access rights and the two update rates.
	 */
	private def internalMetaSer[A: Serializer]: Serializer[InternalVariableMetadata[A]] = new Serializer[InternalVariableMetadata[A]] {
		override def serializeTo(value: InternalVariableMetadata[A], byteBuffer: ByteBuffer): Unit = {
			anyVT.serializeTo(value.valueType, byteBuffer)
			Serializer.string.serializeTo(value.description, byteBuffer)
			Serializer.string.serializeTo(value.eu.eu, byteBuffer)
			constrSer[A].serializeTo(value.constraint, byteBuffer)
			Serializer(Serializer.option(Serializer.collection[A, Seq](implicitly))).serializeTo(value.delta, byteBuffer)
			Serializer(Serializer.option[Int]).serializeTo(value.fractionalDigits, byteBuffer)
			validationPolSer.serializeTo(value.validation, byteBuffer)
			historyKindSer.serializeTo(value.historyKind, byteBuffer)
			intModelType[A].serializeTo(value.internalType, byteBuffer)
			// The index is written as a raw 4-byte int in the buffer's byte order and read back
			// with getInt.
			byteBuffer.putInt(value.index)
			persistencySer.serializeTo(value.persistency, byteBuffer)
			access.serializeTo(value.accessRights, byteBuffer)
			// The minimum rate is written before the maximum, matching the order of the last two
			// constructor arguments on read.
			Serializer.float.serializeTo(value.minUpdateRate, byteBuffer)
			Serializer.float.serializeTo(value.maxUpdateRate, byteBuffer)
		}

		override def deserializeFrom(byteBuffer: ByteBuffer): InternalVariableMetadata[A] = {
			val valueType = anyVT.deserializeFrom(byteBuffer).asInstanceOf[ValueType[A]]
			InternalVariableMetadata[A](
				Serializer.string.deserializeFrom(byteBuffer),
				EngineeringUnit(Serializer.string.deserializeFrom(byteBuffer)),
				constrSer[A].deserializeFrom(byteBuffer),
				Serializer(Serializer.option(Serializer.collection[A, Seq](implicitly))).deserializeFrom(byteBuffer),
				Serializer(Serializer.option[Int]).deserializeFrom(byteBuffer),
				validationPolSer.deserializeFrom(byteBuffer),
				historyKindSer.deserializeFrom(byteBuffer),
				intModelType[A].deserializeFrom(byteBuffer),
				byteBuffer.getInt,
				persistencySer.deserializeFrom(byteBuffer),
				access.deserializeFrom(byteBuffer),
				Serializer.float.deserializeFrom(byteBuffer),
				Serializer.float.deserializeFrom(byteBuffer)
			)(valueType)
		}
	}

	/**
	 * Public entry point, found implicitly wherever a Serializer[VariableMetadata[A]] is needed.
	 */
	implicit def metaSer[A: Serializer]: Serializer[VariableMetadata[A]] = new Serializer[VariableMetadata[A]] {
		override def serializeTo(value: VariableMetadata[A], byteBuffer: ByteBuffer): Unit = {
			value match {
				case value: DefaultVariableMetadata[A] =>
					byteBuffer.put(MetadataSerializers.DefaultMetaDataId)
					defaultMetaSer[A].serializeTo(value, byteBuffer)
				case value: InternalVariableMetadata[A] =>
					byteBuffer.put(MetadataSerializers.InternalMetaDataId)
					internalMetaSer[A].serializeTo(value, byteBuffer)
				// Any other implementation is rejected before a tag byte is written.
				case other =>
					throw new IllegalArgumentException(s"Unrecognized meta data implementation: $other.")
			}
		}

		override def deserializeFrom(byteBuffer: ByteBuffer): VariableMetadata[A] = {
			// Reading the tag consumes one byte, so the chosen encoder starts at the value type.
			byteBuffer.get() match {
				case MetadataSerializers.DefaultMetaDataId => defaultMetaSer[A].deserializeFrom(byteBuffer)
				case MetadataSerializers.InternalMetaDataId => internalMetaSer[A].deserializeFrom(byteBuffer)
				// An unknown tag raises BadObjectIdException after that byte has already been
				// consumed.
				case other => throw new BadObjectIdException(s"Invalid Metadata id: $other.")
			}
		}
	}
}

object MetadataSerializers {
	/**
	 * Tag bytes that identify each metadata kind on the wire.
	 */
	private final val DefaultMetaDataId: Byte = 0x00
	private final val InternalMetaDataId: Byte = 0x01
}
