/*
 * Pairs an incoming request with the handler that may produce its response.
 */
package nvim.util

import nvim._

case class ServerRequest(request: RequestMessage, handler: RequestMessage => Option[ResponseMessage[_]])
