import instructions.Instruction

// No forwarding: a reader waits in D until its writer is in W.
class SlowProcessor(parser: Int => Instruction, imBase: Int, dmBase: Int, imSize: Int, dmSize: Int, code: Array[Int])
    extends StandardProcessor(parser, imBase, dmBase, imSize, dmSize, code, _ => ()) {
  override protected def earliest(d: Int, ready: Int, use: Int): Int = d + 3
}
