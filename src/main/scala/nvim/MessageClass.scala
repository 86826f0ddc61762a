/*
 * Wraps each message payload with an integer id, splitting requests from typed responses so
 * callers can match on the payload's kind. Every concrete class implements withNewId by building a
 * new instance with the same payload under another id.
 */
package nvim

/**
 * The context bound means a subclass compiles only where an NType instance exists for its payload
 * type.
 */
abstract class MessageClass[T: NType](val msgId: Int, val msg: T) {
  def withNewId(id: Int): MessageClass[T]
}

/**
 * Extends MessageClass directly, so matching on ResponseMessage never catches a request.
 */
case class RequestMessage(messageId: Int, message: Vector[Any]) extends MessageClass(messageId, message) {
  def withNewId(id: Int) = RequestMessage(id, message)
}

abstract class ResponseMessage[T: NType](val id: Int, val msgContent: T) extends MessageClass(id, msgContent) {
  def withNewId(id: Int): ResponseMessage[T]
}

case class StringMessage(messageId: Int, message: String) extends ResponseMessage(messageId, message) {
  def withNewId(id: Int) = StringMessage(id, message)
}

case class IntMessage(messageId: Int, message: Int) extends ResponseMessage(messageId, message) {
  def withNewId(id: Int) = IntMessage(id, message)
}

case class LongMessage(messageId: Int, message: Long) extends ResponseMessage(messageId, message) {
  def withNewId(id: Int) = LongMessage(id, message)
}

case class FloatMessage(messageId: Int, message: Float) extends ResponseMessage(messageId, message) {
  def withNewId(id: Int) = FloatMessage(id, message)
}

case class BooleanMessage(messageId: Int, message: Boolean) extends ResponseMessage(messageId, message) {
  def withNewId(id: Int) = BooleanMessage(id, message)
}

case class VectorMessage(messageId: Int, message: Vector[Any]) extends ResponseMessage(messageId, message) {
  def withNewId(id: Int) = VectorMessage(id, message)
}

case class MapMessage(messageId: Int, message: Map[Any, Any]) extends ResponseMessage(messageId, message) {
  def withNewId(id: Int) = MapMessage(id, message)
}

/**
 * Passes null as the payload, so the inferred payload type is Null and msg is a bare null, not an
 * Option.
 */
case class NullMessage(messageId: Int) extends ResponseMessage(messageId, null) {
  def withNewId(id: Int) = NullMessage(id)
}

/**
 * The error text is the payload, and withNewId carries the optional exception along unchanged.
 */
case class ErrorMessage(messageId: Int, error: String, exception: Option[Throwable] = None)
    extends ResponseMessage(messageId, error) {
  def withNewId(id: Int) = ErrorMessage(id, error, exception)
}

case class HandleMessage(messageId: Int, message: Handle) extends ResponseMessage(messageId, message) {
  def withNewId(id: Int) = HandleMessage(id, message)
}
