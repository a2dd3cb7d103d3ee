import global._
import instructions.Instruction
import pipeline.{Forwarding, Stalling}

// Five stages with forwarding, waiting only in D; the instruction after a branch or jump always runs.
class StandardProcessor(parser: Int => Instruction, imBase: Int, dmBase: Int, imSize: Int, dmSize: Int,
    code: Array[Int], display: String => Unit) {
  require(code.length * 4 <= imSize, "Code exceeds instruction memory.")

  // Stages (D=1, E=2, M=3) that need rs and rt, and the one the result is ready in; 0: none.
  private val stages = Map("add" -> (2, 2, 2), "addu" -> (2, 2, 2), "sub" -> (2, 2, 2), "subu" -> (2, 2, 2),
    "sll" -> (0, 2, 2), "jr" -> (1, 0, 0), "addi" -> (2, 0, 2), "addiu" -> (2, 0, 2), "ori" -> (2, 0, 2),
    "lui" -> (0, 0, 2), "lw" -> (2, 0, 3), "sw" -> (2, 3, 0), "beq" -> (1, 1, 0), "bne" -> (1, 1, 0),
    "j" -> (0, 0, 0), "jal" -> (0, 0, 1))

  // First D cycle of a reader needing a value in stage use from a writer in D in cycle d.
  protected def earliest(d: Int, ready: Int, use: Int): Int = d + ready - use + 1

  // Runs until the pc leaves the code; returns the cycle in which the last one is in W.
  def run(): Int = {
    Forwarding.received = Vector.empty
    Stalling.yielded = Vector.empty
    val (reg, mem) = (new Array[Int](32), new Array[Int](dmSize / 4))
    // Last writer of each register: D cycle, ready stage, pc.
    var writers = Map.empty[Int, (Int, Int, Int)]
    var (pc, next, d) = (imBase, imBase + 4, 1)
    while (pc >= imBase && pc < imBase + code.length * 4) {
      val i = parser(code((pc - imBase) / 4))
      val (s, t, addr) = (reg(i.rs), reg(i.rt), reg(i.rs) + i.imm)
      def set(r: Int, v: Int): Unit = if (r != 0) {
        reg(r) = v
        display(f"@$pc%08x: $$$r%2d <= $v%08x")
      }
      def trap(r: Int, v: Long): Unit = if (!overflowDetection || v == v.toInt) set(r, v.toInt)
      var after = next + 4
      i.name match {
        case "add"   => trap(i.rd, s.toLong + t)
        case "addu"  => set(i.rd, s + t)
        case "sub"   => trap(i.rd, s.toLong - t)
        case "subu"  => set(i.rd, s - t)
        case "sll"   => set(i.rd, t << i.shamt)
        case "jr"    => after = s
        case "addi"  => trap(i.rt, s.toLong + i.imm)
        case "addiu" => set(i.rt, addr)
        case "ori"   => set(i.rt, s | i.imm & 0xffff)
        case "lui"   => set(i.rt, i.imm << 16)
        case "lw"    => set(i.rt, mem((addr - dmBase) / 4))
        case "sw" =>
          mem((addr - dmBase) / 4) = t
          display(f"@$pc%08x: *$addr%08x <= $t%08x")
        case "beq" => if (s == t) after = next + (i.imm << 2)
        case "bne" => if (s != t) after = next + (i.imm << 2)
        case _ =>
          if (i.name == "jal") set(31, pc + 8)
          after = next & 0xf0000000 | i.index << 2
      }
      val (rsUse, rtUse, ready) = stages(i.name)
      // R-type instructions write rd.
      val dest = if (i.name == "jal") 31 else if (i.word >>> 26 == 0) i.rd else i.rt
      val found = for ((r, use) <- List(i.rs -> rsUse, i.rt -> rtUse) if use > 0; w <- writers.get(r))
        yield (r, use, w)
      var at = d + 1
      for ((r, use, (wd, wready, wpc)) <- found) {
        val need = earliest(wd, wready, use)
        if (need > at) {
          Stalling.yielded :+= Stalling(pc, r, need - at, wpc)
          at = need
        }
      }
      for ((r, use, (wd, _, wpc)) <- found if at + use - wd <= 4)
        Forwarding.received :+= Forwarding(pc, r, "FDEMW"(use), "FDEMW"(at + use - wd), wpc)
      if (ready > 0 && dest != 0) writers += dest -> (at, ready, pc)
      d = at
      pc = next
      next = after
    }
    d + 3
  }
}
