package nvim.util

import org.msgpack.core._
import nvim._
import java.nio.ByteBuffer

/**
  * Nvim's message handler.
  *
  * The main methods are `from`, for receiving messages from the NvimFunctionChannel
  * and `respond` for responding to the given client request.
  */
object Message {

  /**
   * Every throwable, fatal ones included, becomes Left, so apply itself never throws.
   */
  @inline private def getOrElse[T](fn: => T): Either[Throwable, T] =
    try { Right(fn) } catch { case ex: Throwable => Left(ex) }

  /**
   * A closed channel or an empty read throws here instead of returning Left; only decoding
   * failures become Left.
   */
  def from(nvimFnChannel: NvimFunctionChannel): Either[Throwable, MessageClass[_]] = {
    if(nvimFnChannel.channel.isConnected() == false) {
      throw new NvimException("The connection is closed!")
    }
    nvimFnChannel.read() match {
      case Some(array) => this.apply(array)
      case _ => throw new NvimException("Nothing to read from the inputstream!")
    }

  }

  /**
    * @return A MessageResponse, that is the already
    *         transformed message from Nvim(if that is a valid one).
    *
    *         The binary format of the message is:
    *          array [type, msgid, error, result]
    *
    */
  def apply(array: Array[Byte]): Either[Throwable, MessageClass[_]] = getOrElse {
    // Values before the first array are discarded; with no array, unpacking runs past the end and
    // apply returns Left.
    val unpacker = MessagePack.newDefaultUnpacker(array)

    // Getting rid of the notifications
    // by skipping to our array
    while(MessageType(unpacker) != Right(VectorMessageType)) {
      unpacker.unpackValue()
    }

    if(unpacker.unpackArrayHeader() < 4) {
      throw new NvimException("The size of the message's array is less than 3!")
    }

    // Type 0 is a request from Nvim and 1 a response; any other type, such as a notification,
    // throws and becomes Left.
    unpacker.unpackInt() match {
      case 0 =>
        processRequest(unpacker)

      case 1 =>
        val msgId = unpacker.unpackInt()
        MessageType(unpacker) match {
          // A nil error slot means success and the result follows. Otherwise the error is joined
          // with ", " and the result is left unread.
          case Right(NullMessageType) =>
            unpacker.unpackNil()
            this.unpackMessage(msgId, unpacker)

          case _ =>
            val errorMsg = RawPackHelper.unpackRawVector(unpacker).mkString(", ")
            ErrorMessage(msgId, errorMsg, None)
        }

      case _ =>
        throw new NvimException("The message's type isn't a request or a response!")
    }
  }

  private def unpackMessage(msgId: Int, unpacker: MessageUnpacker): ResponseMessage[_] = {
    MessageType(unpacker) match {
      case Right(StringMessageType) => StringMessage(msgId, unpacker.unpackString())
      // rawUnpack keeps a value beyond the Int range as a Long, which comes as a LongMessage.
      case Right(Int64MessageType) => RawPackHelper.rawUnpack(unpacker) match {
        case i: Int => IntMessage(msgId, i)
        case l: Long => LongMessage(msgId, l)
      }
      case Right(FloatMessageType) => FloatMessage(msgId, unpacker.unpackFloat())
      case Right(NullMessageType) => NullMessage(msgId)
      case Right(BooleanMessageType) => BooleanMessage(msgId, unpacker.unpackBoolean())
      case Right(VectorMessageType) =>
        VectorMessage(msgId, Vector.empty[Any].unpack(unpacker))
      case Right(MapMessageType) =>
        MapMessage(msgId, Map[Any, Any]().unpack(unpacker))
      case Right(HandleMessageType) =>
        HandleMessage(msgId, RawPackHelper.unpackRawExtension(unpacker))
      case other =>
        ErrorMessage(msgId, s"Invalid message format: $other", None)
    }
  }

  private def processRequest(unpacker: MessageUnpacker): RequestMessage = {
    if(MessageType(unpacker) != Right(Int64MessageType)) {
      throw new NvimException("The request doesn't have an ID!")
    }
    val msgId: Int = unpacker.unpackInt()

    if(MessageType(unpacker) != Right(StringMessageType)) {
      throw new NvimException(s"Invalid request: $msgId, the command must be String!")
    }
    val cmd: String = unpacker.unpackString()


    if(MessageType(unpacker) != Right(VectorMessageType)) {
      throw new NvimException(s"The $msgId request doesn't contain the parameter's array!")
    }
    val arraySize = unpacker.unpackArrayHeader()

    var i = 0
    // fill runs the block arraySize times, reading the params in wire order.
    val params = Vector.fill[Any](arraySize) {
      if(i < arraySize) {
        val v = RawPackHelper.rawUnpack(unpacker)
        i += 1
        v
      }
    }

    // The command name becomes element 0, so the params start at index 1.
    RequestMessage(msgId, cmd +: params)
  }

  /**
    * @return MessageBufferPacker The method returns
    *        the packer to which the parameters of
    *        the request can be added.
    */
  protected[nvim] def create(msgId: Int, command: String, paramsCount: Int): MessageBufferPacker = {
    val pack = MessagePack.newDefaultBufferPacker()
    // The overall array size is 4
    pack.packArrayHeader(4)
    // A new request == 0
    pack.packInt(0)
    // The id of this request
    pack.packInt(msgId)
    // The method that will be invoked
    pack.packString(command)
    // The arguments of the method
    pack.packArrayHeader(paramsCount)
    pack
  }

  protected[nvim] def respond(channel: NvimFunctionChannel, msg: ResponseMessage[_]): Unit = {
    val packer = MessagePack.newDefaultBufferPacker()

    packer.packArrayHeader(4) // 4 mean that the array has four elements, the type, id, error, message
    packer.packInt(1) // 1 means that it's response
    packer.packInt(msg.id) // The same msgId as the request's

    // Slot order is error then result, as apply reads it: an error goes with a nil result, a
    // success with a nil error.
    msg match {
      case ErrorMessage(_, error, _) =>
        packer.packString(error)
        packer.packNil()
      case response =>
        packer.packNil()
        RawPackHelper.rawPack(packer, response.msgContent)
    }
    packer.close()

    channel.channel.write(ByteBuffer.wrap(packer.toByteArray()))
  }
}
