package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.runLambda53.
class MainActivityLambda53(val firstLong: Long, val firstInt: Int,
                           val secondLong: Long, val thirdLong: Long, val fourthLong: Long,
                           val firstText: String, val secondText: String,
                           val thirdText: String, val firstShort: Short, val fourthText: String,
                           val secondInt: Int, val firstByte: Byte,
                           val fifthText: String, val sixthText: String,
                           val activity: MainActivity) : Runnable {
    override fun run() {
        // Two Ints are forwarded: firstInt second and secondInt after fourthText. Swapping them,
        // or any same-typed pair, compiles but gives runLambda53 wrong values.
        MainActivity.runLambda53(firstLong, firstInt, secondLong, thirdLong, fourthLong, firstText, secondText, thirdText, firstShort, fourthText, secondInt, firstByte, fifthText, sixthText, activity)
    }
}
