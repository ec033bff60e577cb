package ru.dalvitra.driverassistant.auth

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/** Мобильный номер допускается только как 7XXXXXXXXXX; ведущие "+" и "8" приводятся к этому виду. */
fun normalizePhone(value: String): String? {
  // Only one leading "+" is stripped, so "+79161234567" becomes "79161234567".
  val phone = value.removePrefix("+")
  // "89161234567" becomes "79161234567"; anything not then matching 7 plus ten digits gives null.
  val normalized = if (phone.startsWith("8")) "7" + phone.drop(1) else phone
  return normalized.takeIf { Regex("7[0-9]{10}").matches(it) }
}

/**
 * A null or empty owner matches any phone; two unparsable numbers both give null and compare
 * equal.
 */
fun sameOwner(owner: String?, phone: String): Boolean =
  owner.isNullOrEmpty() || normalizePhone(owner) == normalizePhone(phone)

fun authMessage(code: String): String = when (code) {
  "network_verify" ->
    "Не удалось проверить код. Проверь интернет и попробуй ещё раз."
  "owner" ->
    "На этом устройстве сохранена история другого номера. Войди с прежним номером."
  "invalid_code" ->
    "Неверный код. Проверь SMS и попробуй ещё раз."
  "expired_code" ->
    "Этот код больше не действует. Запроси новый."
  "network" ->
    "Не удалось запросить код. Проверь интернет и попробуй позже."
  else -> "Не получается отправить SMS. Попробуй позже."
}

// Читает поток целиком, но не больше limit байт; при превышении бросает AuthFailure("unavailable").
@Throws(IOException::class, AuthFailure::class)
internal fun InputStream.readBytesBounded(limit: Int): ByteArray {
  val output = ByteArrayOutputStream()
  val buffer = ByteArray(1024)
  while (true) {
    val count = read(buffer)
    if (count == -1) return output.toByteArray()
    // The check comes before the write, so exactly limit bytes are accepted and output never grows
    // past limit.
    if (output.size() + count > limit) throw AuthFailure("unavailable")
    output.write(buffer, 0, count)
  }
}
