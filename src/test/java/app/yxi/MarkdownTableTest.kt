/*
 * Pins parseMdTable's rules: escaped pipes stay inside a cell, the separator row and pipe-less
 * lines are dropped, and outer pipes are optional.
 */
package app.yxi

import app.yxi.ui.parseMdTable
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownTableTest {
    @Test fun parseMdTableRules() {
        val raw = "| a | b \\| c | d |\n|---|:-:|---|\nnot a row\n| 1 | 2 |\nx | y | z"
        assertEquals(listOf(listOf("a", "b | c", "d"), listOf("1", "2"), listOf("x", "y", "z")), parseMdTable(raw))
    }
}
