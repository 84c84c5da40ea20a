package com.example.toa

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Prayer times from the sun's position (declination, equation of time and hour angles).
 * A time the sun never reaches at that latitude on that day is 0.
 */
object PrayerTimeCalculator {

    data class Params(
        val fajrAngle: Double = 18.0,
        val ishaAngle: Double = 17.0,
        val ishaMinutesAfterMaghrib: Int? = null,
        val maghribAngle: Double = 0.833,
        val asrShadowFactor: Double = 1.0,
        val elevationMeters: Double = 0.0,
    )

    enum class Method(val label: String, val params: Params) {
        MWL("Muslim World League (18° / 17°)", Params(18.0, 17.0)),
        ISNA("ISNA, North America (15° / 15°)", Params(15.0, 15.0)),
        EGYPT("Egyptian Authority (19.5° / 17.5°)", Params(19.5, 17.5)),
        MAKKAH("Umm al-Qura, Makkah (18.5° / 90 min)", Params(18.5, 0.0, ishaMinutesAfterMaghrib = 90)),
        KARACHI("Univ. of Islamic Sciences, Karachi (18° / 18°)", Params(18.0, 18.0)),
        KEMENAG("Kemenag, Indonesia (20° / 18°)", Params(20.0, 18.0)),
        SINGAPORE("MUIS, Singapore (20° / 18°)", Params(20.0, 18.0)),
        TEHRAN("Univ. of Tehran (17.7° / 14°)", Params(17.7, 14.0, maghribAngle = 4.5));

        companion object {
            fun fromNameOrNull(name: String): Method? = values().firstOrNull { it.name.equals(name, true) }
        }
    }

    class Times(val fajr: Long, val sunrise: Long, val dhuhr: Long, val asr: Long, val maghrib: Long, val isha: Long) {
        /** The five prayers in day order (sunrise is not a prayer). */
        fun asPrayerList(): List<Pair<String, Long>> =
            listOf("Fajr" to fajr, "Dhuhr" to dhuhr, "Asr" to asr, "Maghrib" to maghrib, "Isha" to isha)
    }

    private fun rad(d: Double) = Math.toRadians(d)
    private fun deg(r: Double) = Math.toDegrees(r)
    private fun fix(a: Double, b: Double) = ((a % b) + b) % b

    /** Declination (°) and equation of time (hours) at Julian day [jd]. */
    private fun sun(jd: Double): Pair<Double, Double> {
        val d = jd - 2451545.0
        val g = fix(357.529 + 0.98560028 * d, 360.0)
        val q = fix(280.459 + 0.98564736 * d, 360.0)
        val l = fix(q + 1.915 * sin(rad(g)) + 0.020 * sin(rad(2 * g)), 360.0)
        val e = 23.439 - 0.00000036 * d
        val ra = fix(deg(atan2(cos(rad(e)) * sin(rad(l)), cos(rad(l)))) / 15.0, 24.0)
        val decl = deg(asin(sin(rad(e)) * sin(rad(l))))
        var eqt = q / 15.0 - ra
        if (eqt > 12) eqt -= 24.0 else if (eqt < -12) eqt += 24.0
        return decl to eqt
    }

    fun compute(lat: Double, lng: Double, date: Calendar, zone: TimeZone, params: Params): Times {
        val local = Calendar.getInstance(zone).apply { timeInMillis = date.timeInMillis }
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
        }
        val base = utc.timeInMillis
        val jd0 = base / 86_400_000.0 + 2440587.5
        val dip = 0.0347 * sqrt(params.elevationMeters.coerceAtLeast(0.0))

        // Solar noon and hour angles in UT hours of that date, refined once with the sun's
        // position at the first estimate.
        fun noon(t: Double) = 12.0 - lng / 15.0 - sun(jd0 + t / 24.0).second
        fun hourAngle(altitude: Double, t: Double): Double {
            val decl = sun(jd0 + t / 24.0).first
            val c = (sin(rad(altitude)) - sin(rad(lat)) * sin(rad(decl))) / (cos(rad(lat)) * cos(rad(decl)))
            return if (c < -1 || c > 1) Double.NaN else deg(acos(c)) / 15.0
        }
        fun asrAltitude(t: Double): Double {
            val decl = sun(jd0 + t / 24.0).first
            // With the sun below the horizon at noon (polar night) there is no Asr shadow.
            if (abs(lat - decl) >= 90.0) return Double.NaN
            return deg(atan(1.0 / (params.asrShadowFactor + tan(rad(abs(lat - decl))))))
        }
        fun event(before: Boolean, altitude: (Double) -> Double, guess: Double): Double {
            var t = guess - lng / 15.0
            repeat(2) {
                val h = hourAngle(altitude(t), t)
                if (h.isNaN()) return h
                t = noon(t) + if (before) -h else h
            }
            return t
        }

        val dhuhr = noon(noon(12.0 - lng / 15.0))
        val fajr = event(true, { -params.fajrAngle }, 5.0)
        val sunrise = event(true, { -(0.833 + dip) }, 6.0)
        val asr = event(false, ::asrAltitude, 15.0)
        val maghrib = event(false, { -(params.maghribAngle + dip) }, 18.0)
        val isha = params.ishaMinutesAfterMaghrib?.let { if (maghrib.isNaN()) maghrib else maghrib + it / 60.0 }
            ?: event(false, { -params.ishaAngle }, 19.5)

        fun ms(t: Double): Long = if (t.isNaN()) 0L else base + Math.round(t * 60.0) * 60_000L
        return Times(ms(fajr), ms(sunrise), ms(dhuhr), ms(asr), ms(maghrib), ms(isha))
    }
}
