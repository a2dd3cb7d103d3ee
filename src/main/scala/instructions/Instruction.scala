/*
 * Decodes one instruction word: parse names it from the low six bits when the top six are zero, or
 * from the top six otherwise. The case class then cuts its register, shift, immediate and jump
 * fields from the word on demand.
 */
package instructions

// One decoded word and its fields.
case class Instruction(name: String, word: Int) {
  def rs: Int = word >>> 21 & 31
  def rt: Int = word >>> 16 & 31
  def rd: Int = word >>> 11 & 31
  def shamt: Int = word >>> 6 & 31
  /**
   * Sign-extends the low 16 bits, so 0xffff yields -1.
   */
  def imm: Int = word.toShort
  def index: Int = word & 0x3ffffff
}

object Instruction {
  private val functs = Map(0x20 -> "add", 0x21 -> "addu", 0x22 -> "sub", 0x23 -> "subu", 0 -> "sll", 8 -> "jr")
  private val opcodes = Map(8 -> "addi", 9 -> "addiu", 0xd -> "ori", 0xf -> "lui", 0x23 -> "lw", 0x2b -> "sw",
    4 -> "beq", 5 -> "bne", 2 -> "j", 3 -> "jal")

  // None accepts every instruction here, Some(names) only those.
  def parse(only: Option[Set[String]]): Int => Instruction = { word =>
    // A known name outside only fails like an unknown word.
    val op = word >>> 26
    (if (op == 0) functs.get(word & 63) else opcodes.get(op))
      .filter(name => only.forall(_.contains(name)))
      .map(Instruction(_, word))
      .getOrElse(throw new IllegalArgumentException(f"Unknown instruction 0x$word%08x."))
  }
}
