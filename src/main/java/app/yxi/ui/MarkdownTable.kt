/*
 * Renders a GFM table node as a grid that scrolls sideways. The composable takes the node's source
 * text and splits it into rows of cell strings with parseMdTable. It then lays out each row with
 * fixed-width cells and 1dp dividers. The first parsed row is the header. The parser drops the
 * delimiter row, so data rows start at index 1.
 */
package app.yxi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import org.intellij.markdown.ast.getTextInNode

/**
 * Markdown 表格（GFM）：整表横向可滚动、固定列宽；表头加粗，数据行背景交替。
 */
@Composable
@Suppress("FunctionName")
fun MarkdownScrollTable(model: MarkdownComponentModel) {
    // Keyed on node and content, so the text is re-read only when either changes, and the parse
    // below is cached per raw string.
    val raw = remember(model.node, model.content) {
        model.node.getTextInNode(model.content).toString()
    }
    val rows = remember(raw) { parseMdTable(raw) }
    // A parse with no row holding a pipe draws nothing.
    if (rows.isEmpty()) return
    val colCount = rows.maxOf { it.size }
    val scroll = rememberScrollState()
    // Every column is 158dp whatever its content, so the table can be wider than the screen, and
    // horizontalScroll lets it overflow.
    val cellW = 158.dp
    val border = MaterialTheme.colorScheme.outlineVariant
    Column(
        Modifier
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, border, RoundedCornerShape(12.dp))
            .horizontalScroll(scroll),
    ) {
        rows.forEachIndexed { rowIdx, row ->
            val isHeader = rowIdx == 0
            val rowBg = when {
                isHeader -> MaterialTheme.colorScheme.surfaceContainerHigh
                // Since index 0 is the header, data rows alternate: index 1 is transparent, 2 is
                // tinted, 3 is transparent.
                rowIdx % 2 == 0 -> MaterialTheme.colorScheme.surfaceContainerLowest
                else -> Color.Transparent
            }
            Row(
                Modifier
                    .height(IntrinsicSize.Min)
                    .background(rowBg),
            ) {
                for (c in 0 until colCount) {
                    // Dividers go only between cells, so n columns get n-1 dividers.
                    if (c > 0) {
                        Box(
                            Modifier
                                .width(1.dp)
                                .fillMaxHeight()
                                .background(border),
                        )
                    }
                    val text = row.getOrElse(c) { "" }
                    Text(
                        text = text,
                        modifier = Modifier
                            .width(cellW)
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        color = if (isHeader) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal,
                        ),
                    )
                }
            }
        }
    }
}

fun parseMdTable(raw: String): List<List<String>> {
    val out = ArrayList<List<String>>()
    for (lineRaw in raw.trim().lines()) {
        val ln = lineRaw.trim()
        if (!ln.contains('|')) continue
        // A delimiter row such as "| --- | :-: |" holds only these characters and is skipped.
        // Requiring a '-' keeps a row like "| |".
        if (ln.contains('-') && ln.all { it == '|' || it == '-' || it == ':' || it == ' ' }) continue
        // 去掉首尾边界竖线；仅在非转义竖线处拆列（单元格内 \| 表示字面竖线）
        var inner = ln
        // Only one outer pipe is removed on each side, so "|a||b|" becomes "a||b" and then ["a",
        // "", "b"].
        if (inner.startsWith("|")) inner = inner.removePrefix("|")
        if (inner.endsWith("|")) inner = inner.removeSuffix("|")
        // The lookbehind splits only at pipes not preceded by a backslash, so "a \| b|c" gives ["a
        // | b", "c"] once unescaped.
        val cells = Regex("(?<!\\\\)\\|").split(inner).map { cell ->
            cell.trim().replace("\\|", "|")
        }
        if (cells.isNotEmpty()) out.add(cells)
    }
    return out
}
