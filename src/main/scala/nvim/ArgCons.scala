package nvim

import scala.annotation.tailrec

case class $[H: NType, T](head: H, tail: Arg[T] = new ArgNil[T]()) extends Arg[T] {

  /**
   * The new value becomes the head, and toVector reverses the walk, so x $ c puts c last.
   */
  def $[B: NType](b: B): Arg[T] = new $(b, this)

  def toVector: Vector[Any] = {
    // Values are prepended while walking towards the tail, so the last one added ends up last
    @tailrec
    def build(cl: Arg[T], buffer: Vector[Any]): Vector[Any] =
      cl match {
        case nvim.$(h, _: ArgNil[_]) => h +: buffer
        case nvim.$(h, t)            => build(t, h +: buffer)
        case _: ArgNil[_]            => buffer
      }

    build(this, Vector())
  }
}
