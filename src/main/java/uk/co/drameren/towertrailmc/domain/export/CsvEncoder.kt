package uk.co.drameren.towertrailmc.domain.export

object CsvEncoder {
    /**
     * UTF-8 CSV with CRLF line ends. Null is an empty field; other values are written as their
     * text, with decimals in plain notation without trailing zeros. A field holding a comma, quote or line break is
     * quoted, with its quotes doubled.
     */
    fun encode(header: List<String>, rows: List<List<Any?>>): ByteArray = buildString {
        (listOf(header) + rows).forEach { row ->
            row.joinTo(this, ",") { field(it) }
            append("\r\n")
        }
    }.encodeToByteArray()

    private fun field(value: Any?): String {
        val text = when (value) {
            null -> ""
            is Double, is Float -> if (value.toDouble().isFinite()) value.toString().toBigDecimal().stripTrailingZeros().toPlainString() else value.toString()
            else -> value.toString()
        }
        return if (text.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + text.replace("\"", "\"\"") + "\""
        } else {
            text
        }
    }
}
