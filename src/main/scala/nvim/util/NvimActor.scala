/*
 * Runs nvim traffic through one actor. A client request takes the next id from an atomic counter,
 * stores its handler in a concurrent map under that id, and then sends. A response looks up the
 * handler by its id, runs it and drops it. A server request runs its own handler and answers on
 * the channel under the request's id, sending a NullMessage when the handler gives None.
 */
package nvim.util

import akka.actor._
import nvim._

class NvimActor(loop: NvimLoop) extends Actor {
  import java.util.concurrent.ConcurrentHashMap
  import java.util.concurrent.atomic.AtomicInteger
  protected[nvim] val currentMessageId = new AtomicInteger(0)
  protected[nvim] val responseMessageHandlers = new ConcurrentHashMap[Int, ResponseMessage[_] => Unit]()

  def receive = {
    case req: ClientRequest =>
      handleClientRequest(req)
    case msg: ResponseMessage[_] =>
      handleMessage(msg)
    case req: ServerRequest =>
      handleServerRequest(req)
    case _ => ()
  }

  private def handleClientRequest(clientRequest: ClientRequest): Unit = {
    // Stays 0, which no request gets, when the call fails before an id is taken.
    var msgId = 0
    try {
      if(loop.isRunning.get() != true) {
        throw new NvimException("Can't send message because the event loop isn't running any more!")
      }

      // The counter starts at 0, so the first id handed out is 1.
      msgId = currentMessageId.incrementAndGet()
      responseMessageHandlers.put(msgId, clientRequest.handler)
      // A failure returned by the sender is rethrown, so the catch below unregisters the handler
      // and reports the error to it.
      clientRequest.sender(msgId, loop.nvimFnChannel) match {
        case Some(err) => throw err
        case _ => ()
      }

    } catch {
      case ex: Throwable =>
        responseMessageHandlers.remove(msgId)
        clientRequest.handler.apply(ErrorMessage(msgId, ex.getMessage(), Some(ex)))
    }
  }

  private def handleMessage(msg: ResponseMessage[_]) = try {
    responseMessageHandlers.get(msg.msgId) match {
      // Responses with no registered handler are dropped.
      case null => ()
      case function =>
        function(msg)
        responseMessageHandlers.remove(msg.msgId)
    }
  } catch {
    case ex: Throwable =>
      ex.printStackTrace()
  }

  private def handleServerRequest(serverReq: ServerRequest): Unit = try {
    // E.g. a counter of 5 and a server id of 7 set the counter to 9, so the next client id is 10.
    val requestId = serverReq.request.messageId
    // Moves the counter past the server's id, never back, so no waiting call's id is given again.
    currentMessageId.accumulateAndGet(requestId+2, (a, b) => math.max(a, b))
    val responseMsg = serverReq.handler(serverReq.request) match {
      case None => NullMessage(requestId)
      case Some(msg) =>
        if(msg.msgId != requestId)
          msg.withNewId(requestId)
        else msg
    }

    Message.respond(loop.nvimFnChannel, responseMsg)
  } catch {
    case ex: Throwable =>
      ex.printStackTrace()
      // Nvim waits for an answer to its request, so it is sent the error.
      scala.util.Try(Message.respond(loop.nvimFnChannel, ErrorMessage(serverReq.request.messageId, ex.toString, Some(ex))))
  }
}
