package ru.dalvitra.driverassistant.product

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

object RecurringCosts {

  /** Самый ранний день, с которого может начаться новое правило категории:
   * не раньше [today], строго после последнего списания по любому закрытому
   * правилу и после [today], если какое-то активное правило уже началось. */
  fun earliestNext(category: ExpenseCategory, today: LocalDate): LocalDate {
    val rules = category.rules
    val lastCharge = rules.mapNotNull { it.last?.let(LocalDate::parse) }.maxOrNull()
    val afterCharges = lastCharge?.plusDays(1L) ?: today
    val active = rules.any { it.last == null && LocalDate.parse(it.first) <= today }
    // A started open rule is closed with today inclusive, so a new rule must start tomorrow or
    // both would charge today.
    val afterActive = if (active) today.plusDays(1L) else today
    return maxOf(today, afterCharges, afterActive)
  }

  /** Ближайшая дата списания по правилу, не раньше [from]. */
  fun firstOnOrAfter(rule: RecurringRule, from: LocalDate): LocalDate {
    val first = LocalDate.parse(rule.first)
    val start = maxOf(first, from)
    val diff = ChronoUnit.DAYS.between(first, start)
    // Ceiling division rounds up to the next charge day. For example, first 1 Jan, every 7, from
    // 10 Jan gives diff 9 and k = (9 + 6) / 7 = 2, so the result is 15 Jan.
    val k = (diff + rule.every - 1L) / rule.every
    return first.plusDays(k * rule.every)
  }

  /** Фактические списания категорий в полуинтервале дат [from; until),
   * не позже [today] и не позже последнего дня правила. */
  fun charges(
    categories: List<ExpenseCategory>,
    from: LocalDate,
    until: LocalDate,
    today: LocalDate,
  ): List<CalendarCharge> =
    categories
      .flatMap { category ->
        category.rules.flatMap { rule ->
          val active = rule.last?.let(LocalDate::parse) ?: today
          // until is exclusive, hence minus one day. An open rule is capped at today.
          val hi = minOf(until.minusDays(1L), today, active)
          generateSequence(firstOnOrAfter(rule, from)) { it.plusDays(rule.every.toLong()) }
            .takeWhile { it <= hi }
            .map { CalendarCharge(category.id, rule.name, it, rule.amount) }
            .toList()
        }
      }
      .sortedWith(compareBy({ it.day }, { it.categoryId }))

  /**
   * Замена активного правила категории на [rule] (или его удаление при null):
   *  - если активное правило уже совпадает с [rule], категория не меняется
   *  - каждое активное правило, начавшееся не позже [today], закрывается
   *    днём [today] включительно; ещё не начавшееся — удаляется
   *  - дата начала нового правила не может быть раньше [earliestNext]
   */
  fun configure(
    category: ExpenseCategory,
    rule: RecurringRule?,
    today: LocalDate,
  ): ExpenseCategory {
    val current = category.rules.lastOrNull { it.last == null }
    // This check runs before the earliestNext check, so resubmitting the current rule never
    // throws. Equality compares all data-class fields.
    if (current == rule) return category
    if (rule != null && LocalDate.parse(rule.first) < earliestNext(category, today)) {
      throw IllegalArgumentException(
        "Новое правило начнётся не раньше следующего дня. Сегодняшний расход сохранён",
      )
    }
    val closed = category.rules.mapNotNull { old ->
      if (old.last != null) {
        old
      } else if (LocalDate.parse(old.first) <= today) {
        // правило уже действовало: закрываем его сегодняшним днём
        old.copy(last = today.toString())
      } else {
        // правило ещё не начиналось — просто убираем его
        null
      }
    }
    // The new rule goes last because configure picks the active rule with lastOrNull.
    return category.copy(rules = closed + listOfNotNull(rule))
  }

  /** Фактические списания, время которых попадает в отрезок
   * `[from; now]` в epoch-мс с учётом часового пояса [zoneName]. */
  fun timedCharges(
    categories: List<ExpenseCategory>,
    from: Long,
    now: Long,
    zoneName: String,
  ): List<CalendarCharge> {
    // A reversed interval gives no charges.
    if (now < from) return emptyList()
    val zone = ZoneId.of(zoneName)
    val fromDay = Instant.ofEpochMilli(from).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    return categories
      .flatMap { category ->
        category.rules.flatMap { rule ->
          val active = rule.last?.let(LocalDate::parse) ?: today
          val hi = minOf(today, active)
          generateSequence(firstOnOrAfter(rule, fromDay)) { it.plusDays(rule.every.toLong()) }
            .takeWhile { it <= hi }
            // День учитывается, только если момент списания с учётом
            // минуты правила попадает в [from; now].
            .filter { day ->
              val hh = rule.minute / 60
              val mm = rule.minute % 60
              // java.time moves a local time inside a daylight-saving gap forward, so the charge
              // instant can differ from the rule's minute.
              val ts = day.atTime(hh, mm).atZone(zone).toInstant().toEpochMilli()
              ts in from..now
            }
            .map { CalendarCharge(category.id, rule.name, it, rule.amount) }
            .toList()
        }
      }
      .sortedWith(compareBy({ it.day }, { it.categoryId }))
  }

  fun encode(rules: List<RecurringRule>): String =
    JSONArray(
        rules.map { r ->
          JSONObject()
            .put("name", r.name)
            .put("amount", r.amount)
            .put("every", r.every)
            .put("first", r.first)
            .put("last", r.last ?: JSONObject.NULL)
            .apply { if (r.minute != 0) put("minute", r.minute) }
        },
      )
      .toString()

  fun decode(text: String): List<RecurringRule> {
    val array = JSONArray(text)
    return List(array.length()) { index ->
      val item = array.getJSONObject(index)
      RecurringRule(
        name = item.getString("name"),
        amount = item.getLong("amount"),
        every = item.getInt("every"),
        first = item.getString("first"),
        last = if (item.isNull("last")) null else item.getString("last"),
        minute = item.optInt("minute", 0),
      )
    }
  }
}
