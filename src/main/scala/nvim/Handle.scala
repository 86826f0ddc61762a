/*
 * A handle is an extension type, a length and raw bytes, which DefaultHandle stores as given.
 */
package nvim

trait Handle {
  def extensionType: Byte
  def length: Int
  def data: Array[Byte]
}

object Handle {
  case class DefaultHandle(extensionType: Byte, length: Int, data: Array[Byte]) extends Handle
}
