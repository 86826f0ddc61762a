/*
 * Empty argument list; prepending one value yields a one-element list.
 */
package nvim

case class ArgNil[N]() extends Arg[N] {
  def $[B: NType](b: B): Arg[N] = new $(b, new ArgNil[N]())

  def toVector: Vector[Any] = Vector()
}
