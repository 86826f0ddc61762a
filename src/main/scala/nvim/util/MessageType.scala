/*
 * Sorts the next msgpack value waiting in a MessageUnpacker into one of eight coarse categories,
 * so that callers can choose how to read it. Integer formats of every width and sign fall into one
 * category, as do the string, array and map widths. All fixed and variable extension formats count
 * as handles, and any other format is returned unchanged in Left.
 */
package nvim.util

import org.msgpack.core.{MessageFormat, MessageUnpacker}

/**
 * Sealed, so the compiler can check matches over the eight case objects for exhaustiveness.
 */
sealed trait MessageType

case object NullMessageType extends MessageType
case object BooleanMessageType extends MessageType
case object Int64MessageType extends MessageType
case object FloatMessageType extends MessageType
case object StringMessageType extends MessageType
case object VectorMessageType extends MessageType
case object MapMessageType extends MessageType
case object HandleMessageType extends MessageType

object MessageType {

  /**
   * Calls getNextFormat, which in msgpack-core peeks at the next value without consuming it, so
   * the caller must still unpack that value. For example, a UINT16 value gives
   * Right(Int64MessageType).
   */
  def apply(unpacker: MessageUnpacker): Either[MessageFormat, MessageType] = {
    unpacker.getNextFormat match {
      case MessageFormat.NIL ⇒ Right(NullMessageType)
      case MessageFormat.INT64 | MessageFormat.POSFIXINT | MessageFormat.UINT8 | MessageFormat.UINT16 | MessageFormat.UINT32 |
          MessageFormat.UINT64 | MessageFormat.NEGFIXINT | MessageFormat.INT8 | MessageFormat.INT16 | MessageFormat.INT32 ⇒
        Right(Int64MessageType)
      case MessageFormat.BOOLEAN ⇒ Right(BooleanMessageType)
      case MessageFormat.FLOAT32 | MessageFormat.FLOAT64 ⇒ Right(FloatMessageType)
      case MessageFormat.FIXSTR | MessageFormat.STR8 | MessageFormat.STR16 | MessageFormat.STR32 ⇒
        Right(StringMessageType)
      case MessageFormat.FIXARRAY | MessageFormat.ARRAY16 | MessageFormat.ARRAY32 ⇒ Right(VectorMessageType)
      case MessageFormat.FIXMAP | MessageFormat.MAP16 | MessageFormat.MAP32 ⇒ Right(MapMessageType)
      case MessageFormat.FIXEXT1 | MessageFormat.FIXEXT2 | MessageFormat.FIXEXT4 | MessageFormat.FIXEXT8 |
          MessageFormat.FIXEXT16 | MessageFormat.EXT8 | MessageFormat.EXT16 | MessageFormat.EXT32 ⇒
        // The extension type code is never examined, so any extension of any size becomes a
        // handle.
        Right(HandleMessageType)
      // NEVER_USED and binary formats land here.
      case default ⇒ Left(default)
    }
  }
}
