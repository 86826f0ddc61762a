/*
 * Defines how Scala values are written to and read from MessagePack streams, one implicit instance
 * per supported type, each paired with a MessageType tag. NTypeOps lets a value that has an
 * instance in scope call pack, unpack and messageType on itself. Scalars map straight onto the
 * packer's and unpacker's own primitives, and Handle goes through the extension helpers from util.
 * Vector and Map write a size header and then hand every element, or every key and value, to
 * rawPack or rawUnpack.
 */
package nvim

import org.msgpack.core.{MessageBufferPacker, MessageUnpacker}
import util._
import util.RawPackHelper._

/**
 * Sealed, so the only instances are the ones written in this file, and code reaches them by mixing
 * in NTypes.
 */
sealed protected[nvim] trait NType[T] {
  def unpack(unpacker: MessageUnpacker): T
  def pack(packer: MessageBufferPacker, value: T): Unit
  def messageType: MessageType
}

trait NTypes {

  /**
   * The wrapped value only picks the instance: unpack ignores it and reads a fresh T from the
   * unpacker.
   */
  final implicit class NTypeOps[T](value: T)(implicit T: NType[T]){
    def pack(packer: MessageBufferPacker): Unit = T.pack(packer, value)
    def unpack(unpacker: MessageUnpacker): T = T.unpack(unpacker)
    def messageType: MessageType = T.messageType
  }

  implicit val IntIsNType = new NType[Int] {
    override def pack(packer: MessageBufferPacker, value: Int): Unit =
      packer.packInt(value)

    override def unpack(unpacker: MessageUnpacker): Int = unpacker.unpackInt()

    // Int reports Int64MessageType, the same tag as Long, so the tag alone cannot tell the two
    // apart.
    override val messageType: Int64MessageType.type = Int64MessageType
  }

  implicit val LongIsNType = new NType[Long] {
    override def pack(packer: MessageBufferPacker, value: Long): Unit = packer.packLong(value)

    override def unpack(unpacker: MessageUnpacker): Long = unpacker.unpackLong()

    override val messageType: Int64MessageType.type = Int64MessageType
  }

  implicit val StringIsNType = new NType[String] {
    override def pack(packer: MessageBufferPacker, value: String): Unit =
      packer.packString(value)

    override def unpack(unpacker: MessageUnpacker): String = unpacker.unpackString

    override val messageType: StringMessageType.type = StringMessageType
  }

  implicit val FloatIsNType = new NType[Float] {
    override def pack(packer: MessageBufferPacker, value: Float): Unit =
      packer.packFloat(value)

    override def unpack(unpacker: MessageUnpacker): Float = unpacker.unpackFloat()

    override val messageType: FloatMessageType.type = FloatMessageType
  }

  implicit val BooleanIsNType = new NType[Boolean] {
    override def pack(packer: MessageBufferPacker, value: Boolean): Unit =
      packer.packBoolean(value)

    override def unpack(unpacker: MessageUnpacker): Boolean = unpacker.unpackBoolean()

    override val messageType: BooleanMessageType.type = BooleanMessageType
  }

  implicit val NullIsNType = new NType[Null] {
    override def pack(packer: MessageBufferPacker, value: Null): Unit =
      packer.packNil()

    // unpackNil consumes the nil marker so that the next read starts at the following value.
    override def unpack(unpacker: MessageUnpacker): Null = {
      unpacker.unpackNil()
      null
    }

    override val messageType: NullMessageType.type = NullMessageType
  }

  implicit val HandleIsNType = new NType[Handle] {
    override def pack(packer: MessageBufferPacker, value: Handle): Unit =
      packHandle(packer, value)

    override def unpack(unpacker: MessageUnpacker): Handle = unpackRawExtension(unpacker)

    override val messageType: HandleMessageType.type = HandleMessageType
  }

  implicit val AnyVectorIsNType = new NType[Vector[Any]] {
    override def pack(packer: MessageBufferPacker, value: Vector[Any]): Unit = {
      // The header gives the reader the element count, so Vector(1, "a") goes out as header 2
      // followed by two rawPack calls.
      packer.packArrayHeader(value.size)
      value.foreach(x => rawPack(packer, x))
    }

    override def unpack(unpacker: MessageUnpacker): Vector[Any] = {
      val arraySize = unpacker.unpackArrayHeader()
      var i = 0
      // Each element is read from the stream in order, counting the reads
      Vector.fill(arraySize){
        if(i < arraySize) {
          val v = rawUnpack(unpacker)
          i += 1
          v
        }
      }
    }

    override val messageType: VectorMessageType.type = VectorMessageType
  }

  implicit val MapIsNType = new NType[Map[Any, Any]] {

    override def pack(packer: MessageBufferPacker, value: Map[Any, Any]): Unit = {
      packer.packMapHeader(value.size)

      def rec(it: Iterator[(Any, Any)]): Unit =
        if(it.hasNext) {
          val next = it.next()
          // Key is packed before value for every entry, the same order unpack reads them back in.
          rawPack(packer, next._1)
          rawPack(packer, next._2)
          rec(it)
        }

      rec(value.iterator)
    }

    override def unpack(unpacker: MessageUnpacker): Map[Any, Any] = {
      // A size of 0 gives the empty range 1 to 0 and so an empty map; if a key repeats in the
      // stream, toMap keeps the later value.
      val mapSize = unpacker.unpackMapHeader()
      (1 to mapSize).map{ _ =>
        (rawUnpack(unpacker), rawUnpack(unpacker))
      }.toMap
    }

    override val messageType: MapMessageType.type = MapMessageType
  }
}
