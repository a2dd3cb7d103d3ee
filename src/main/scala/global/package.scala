package object global {
  // Set by --ov for add, sub and addi.
  var overflowDetection = false
  val hazardFile = "hazard.json"
}
