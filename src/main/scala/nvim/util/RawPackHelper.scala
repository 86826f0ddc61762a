/*
 * Converts between MessagePack streams and untyped Scala values, recursively. rawUnpack classifies
 * the next value with MessageType and dispatches on it: arrays and maps call back into rawUnpack
 * for each element, and extension values become Handle.DefaultHandle. rawPack walks a value the
 * other way, writing each array or map header with its count before the elements. Types with no
 * case raise NvimException in both directions.
 */
package nvim.util

import org.msgpack.core.{MessageBufferPacker, MessageUnpacker}
import nvim._

protected[nvim] object RawPackHelper {
  
  def rawUnpack(unpacker: MessageUnpacker): Any = {
    MessageType(unpacker) match {
      case Right(StringMessageType) => unpacker.unpackString
      // An integer beyond the Int range is kept as a Long.
      case Right(Int64MessageType) => val l = unpacker.unpackLong; if (l.isValidInt) l.toInt else l
      case Right(FloatMessageType) => unpacker.unpackFloat
      case Right(BooleanMessageType) => unpacker.unpackBoolean
      // The nil must still be consumed so the next read starts at the following value.
      case Right(NullMessageType) => { unpacker.unpackNil; null }
      case Right(VectorMessageType) => unpackRawVector(unpacker)
      case Right(MapMessageType) => unpackRawMap(unpacker)
      case Right(HandleMessageType) => unpackRawExtension(unpacker)
      // A Left result or any type without a case raises an error.
      case default => throw new NvimException(s"Incorrect message type: $default!")
    }
  }
  
  protected[nvim] def unpackRawVector(unpacker: MessageUnpacker): Vector[Any] = {
    val arraySize = unpacker.unpackArrayHeader
    var i = 0
    // The block is evaluated once per element, in order, and each evaluation reads one value from
    // the stream.
    Vector.fill(arraySize)({
      if(i < arraySize) {
        val v = rawUnpack(unpacker)
        i += 1
        v
      }
    })
  }
  
  private def unpackRawMap(unpacker: MessageUnpacker): Map[Any, Any] = {
    // Each pair reads its key before its value, so a header of 2 reads four values; toMap keeps
    // the last value for a repeated key.
    val mapSize = unpacker.unpackMapHeader
    (1 to mapSize).map(_ => (rawUnpack(unpacker), rawUnpack(unpacker))).toMap
  }
  
  protected[nvim] def unpackRawExtension(unpacker: MessageUnpacker): Handle = {
    val extHeader = unpacker.unpackExtensionTypeHeader
    // Reading exactly the header's length leaves the unpacker at the start of the next value.
    Handle.DefaultHandle(extHeader.getType, extHeader.getLength, unpacker.readPayload(extHeader.getLength))
  }
  
  def rawPack(packer: MessageBufferPacker, value: Any): Unit = {
    value match {
      case s: String => packer.packString(s)
      case i: Int => packer.packInt(i)
      case l: Long => packer.packLong(l)
      case f: Float => packer.packFloat(f)
      case b: Boolean => packer.packBoolean(b)
      case null => packer.packNil
      // The type argument is erased, so any Vector takes this case.
      case v: Vector[Any] => packRawVector(packer, v)
      case m: Map[_, _] => packRawMap(packer, m)
      case h: Handle => packHandle(packer, h)
      case default => throw new NvimException(s"Can't pack value '$value' for message!")
    }
  }
  
  protected[nvim] def packRawVector(packer: MessageBufferPacker, vec: Vector[Any]): Unit = {
    packer.packArrayHeader(vec.size)
    vec.foreach(e => rawPack(packer, e))
  }
  
  private def packRawMap(packer: MessageBufferPacker, mp: Map[_, _]): Unit = {
    packer.packMapHeader(mp.size)
    mp.foreach(pair => {
      rawPack(packer, pair._1)
      rawPack(packer, pair._2)
    })
  }
  
  protected[nvim] def packHandle(packer: MessageBufferPacker, handle: Handle): Unit = {
    packer.packExtensionTypeHeader(handle.extensionType, handle.length)
    packer.writePayload(handle.data)
  }
}
