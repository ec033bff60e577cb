/*
 * Reads the JSON form of a snapshot's unified timeline to answer UI questions about one shift:
 * whether any of its boundaries is provisional, and which time conflict to explain.
 * unifiedTimeIssue first checks the shift's own boundary candidates for conflicts. Failing that,
 * it checks for another shift whose candidate conflicts name this shift. It builds Russian
 * explanation and instruction text, with clock times formatted in the shift's configured zone. A
 * null snapshot or an unmatched record gives false or null.
 */
package ru.dalvitra.driverassistant.product

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The record is matched with singleOrNull, so an id that appears twice or not at all yields false.
 */
internal fun unifiedTimeProvisional(state: ProductSnapshot?, id: String): Boolean =
    state?.unified?.toJson()
        ?.rows("shifts")
        ?.singleOrNull { record -> record.id("id") == id }
        ?.rows("boundaries")
        ?.any { boundary -> boundary.flag("provisional") }
        ?: false

internal fun unifiedTimeIssue(state: ProductSnapshot?, shift: Shift): UnifiedTimeIssue? {
    val root = state?.unified?.toJson() ?: return null
    val shifts = root.rows("shifts")
    val record = shifts.singleOrNull { it.id("id") == shift.id } ?: return null
    // Only the first boundary whose candidate has a non-empty conflicts list is reported; the
    // isNull check keeps getJSONObject off a null candidate.
    val conflicted = record.rows("boundaries").firstOrNull { boundary ->
        !boundary.isNull("candidate") &&
            boundary.getJSONObject("candidate").rows("conflicts").isNotEmpty()
    }
    if (conflicted != null) {
        val candidate = conflicted.getJSONObject("candidate")
        val boundary = candidate.optionalNumber("at")?.let { timeText(shift, it) } ?: "—"
        // A pauseId with no matching pause row, or with two, leaves pause null, so the end-time
        // wording is used instead.
        val pause = conflicted.optionalId("pauseId")?.let { pauseId ->
            record.rows("pauses").singleOrNull { it.id("id") == pauseId }
        }
        val nextShiftId = candidate.rows("conflicts")
            .firstOrNull { it.string("kind") == "shift_overlap" }?.id("shiftId")
        val nextShift = state.shifts.singleOrNull { it.id == nextShiftId }
        val metadata = if (pause != null) {
            val start = timeText(shift, pause.number("start"))
            val end = pause.optionalNumber("end")?.let { timeText(shift, it) } ?: "сейчас"
            "Пауза сохранена: $start–$end. Начало по парку — $boundary."
        } else {
            val original = shift.endedAt?.let { timeText(shift, it) } ?: "—"
            val next = nextShift?.let { " Следующая смена — с ${timeText(shift, it.startedAt)}." }.orEmpty()
            "Сохранено окончание $original. По парку — $boundary.$next"
        }
        // A found pause takes priority over a next shift in choosing the instruction.
        val action = when {
            pause != null -> "В «Исправить данные» проверьте окончание паузы."
            nextShift != null -> "Проверьте начало следующей смены в «Исправить данные»."
            else -> "В «Исправить данные» проверьте время смены."
        }
        // The target is the following shift when one was found, matching the instruction to check
        // its start.
        return UnifiedTimeIssue(metadata, action, nextShift?.id ?: shift.id)
    }

    // The shift may itself be the one another shift's boundary conflicts with.
    val previous = shifts.firstOrNull { candidate ->
        candidate.rows("boundaries").any { boundary ->
            !boundary.isNull("candidate") &&
                boundary.getJSONObject("candidate").rows("conflicts").any { it.id("shiftId") == shift.id }
        }
    } ?: return null
    // This finds the same boundary the any check above matched in previous, so first cannot run
    // out of elements.
    val candidate = previous.rows("boundaries")
        .first { boundary ->
            !boundary.isNull("candidate") &&
                boundary.getJSONObject("candidate").rows("conflicts").any { it.id("shiftId") == shift.id }
        }
        .getJSONObject("candidate")
    val ownStart = timeText(shift, shift.startedAt)
    // The other shift's candidate time is shown in this shift's zone.
    val previousEnd = candidate.optionalNumber("at")?.let { timeText(shift, it) } ?: "—"
    return UnifiedTimeIssue(
        explanation = "Начало смены — $ownStart. Окончание предыдущей по парку — $previousEnd.",
        instruction = "В «Исправить данные» проверьте начало этой смены.",
        target = shift.id
    )
}

/**
 * For example, value 0 with zone "Europe/Moscow" gives "03:00".
 */
private fun timeText(shift: Shift, value: Long): String =
    timeLabel(value, shift.config.zone)

/** Time of day, "HH:mm", in the given zone. */
internal fun timeLabel(at: Long, zone: String): String =
    Instant.ofEpochMilli(at).atZone(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("HH:mm"))
