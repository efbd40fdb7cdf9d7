package com.jaltatix.linlinju

// Runnable that hands its captured values on to MainActivity.runLambda47.
class MainActivityLambda47(val firstLong: Long, val firstInt: Int,
                           val secondLong: Long, val thirdLong: Long, val fourthLong: Long,
                           val firstByte: Byte, val firstText: String,
                           val secondText: String, val thirdText: String, val firstShort: Short,
                           val fourthText: String, val secondByte: Byte,
                           val fifthText: String, val sixthText: String,
                           val activity: MainActivity) : Runnable {
    override fun run() {
        // Constructor matches MainActivityLambda48 exactly; only the target differs, so choosing
        // the wrong class compiles but runs runLambda48 instead of runLambda47 with these values.
        MainActivity.runLambda47(firstLong, firstInt, secondLong, thirdLong, fourthLong, firstByte, firstText, secondText, thirdText, firstShort, fourthText, secondByte, fifthText, sixthText, activity)
    }
}
