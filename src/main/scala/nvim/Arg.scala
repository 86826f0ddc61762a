package nvim

/** A list of values of type [[NType]].
  */
abstract class Arg[T] {

  /** Prepend a value of type [[NType]] to [[Arg]].
    *
    * @param b a value of type [[NType]]
    * @return a new list of type [[Arg]]
    */
  def $[B: NType](b: B): Arg[T]

  /** Convert to Vector.
    */
  def toVector: Vector[Any]
}
