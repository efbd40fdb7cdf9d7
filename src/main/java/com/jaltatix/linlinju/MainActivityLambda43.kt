package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.runLambda43.
class MainActivityLambda43(val firstLong: Long, val firstInt: Int,
                           val secondLong: Long, val thirdLong: Long, val firstByte: Byte,
                           val firstText: String, val secondText: String,
                           val thirdText: String, val fourthText: String,
                           val secondByte: Byte, val fifthText: String,
                           val sixthText: String, val activity: MainActivity) : Runnable {
    override fun run() {
        // Values are vals, so every run passes the same captured set; activity stays reachable as
        // long as this Runnable is held.
        MainActivity.runLambda43(firstLong, firstInt, secondLong, thirdLong, firstByte, firstText, secondText, thirdText, fourthText, secondByte, fifthText, sixthText, activity)
    }
}
