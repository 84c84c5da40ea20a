/*
 * Checks PrayerTimeCalculator.compute against a published Makkah timetable and against
 * high-latitude days when some times cannot occur. Each day is built at local noon in the city's
 * own time zone. Expected clock times are turned into epoch milliseconds on that day and compared
 * with a tolerance.
 */
package com.example.toa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PrayerTimesTest {
    /**
     * clear() zeroes the seconds and milliseconds, and the month is lowered by one because
     * Calendar months start at 0. The result is local noon on that day in the given zone.
     */
    private fun day(zone: String, y: Int, m: Int, d: Int) = Calendar.getInstance(TimeZone.getTimeZone(zone)).apply { clear(); set(y, m - 1, d, 12, 0) }

    /**
     * Copies the day and sets its hour and minute: "05:13" gives 05 from take(2) and 13 from
     * takeLast(2).
     */
    private fun at(day: Calendar, hhmm: String) = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hhmm.take(2).toInt()); set(Calendar.MINUTE, hhmm.takeLast(2).toInt())
    }.timeInMillis

    // Umm al-Qura timetable, Makkah, 15 Mar 2024: 05:13, 12:29, 15:53, 18:30, 20:00 (within 2 min).
    private fun assertMakkah(params: PrayerTimeCalculator.Params) {
        val d = day("Asia/Riyadh", 2024, 3, 15)
        val t = PrayerTimeCalculator.compute(21.4225, 39.8262, d, TimeZone.getTimeZone("Asia/Riyadh"), params)
        val want = listOf("05:13", "12:29", "15:53", "18:30", "20:00")
        // Each computed time must be within 120,000 ms (2 minutes) of the timetable.
        t.asPrayerList().zip(want).forEach { (p, w) -> assertEquals(p.first, at(d, w).toDouble(), p.second.toDouble(), 120_000.0) }
        assertEquals(listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"), t.asPrayerList().map { it.first })
    }

    @Test fun makkahMatchesUmmAlQura() = assertMakkah(PrayerTimeCalculator.Method.MAKKAH.params)

    @Test fun unknownMethodTakesTheRoomsOwnAngles() {
        assertNull(PrayerTimeCalculator.Method.fromNameOrNull("UmmAlQura"))
        // An unknown method name gives null, so the room's own angles apply. An Isha 90 minutes
        // after Maghrib turns 18:30 into the expected 20:00.
        assertMakkah(PrayerRoom(prayerCalcMethod = "UmmAlQura", fajrAngle = 18.5, ishaMinutesAfterMaghrib = 90).prayerParams())
    }

    @Test fun highLatitudesGiveZeroForTimesTheSunNeverReaches() {
        val london = PrayerTimeCalculator.compute(51.5074, -0.1278, day("Europe/London", 2024, 6, 21),
            TimeZone.getTimeZone("Europe/London"), PrayerTimeCalculator.Method.MWL.params)
        // At London on the June solstice the sun never sinks far enough for Fajr or Isha, so those
        // are 0. Maghrib still exists.
        assertEquals(0L, london.fajr); assertEquals(0L, london.isha); assertNotEquals(0L, london.maghrib)
        val tromso = PrayerTimeCalculator.compute(69.65, 18.96, day("Europe/Oslo", 2024, 12, 21),
            TimeZone.getTimeZone("Europe/Oslo"), PrayerTimeCalculator.Method.MWL.params)
        // At Tromsø in midwinter the sun does not rise, so Asr and Maghrib are 0, yet Dhuhr at
        // solar noon is still computed.
        assertEquals(0L, tromso.asr); assertEquals(0L, tromso.maghrib); assertNotEquals(0L, tromso.dhuhr)
    }
}
