/*
 * Runs Launcher through main on hex files from the test resources and keeps only the digit runs it
 * prints. The tests check those numbers with and without --ov, the hazard file written under --hz,
 * and the rejection of an unknown opcode.
 */
import instructions.Instruction
import org.junit.Assert.assertEquals
import org.junit.Test

import java.io.ByteArrayOutputStream
import scala.io.Source

class LauncherTest {
  // Runs Launcher on a code file as the command line does; returns the numbers it prints.
  def launch(file: String, options: String*): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(Launcher.main(s"src/test/resources/$file.hex" +: options.toArray))
    "\\d+".r.findAllIn(out.toString).mkString(" ")
  }

  @Test def cycleReport(): Unit = assertEquals("18 22 17 20", launch("program"))

  @Test def overflowDetection(): Unit = {
    assertEquals("11 14 10 13", launch("overflow"))
    assertEquals("9 12 8 11", launch("overflow", "--ov"))
  }

  @Test def hazardDump(): Unit = {
    launch("program", "--hz")
    val json = Source.fromFile(global.hazardFile).mkString
    // The file's indentation is checked here, since the comparison below strips all whitespace.
    assert(json.contains("\n            \"cycles\": 1,\n"))
    // After stripping, only keys, order and values count.
    assertEquals("""{"forwarding":[{"pc":"0x00003008","register":2,"stage":"E","from":"W","source":"0x00003004"},""" +
      """{"pc":"0x0000300c","register":3,"stage":"M","from":"W","source":"0x00003008"},""" +
      """{"pc":"0x00003010","register":3,"stage":"D","from":"M","source":"0x00003008"},""" +
      """{"pc":"0x0000302c","register":31,"stage":"D","from":"M","source":"0x00003018"}],""" +
      """"stalling":[{"pc":"0x00003008","register":2,"cycles":1,"source":"0x00003004"}]}""", json.replaceAll("\\s", ""))
  }

  /**
   * Top six bits 0x3f match no opcode, so parse throws.
   */
  @Test(expected = classOf[IllegalArgumentException]) def refusedWord(): Unit = Instruction.parse(None)(0xfc000000)
}
