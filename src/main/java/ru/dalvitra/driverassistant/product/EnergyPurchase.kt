/*
 * Models one fuel or electricity purchase in which exactly two of amount, price and quantity are
 * entered and the third is derived on each read. The constructor checks the kind, the input count
 * and each input, then caps the derived value too. encode and decode carry only the raw inputs,
 * with JSON null for the missing one, so the derived value is recomputed after decoding.
 */
package ru.dalvitra.driverassistant.product

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

data class EnergyPurchase(
    val kind: String,
    val amountInput: String?,
    val priceInput: String?,
    val quantityInput: String?
) {
    init {
        require(kind in listOf("fuel", "electricity"))
        // This check must run before any getter is read, because each getter uses !! on the two
        // inputs it expects to be present.
        require(listOfNotNull(amountInput, priceInput, quantityInput).size == 2) {
            "Введите любые два значения"
        }
        listOfNotNull(amountInput, priceInput, quantityInput).forEach(::parse)
        // Inputs can pass on their own while the derived value goes over the cap: price 1000 and
        // quantity 1001 give amount 1001000, which fails here.
        require(amount <= BigDecimal("1000000") && price <= BigDecimal("1000000") &&
            quantity <= BigDecimal("1000000")) { "Значение превышает 1 000 000" }
    }

    val amount: BigDecimal get() = amountInput?.let(::parse) ?: parse(priceInput!!)
        .multiply(parse(quantityInput!!))
    /**
     * Division keeps 24 decimal places, so amount 100 and quantity 20 give price 5 at scale 24.
     */
    val price: BigDecimal get() = priceInput?.let(::parse) ?: parse(amountInput!!)
        .divide(parse(quantityInput!!), 24, RoundingMode.HALF_UP)
    val quantity: BigDecimal get() = quantityInput?.let(::parse) ?: parse(amountInput!!)
        .divide(parse(priceInput!!), 24, RoundingMode.HALF_UP)
    val computed: String get() = when {
        amountInput == null -> "amount"
        priceInput == null -> "price"
        else -> "quantity"
    }

    fun encode(): String = JSONObject()
        .put("kind", kind)
        .put("amount", amountInput ?: JSONObject.NULL)
        .put("price", priceInput ?: JSONObject.NULL)
        .put("quantity", quantityInput ?: JSONObject.NULL)
        .toString()

    companion object {
        fun parse(value: String): BigDecimal {
            // Accepts one to seven integer digits, optionally followed by a dot or comma and one
            // to twelve fractional digits, with no sign or exponent.
            require(Regex("[0-9]{1,7}([.,][0-9]{1,12})?").matches(value)) {
                "Введите положительное число"
            }
            return BigDecimal(value.replace(',', '.')).also {
                require(it > BigDecimal.ZERO && it <= BigDecimal("1000000")) {
                    "Значение должно быть больше нуля и не больше 1 000 000"
                }
            }
        }

        fun decode(text: String): EnergyPurchase = JSONObject(text).run {
            EnergyPurchase(
                getString("kind"),
                optional("amount"),
                optional("price"),
                optional("quantity")
            )
        }

        private fun JSONObject.optional(name: String): String? =
            if (isNull(name)) null else getString(name)
    }
}
