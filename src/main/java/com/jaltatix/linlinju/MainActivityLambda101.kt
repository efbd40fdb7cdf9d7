package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.runLambda101.
class MainActivityLambda101(val firstShort: Short, val firstLong: Long,
                            val secondLong: Long, val thirdLong: Long,
                            val firstText: String, val secondText: String,
                            val thirdText: String, val secondShort: Short,
                            val fourthText: String, val firstInt: Int,
                            val firstByte: Byte, val fifthText: String,
                            val sixthText: String, val activity: MainActivity,
                            val thirdShort: Short) : Runnable {
    override fun run() {
        // Order follows the constructor: firstInt and firstByte come between fourthText and
        // fifthText. Reordering same-typed values still compiles but passes runLambda101 the wrong
        // data.
        MainActivity.runLambda101(firstShort, firstLong, secondLong, thirdLong, firstText, secondText, thirdText, secondShort, fourthText, firstInt, firstByte, fifthText, sixthText, activity, thirdShort)
    }
}
