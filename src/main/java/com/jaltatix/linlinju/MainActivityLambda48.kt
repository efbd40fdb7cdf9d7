package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.runLambda48.
class MainActivityLambda48(val firstLong: Long, val firstInt: Int,
                           val secondLong: Long, val thirdLong: Long, val fourthLong: Long,
                           val firstByte: Byte, val firstText: String,
                           val secondText: String, val thirdText: String, val firstShort: Short,
                           val fourthText: String, val secondByte: Byte,
                           val fifthText: String, val sixthText: String,
                           val activity: MainActivity) : Runnable {
    override fun run() {
        // Same parameters as MainActivityLambda47; this class alone decides that runLambda48 is
        // called. Argument order must track runLambda48's signature, as same-typed swaps still
        // compile.
        MainActivity.runLambda48(firstLong, firstInt, secondLong, thirdLong, fourthLong, firstByte, firstText, secondText, thirdText, firstShort, fourthText, secondByte, fifthText, sixthText, activity)
    }
}
