// Stand-in helper for the API server stand-in: a small JSON reader and writer, so that the
// stand-in runs on a plain JVM (its main) as well as inside Robolectric without org.json.
package com.qualevel.vpn.stubs

/**
 * Writes by recursing over the value with one shared StringBuilder: maps become objects with each
 * key turned to a string, any Iterable becomes an array, and any other unknown object is written
 * as the string of its toString. Reads with one Reader cursor, where each parse step moves index
 * past what it consumed. Objects keep their keys in input order, because they are read into a
 * LinkedHashMap. read skips whitespace after the value and rejects any text left after it.
 */
internal object StubJson {
    fun write(value: Any?): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is Boolean, is Int, is Long -> out.append(value)
            is Number -> out.append(value.toDouble())
            is String -> {
                out.append('"')
                for (c in value) {
                    when {
                        c == '"' -> out.append("\\\"")
                        c == '\\' -> out.append("\\\\")
                        c == '\n' -> out.append("\\n")
                        c == '\r' -> out.append("\\r")
                        c == '\t' -> out.append("\\t")
                        c < ' ' -> out.append("\\u%04x".format(c.code))
                        else -> out.append(c)
                    }
                }
                out.append('"')
            }
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    append(out, key.toString())
                    out.append(':')
                    append(out, item)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    append(out, item)
                }
                out.append(']')
            }
            else -> append(out, value.toString())
        }
    }

    /** Objects become maps, arrays lists, integers Long, other numbers Double. */
    fun read(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.space()
        require(reader.index == text.length) { "trailing characters at ${reader.index}" }
        return value
    }

    private class Reader(val text: String) {
        var index = 0

        fun space() {
            while (index < text.length && text[index].isWhitespace()) index++
        }

        fun value(): Any? {
            space()
            require(index < text.length) { "unexpected end" }
            return when (val c = text[index]) {
                '{' -> objectValue()
                '[' -> arrayValue()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    require(c == '-' || c.isDigit()) { "unexpected '$c' at $index" }
                    val start = index
                    while (index < text.length && text[index] in "+-0123456789.eE") index++
                    val number = text.substring(start, index)
                    if (number.any { it in ".eE" }) number.toDouble() else number.toLong()
                }
            }
        }

        private fun objectValue(): Map<String, Any?> {
            index++
            val map = LinkedHashMap<String, Any?>()
            space()
            if (text[index] == '}') {
                index++
                return map
            }
            while (true) {
                space()
                val key = string()
                space()
                expect(':')
                map[key] = value()
                space()
                if (text[index++] == '}') return map
                require(text[index - 1] == ',') { "expected , at ${index - 1}" }
            }
        }

        private fun arrayValue(): List<Any?> {
            index++
            val list = ArrayList<Any?>()
            space()
            if (text[index] == ']') {
                index++
                return list
            }
            while (true) {
                list.add(value())
                space()
                if (text[index++] == ']') return list
                require(text[index - 1] == ',') { "expected , at ${index - 1}" }
            }
        }

        private fun expect(c: Char) {
            require(index < text.length && text[index] == c) { "expected $c at $index" }
            index++
        }

        private fun word(word: String, value: Any?): Any? {
            require(text.startsWith(word, index)) { "unexpected token at $index" }
            index += word.length
            return value
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                require(index < text.length) { "unterminated string" }
                val c = text[index++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        when (val e = text[index++]) {
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'u' -> {
                                out.append(text.substring(index, index + 4).toInt(16).toChar())
                                index += 4
                            }
                            else -> out.append(e)
                        }
                    }
                    else -> out.append(c)
                }
            }
        }
    }
}
