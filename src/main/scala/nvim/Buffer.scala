/*
 * Wraps one buffer handle and turns each buffer operation into a ClientRequest that is sent to the
 * loop's actor. Each method builds a function taking a request id and a NvimFunctionChannel, which
 * calls the matching channel operation with `buffer`, and pairs it with the caller's handler.
 * Nothing runs on the channel when the method is called; the work happens whenever the request
 * function is later invoked. No method returns data, so results reach callers only through the
 * handler they pass in.
 */
package nvim

import util.{ClientRequest, NvimFunctionChannel}

/**
 * Every method closes over `buffer`, so the handle travels inside each request rather than as a
 * separate message field.
 */
case class Buffer (nvim: Nvim, buffer: Handle) {

  /**
   * Read once when the Buffer is built, so all requests from this instance go to the same
   * nvimActorHandler.
   */
  private val nvimLoop = nvim.nvimLoop

  def getLength(handler: ResponseMessage[_] => Unit): Unit = {
    // The id and channel are parameters of the lambda, not values chosen here, so this method
    // never picks a request id itself.
    val req = new ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.length(id, buffer),
      handler = handler)
    // `!` is a fire-and-forget send: getLength returns Unit at once, before any response arrives.
    nvimLoop.nvimActorHandler ! req
  }

  def getLine(lineNumber: Int, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.getLine(id, buffer, lineNumber),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  def setLine(lineNumber: Int, content: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.setLine(id, buffer, lineNumber, content),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  def removeLine(lineNumber: Int, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.removeLine(id, buffer, lineNumber),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }
  
  def getName(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.nameOfBuffer(id, buffer),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  def setName(name: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.setBufferName(id, buffer, name),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }
  
 /**
  * start, end and enableIndexingErrors are forwarded unchanged to bufferLines, and no range or
  * ordering check is done here.
  */
 def getSlice(start: Int,
              end: Int,
              enableIndexingErrors: Boolean,
              handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) =>
      channel.bufferLines(id, buffer, start, end, enableIndexingErrors),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  // The replacement Vector goes to setBufferLines as given, so an empty Vector is passed through
  // rather than skipped.
  def setSlice(start: Int,
               end: Int,
               enableIndexingErrors: Boolean,
               replacement: Vector[String],
               handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) =>
      channel.setBufferLines(id, buffer, start, end, enableIndexingErrors, replacement),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  def isValid(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) =>
      channel.isBufferValid(id, buffer),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  // The NType context bound means a call compiles only when an implicit NType[T] is in scope at
  // the call site.
  def setOption[T: NType](optionName: String,
                 value: T,
                 handler: ResponseMessage[_] => Unit): Unit = {
    // The value is captured in the closure together with the name, so it is sent exactly as it was
    // when setOption was called.
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.setBufferOption(id, buffer, optionName, value),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  def getOption(optionName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.getBufferOption(id, buffer, optionName),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

   def getMark(mark: Char, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.getBufferMark(id, buffer, mark),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  def getVar(varName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.getBufferVar(id, buffer, varName),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  // This uses the same NType bound as setOption, and the variable value is captured the same way.
  def setVar[T: NType](varName: String, value: T, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.setBufferVar(id, buffer, varName, value),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  def removeVar(varName: String, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.removeBufferVar(id, buffer, varName),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  def setAsCurrent(handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.setCurrentBuffer(id, buffer),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  // srcId, hlGroup, the line and both column bounds are forwarded as given, with no check that
  // columnStart is at most columnEnd.
  def highlight(srcId: Int, hlGroup: String, line: Int, columnStart: Int, columnEnd: Int, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.highlight(id, buffer, srcId, hlGroup, line, columnStart,columnEnd),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

  // lineStart and lineEnd are passed straight to clearHighlight together with srcId, without
  // validation here.
  def clearHighlight(srcId: Int, lineStart: Int, lineEnd: Int, handler: ResponseMessage[_] => Unit): Unit = {
    val req = ClientRequest((id: Int, channel: NvimFunctionChannel) => channel.clearHighlight(id, buffer, srcId, lineStart, lineEnd),
      handler = handler)
    nvimLoop.nvimActorHandler ! req
  }

}
