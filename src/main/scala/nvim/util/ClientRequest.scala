/*
 * Pairs a request sender, which returns any send failure, with its response handler.
 */
package nvim.util

import nvim._

case class ClientRequest(sender: (Int, NvimFunctionChannel) => Option[Throwable],
                         handler: ResponseMessage[_] => Unit)
