/*
 * Lets a single NType value start an argument list, where it comes first in toVector order.
 */
package nvim

trait ArgsMethods {

  implicit class NTypesArgOps[T](value: T)(implicit T: NType[T]) {
    def $[B: NType](b: B): $[B, Nothing] =
      new $[B, Nothing](b, new $[T, Nothing](value, new ArgNil[Nothing]()))

    def $[B: NType](b: ArgNil[B]): $[T, B] =
      new $(value, b)
  }
}
