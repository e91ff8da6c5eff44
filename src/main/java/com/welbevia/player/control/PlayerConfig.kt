package com.welbevia.player.control

import com.welbevia.player.display.AreaConfig
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Параметры поведения плеера из JSON-конфига.
 * Парсинг терпимый: всё, чего нет в JSON или что не разбирается, получает дефолт.
 */
data class PlayerConfig(
    val volume: Int = 100,                 // 0..100, уровень звука
    val mute: Boolean = false,             // выключить звук полностью
    val muteFrom: Int? = null,             // тихий интервал: с какой минуты дня ...
    val muteTo: Int? = null,               // ... (мин от полуночи)
    val blackOutside: Boolean = false,     // гасить экран вне расписания зала
    val hours: List<List<IntArray>>? = null, // расписание зала: 7 дней, каждый —
                                           // список диапазонов [начало, конец) в минутах от полуночи.
                                           // Конец может быть > 1440 (доходит до след. дня).
                                           // null — расписания нет.
    val nightReboot: Boolean = false,      // ночная перезагрузка по флагу
    val nightRebootAt: Int = 270,          // во сколько ночью — мин от полуночи (04:30)
    val pollSec: Int = 20,                  // период опроса, сек (10..300)
    val stateMin: Int = 15,                 // период отчёта состояния, мин (5..180)
    val updateNight: IntArray = intArrayOf(3, 5), // ночное окно обновлений
    val updateDay: IntArray = intArrayOf(10, 20), // дневное окно обновлений
    val snapshotKb: Int = 200,              // потолок размера скриншота, кб (50..500)
    val updateAt: Int = 610,                // время обновления, мин от полуночи (10:10)
    val updateMorningMin: Int = 10,         // утренний интервал обновления, мин (1..120)
    val afterBootMin: Int = 10,             // задержка после загрузки, мин (0..120)
    val area: AreaConfig? = null           // настройки области из JSON
) {
    companion object {
        /**
         * A value that is present but not an integer, such as a non-numeric string, falls back to
         * def instead of failing the whole parse.
         */
        private fun getInt(o: JsonObject, k: String, def: Int): Int = try {
            if (o.has(k) && o.get(k).isJsonPrimitive) o.get(k).asInt else def
        } catch (_: Exception) { def }

        private fun bool(o: JsonObject, k: String, def: Boolean): Boolean = try {
            // Gson reads a non-boolean primitive through its text, so only "true" gives true.
            // Values like "1" or "yes" give false, not def.
            if (o.has(k) && o.get(k).isJsonPrimitive) o.get(k).asBoolean else def
        } catch (_: Exception) { def }

        private fun getString(o: JsonObject, k: String): String? = try {
            if (o.has(k) && o.get(k).isJsonPrimitive) o.get(k).asString else null
        } catch (_: Exception) { null }

        /** "HH:MM" → минут от полуночи, или null при неверном формате. */
        fun hm(s: String?): Int? {
            // The string needs exactly one colon, so "10:00:00" and "1000" give null. For example,
            // "04:30" gives 4*60+30 = 270.
            val p = s?.split(":") ?: return null
            if (p.size != 2) return null
            val h = p[0].trim().toIntOrNull() ?: return null
            val m = p[1].trim().toIntOrNull() ?: return null
            if (h !in 0..23 || m !in 0..59) return null
            return h * 60 + m
        }

        /**
         * A missing key yields null and a non-array value throws, and both end in def. The two
         * numbers are neither ordered nor range-checked.
         */
        private fun pair(o: JsonObject, k: String, def: IntArray): IntArray = try {
            val a = o.getAsJsonArray(k)
            if (a != null && a.size() == 2) intArrayOf(a[0].asInt, a[1].asInt) else def
        } catch (_: Exception) { def }

        /** Расписание: 7 дней, каждый день — массив [начало,конец] диапазонов в минутах; иначе null. */
        private fun parseWeek(e: JsonElement?): List<List<IntArray>>? {
            if (e == null || !e.isJsonArray) return null
            return try {
                val week = e.asJsonArray
                val days = ArrayList<List<IntArray>>(week.size())
                // One malformed day or range drops the whole week to null, and a null week means
                // always open. Extra elements in a range are ignored, while fewer than two throw.
                for (dayEl in week) {
                    val ranges = dayEl.asJsonArray
                    val day = ArrayList<IntArray>(ranges.size())
                    for (r in ranges) {
                        val pr = r.asJsonArray
                        day.add(intArrayOf(pr[0].asInt, pr[1].asInt))
                    }
                    days.add(day)
                }
                if (days.size == 7) days else null
            } catch (_: Exception) { null }
        }

        fun parse(o: JsonObject): PlayerConfig {
            // A broken area only loses the area; the rest of the config is still parsed.
            val area = try {
                if (o.has("area") && o.get("area").isJsonObject) AreaConfig.parse(o.getAsJsonObject("area")) else null
            } catch (_: Exception) { null }
            return PlayerConfig(
                volume = getInt(o, "volume", 100).coerceIn(0, 100),
                mute = bool(o, "mute", false),
                muteFrom = hm(getString(o, "mute_from")),
                muteTo = hm(getString(o, "mute_to")),
                blackOutside = bool(o, "black_outside", false),
                hours = parseWeek(o.get("hours")),
                nightReboot = bool(o, "night_reboot", false),
                nightRebootAt = hm(getString(o, "night_reboot_at")) ?: 270,
                pollSec = getInt(o, "poll_sec", 20).coerceIn(10, 300),
                stateMin = getInt(o, "state_min", 15).coerceIn(5, 180),
                updateNight = pair(o, "update_night", intArrayOf(3, 5)),
                updateDay = pair(o, "update_day", intArrayOf(10, 20)),
                snapshotKb = getInt(o, "snapshot_kb", 200).coerceIn(50, 500),
                updateAt = hm(getString(o, "update_at")) ?: 610,
                updateMorningMin = getInt(o, "update_morning_min", 10).coerceIn(1, 120),
                afterBootMin = getInt(o, "after_boot_min", 10).coerceIn(0, 120),
                area = area
            )
        }

        /** Внутри ли минута day-диапазона [from,to), с учётом перехода через полночь. */
        fun inRange(minute: Int, from: Int, to: Int): Boolean =
            if (from <= to) minute in from until to else (minute >= from || minute < to)
    }

    /** Звук выключен в эту минуту: mute или тихий интервал. */
    fun mutedAt(minute: Int): Boolean {
        // mute overrides the quiet interval. Both bounds are required, and equal bounds make an
        // empty range, so it is never quiet. For example, 1320..420 is quiet from 22:00 to 06:59.
        if (mute) return true
        val f = muteFrom ?: return false
        val t = muteTo ?: return false
        return inRange(minute, f, t)
    }

    /**
     * Открыт ли зал в момент (индекс дня недели 0..6, минута дня).
     * Диапазон в расписании — полуоткрытый [от, до). Минуты до 03:00 — всё ещё это
     * «вчера» (расписание 10:00–03:00 покрывается диапазоном [600, 1620)). Часть диапазона,
     * куда конец заехал за полночь, продолжается в начале текущих суток.
     * null-расписание или не 7 дней — считаем открытым.
     */
    fun openAt(weekday: Int, minute: Int): Boolean {
        val h = hours ?: return true
        if (h.size != 7) return true
        // weekday must be 0..6, or indexing throws. Ranges that are not exactly two numbers are
        // skipped.
        if (h[weekday].any { it.size == 2 && minute >= it[0] && minute < it[1] }) return true
        // This is the previous day with wrap-around, so 0 gives 6.
        val yesterday = (weekday + 6) % 7
        // Only yesterday's tail past midnight counts here. For example, [600, 1620) covers today's
        // minutes 0..179.
        return h[yesterday].any { it.size == 2 && it[1] > 1440 && minute < it[1] - 1440 }
    }

    /** Чёрный экран в этот момент: функция включена и зал сейчас не открыт. */
    fun blackAt(weekday: Int, minute: Int): Boolean =
        blackOutside && hours != null && !openAt(weekday, minute)
}
