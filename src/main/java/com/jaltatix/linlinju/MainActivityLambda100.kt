package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.runLambda100.
class MainActivityLambda100(val firstShort: Short, val firstLong: Long,
                            val secondLong: Long, val firstByte: Byte,
                            val firstText: String, val secondText: String,
                            val thirdText: String, val secondShort: Short,
                            val fourthText: String, val secondByte: Byte,
                            val fifthText: String, val sixthText: String,
                            val activity: MainActivity, val thirdShort: Short) : Runnable {
    override fun run() {
        // Arguments go in constructor order. Many share a type, so swapping two Strings or Longs
        // still compiles but hands runLambda100 the wrong values.
        MainActivity.runLambda100(firstShort, firstLong, secondLong, firstByte, firstText, secondText, thirdText, secondShort, fourthText, secondByte, fifthText, sixthText, activity, thirdShort)
    }
}
