package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.runLambda99.
class MainActivityLambda99(val firstShort: Short, val firstLong: Long,
                           val secondLong: Long, val firstByte: Byte,
                           val firstText: String, val secondText: String,
                           val thirdText: String, val secondShort: Short,
                           val fourthText: String, val secondByte: Byte,
                           val fifthText: String, val sixthText: String,
                           val activity: MainActivity, val thirdShort: Short) : Runnable {
    override fun run() {
        // Shares its constructor with MainActivityLambda100; only the target differs. thirdShort
        // goes last, after activity, matching the constructor rather than grouping with the other
        // Shorts.
        MainActivity.runLambda99(firstShort, firstLong, secondLong, firstByte, firstText, secondText, thirdText, secondShort, fourthText, secondByte, fifthText, sixthText, activity, thirdShort)
    }
}
