/*
 * Parses the command-line options, loads a hex program and runs it first on a StandardProcessor
 * and then on a SlowProcessor. It prints both cycle counts and an accepted cycle range derived
 * from them. The global overflowDetection flag is set before either run. The forwarding and
 * stalling records are snapshotted between the two runs, and with --hz they are written as JSON to
 * global.hazardFile.
 */
import global._
import instructions.Instruction
import pipeline.{Forwarding, Stalling}

import java.io.{File, PrintWriter}
import scala.io.Source

object Launcher extends App {
  case class Config(
      codeFile: String = "",
      instrMemBase: Int = 0x3000,
      instrMemSize: Int = 0x4000,
      dataMemBase: Int = 0,
      dataMemSize: Int = 0x3000,
      hazard: Boolean = false,
      overflow: Boolean = false
  )

  /**
   * Forces the iterator returned by func into a List before the finally block closes the source,
   * because a lazy iterator could not be read after close.
   */
  def input(f: String)(func: Source => Iterator[String]): List[String] = {
    val source = Source.fromFile(f)
    try {
      func(source).toList
    } finally {
      source.close
    }
  }

  def output(f: File)(func: PrintWriter => Unit): Unit = {
    val p = new PrintWriter(f)
    try {
      func(p)
    } finally {
      p.close()
    }
  }

  def runProg(config: Config): Unit = {
    overflowDetection = config.overflow
    // Each line is parsed as unsigned hex, so words up to FFFFFFFF fit in an Int (wrapping to
    // negative values), while a non-hex line throws NumberFormatException.
    val code = input(config.codeFile) {
      _.getLines()
    }.map(Integer.parseUnsignedInt(_, 16)).toArray
    val parser = Instruction.parse(None)
    val stdCycle = {
      val stdProcessor = new StandardProcessor(
        parser,
        config.instrMemBase,
        config.dataMemBase,
        config.instrMemSize,
        config.dataMemSize,
        code,
        _ => ()
      )
      stdProcessor.run()
    }
    // Taken after the standard run finishes and before the slow processor is built, so these
    // records come from the standard run.
    val (receivedForwarding, yieldedStalling) = (Forwarding.dumpReceived, Stalling.dumpYielded)
    val slwCycle = {
      val slwProcessor = new SlowProcessor(
        parser,
        config.instrMemBase,
        config.dataMemBase,
        config.instrMemSize,
        config.dataMemSize,
        code
      )
      slwProcessor.run()
    }
    // The range runs from 20% of the gap below the standard count to 70% of the gap above it. For
    // example, std 100 and slow 200 give [80, 170], and toInt truncates any fraction.
    val (min, max) = ((stdCycle - 0.2 * (slwCycle - stdCycle)).toInt, (stdCycle + 0.7 * (slwCycle - stdCycle)).toInt)
    println(f"""standard pipeline-cycle: $stdCycle
         |    slow pipeline-cycle: $slwCycle
         |   accepted cycle range: [$min, $max]""".stripMargin)
    if (config.hazard) {
      // Indents every line of each entry by eight spaces and joins entries with ",\n". An empty
      // input yields "", which leaves the JSON array empty.
      def jsonBuild(x: Seq[String]): String = {
        val list = for (entry <- x) yield entry.split('\n').map("        " + _).mkString("\n")
        list match {
          case Nil => ""
          case xs  => xs.reduce(_ + ",\n" + _)
        }
      }
      val (forwardingOut, stallingOut) = (jsonBuild(receivedForwarding.map(_.toString)), jsonBuild(yieldedStalling.map(_.toString)))
      output(new File(global.hazardFile))(
        _.println(s"""{
            |    "forwarding": [
            |$forwardingOut
            |    ],
            |    "stalling": [
            |$stallingOut
            |    ]
            |}""".stripMargin)
      )
    }
  }

  val argsParser = new scopt.OptionParser[Config]("<Hazard-Calculator>") {
    arg[String]("file")
      .text("hex code file.")
      .action((x, c) => c.copy(codeFile = x))
      .validate { s =>
        if (new File(s).exists) success
        else failure(s"""File "$s" not exists.""")
      }
    // Base addresses must be non-negative and word-aligned, so a value like 0x3002 is rejected.
    opt[Int]("im-base")
      .text("base address of instruction memory.\ndefault-value: 0x3000")
      .action((x, c) => c.copy(instrMemBase = x))
      .validate(s => if (s < 0 || s % 4 != 0) failure("Illegal address.") else success)
    opt[Int]("dm-base")
      .text("base address of data memory.\ndefault-value: 0x0000")
      .action((x, c) => c.copy(dataMemBase = x))
      .validate(s => if (s < 0 || s % 4 != 0) failure("Illegal address.") else success)
    // Sizes must be positive multiples of 4, so zero is rejected.
    opt[Int]("im-size")
      .text(
        "size of instruction memory.\ndefault-value: 4096 Word * 4 Byte/Word"
      )
      .action((x, c) => c.copy(instrMemSize = x))
      .validate(s => if (s <= 0 || s % 4 != 0) failure("Illegal size.") else success)
    opt[Int]("dm-size")
      .text(
        "size of data memory.\ndefault-value: 3072 Word * 4 Byte/Word"
      )
      .action((x, c) => c.copy(dataMemSize = x))
      .validate(s => if (s <= 0 || s % 4 != 0) failure("Illegal size.") else success)
    opt[Unit]("hz")
      .text("dump hazard information.")
      .action((_, c) => c.copy(hazard = true))
    opt[Unit]("ov")
      .text("enable overflow detection.")
      .action((_, c) => c.copy(overflow = true))
    help("help").text("print this usage text.")
  }

  // A failed parse returns None, and the program exits with status 1.
  argsParser.parse(args, Config()) match {
    case Some(config) => runProg(config)
    case None         => sys.exit(1)
  }
}
