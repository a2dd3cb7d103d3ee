package pipeline

// Prints as a JSON object, a field a line: pc and source in hex, stages quoted.
trait Hazard extends Product {
  override def toString: String = productElementNames.zip(productIterator).map {
    case (name @ ("pc" | "source"), v: Int) => f"""    "$name": "0x$v%08x""""
    case (name, v: Char)                    => s"""    "$name": "$v""""
    case (name, v)                          => s"""    "$name": $v"""
  }.mkString("{\n", ",\n", "\n}")
}

// The instruction at pc got register in its stage from the one at source, then in stage from.
case class Forwarding(pc: Int, register: Int, stage: Char, from: Char, source: Int) extends Hazard

// The instruction at pc waited cycles in D for register from the one at source.
case class Stalling(pc: Int, register: Int, cycles: Int, source: Int) extends Hazard

// Emptied as each run starts.
object Forwarding {
  var received = Vector.empty[Forwarding]
  def dumpReceived: List[Forwarding] = received.toList
}

object Stalling {
  var yielded = Vector.empty[Stalling]
  def dumpYielded: List[Stalling] = yielded.toList
}
