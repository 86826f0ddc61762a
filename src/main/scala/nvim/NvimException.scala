/*
 * Carries an error message, handed on unchanged as the Exception's message.
 */
package nvim

case class NvimException(msg: String) extends Exception(msg)
