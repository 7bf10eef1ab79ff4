/*
 * Parses ruleset text into a tree of JsonObject, JsonArray, JsonString, JsonNumber, JsonBoolean
 * and JsonNull values with a recursive-descent Reader whose index cursor only moves forward.
 * parseObject drives the Reader and accepts the text only if the root is an object followed by
 * nothing but whitespace. Callers then check a node's key set with only and read fields through
 * the typed lookups, which turn an absent or wrongly typed value into an exception naming its
 * path.
 */
package uk.co.drameren.towertrailmc.domain.activity

internal object StrictJson {
    /**
     * Malformed input is thrown as IllegalArgumentException from require or IllegalStateException
     * from error, so callers that recover must catch both.
     */
    fun parseObject(text: String): JsonObject {
        val reader = Reader(text)
        val value = reader.value()
        reader.whitespace()
        require(reader.finished) { "Unexpected JSON content at character ${reader.index}." }
        // The root type is checked only after the whole text has parsed, so [1] is read fully
        // before being rejected.
        return value as? JsonObject ?: error("The ruleset root must be an object.")
    }

    private class Reader(private val source: String) {
        var index = 0
            private set
        val finished: Boolean get() = index == source.length

        fun whitespace() {
            while (source.getOrNull(index)?.isWhitespace() == true) index++
        }

        fun value(): JsonValue {
            whitespace()
            return when (source.getOrNull(index)) {
                '{' -> objectValue()
                '[' -> arrayValue()
                '"' -> JsonString(stringValue())
                't' -> literal("true", JsonBoolean(true))
                'f' -> literal("false", JsonBoolean(false))
                'n' -> literal("null", JsonNull)
                '-', in '0'..'9' -> numberValue()
                else -> error("Invalid JSON value at character $index.")
            }
        }

        private fun objectValue(): JsonObject {
            expect('{')
            whitespace()
            val values = mutableMapOf<String, JsonValue>()
            if (take('}')) return JsonObject(values)
            while (true) {
                whitespace()
                val key = stringValue()
                // Duplicate keys are rejected instead of letting a later value overwrite an
                // earlier one.
                require(!values.containsKey(key)) { "Duplicate JSON key '$key'." }
                expect(':')
                values[key] = value()
                whitespace()
                // After a comma the loop demands another key, so a trailing comma as in {"a":1,}
                // fails inside stringValue.
                if (take(',')) continue
                expect('}')
                return JsonObject(values)
            }
        }

        private fun arrayValue(): JsonArray {
            expect('[')
            whitespace()
            val values = mutableListOf<JsonValue>()
            if (take(']')) return JsonArray(values)
            // The do-while needs a value after every comma, so [1,] fails when value meets the
            // closing bracket.
            do {
                values += value()
                whitespace()
            } while (take(','))
            expect(']')
            return JsonArray(values)
        }

        private fun stringValue(): String {
            expect('"')
            val result = StringBuilder()
            while (index < source.length) {
                when (val character = source[index++]) {
                    '"' -> return result.toString()
                    '\\' -> result.append(
                        when (val escaped = source.getOrNull(index++) ?: error("Incomplete JSON escape.")) {
                            '"', '\\', '/' -> escaped
                            'b' -> '\b'
                            'f' -> '\u000C'
                            'n' -> '\n'
                            'r' -> '\r'
                            't' -> '\t'
                            'u' -> source.substring(index, minOf(index + 4, source.length)).also { index += 4 }
                                .takeIf { hex -> hex.length == 4 && hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' } }
                                ?.toInt(16)?.toChar() ?: error("Invalid JSON escape.")
                            else -> error("Invalid JSON escape.")
                        },
                    )
                    else -> {
                        // Raw characters below space, such as a literal tab or newline, must be
                        // escaped.
                        require(character >= ' ') { "Control character in JSON string." }
                        result.append(character)
                    }
                }
            }
            error("Unterminated JSON string.")
        }

        private fun numberValue(): JsonNumber {
            // Follows the JSON number grammar, so for 012 only the 0 is taken and the enclosing
            // parser then fails on the leftover 1.
            val start = index
            if (source.getOrNull(index) == '-') index++
            if (source.getOrNull(index) == '0') index++
            else {
                require(source.getOrNull(index) in '1'..'9')
                while (source.getOrNull(index) in '0'..'9') index++
            }
            // A fraction needs at least one digit after the point, so 1. is rejected.
            if (source.getOrNull(index) == '.') {
                index++
                require(source.getOrNull(index) in '0'..'9')
                while (source.getOrNull(index) in '0'..'9') index++
            }
            if (source.getOrNull(index) in listOf('e', 'E')) {
                index++
                if (source.getOrNull(index) in listOf('+', '-')) index++
                require(source.getOrNull(index) in '0'..'9')
                while (source.getOrNull(index) in '0'..'9') index++
            }
            // Keeps the exact source text so each caller decides how to convert it, as int does
            // with toIntOrNull.
            return JsonNumber(source.substring(start, index))
        }

        private fun literal(text: String, result: JsonValue): JsonValue {
            // Checks only the literal's letters, so truex passes here and the caller then fails on
            // the x.
            require(source.startsWith(text, index)) { "Invalid JSON literal at character $index." }
            index += text.length
            return result
        }

        private fun expect(character: Char) {
            whitespace()
            require(source.getOrNull(index) == character) { "Expected '$character' at character $index." }
            index++
        }

        private fun take(character: Char): Boolean {
            whitespace()
            if (source.getOrNull(index) != character) return false
            index++
            return true
        }
    }
}

/**
 * Requires the object's keys to equal the allowed set exactly, reporting unknown keys before
 * missing ones and sorting each for a stable message; for allowed a and b with keys a and c, only
 * c is reported.
 */
internal fun JsonObject.only(path: String, vararg allowed: String) {
    val expected = allowed.toSet()
    val unknown = values.keys - expected
    if (unknown.isNotEmpty()) throw IllegalArgumentException("Unknown ruleset key(s) at $path: ${unknown.sorted().joinToString()}.")
    val missing = expected - values.keys
    if (missing.isNotEmpty()) throw IllegalArgumentException("Missing ruleset key(s) at $path: ${missing.sorted().joinToString()}.")
}

internal fun JsonObject.obj(key: String, path: String): JsonObject = values[key] as? JsonObject ?: error("Expected object at $path.$key.")
internal fun JsonObject.array(key: String, path: String): JsonArray = values[key] as? JsonArray ?: error("Expected array at $path.$key.")
internal fun JsonObject.string(key: String, path: String): String = (values[key] as? JsonString)?.value ?: error("Expected string at $path.$key.")
/**
 * toIntOrNull on the raw text rejects fractions, exponents and values beyond Int, so 1.0, 1e3 and
 * 3000000000 all fail.
 */
internal fun JsonObject.int(key: String, path: String): Int = (values[key] as? JsonNumber)?.raw?.toIntOrNull() ?: error("Expected whole number at $path.$key.")
internal fun JsonObject.bool(key: String, path: String): Boolean = (values[key] as? JsonBoolean)?.value ?: error("Expected boolean at $path.$key.")
/**
 * Every element must be a string, and the first bad one is reported by its index.
 */
internal fun JsonArray.strings(path: String): List<String> = values.mapIndexed { i, value -> (value as? JsonString)?.value ?: error("Expected string at $path[$i].") }
