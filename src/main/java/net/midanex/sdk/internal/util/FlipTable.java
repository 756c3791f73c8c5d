/*
 * Measures each column's width as the longest of its header and its cells, with null shown as
 * "(null)", then writes a double-line top border, the header row, a double-line rule, the data
 * rows with single-line rules only between them, and a double-line bottom border. Each data row
 * needs at least as many cells as there are headers; any extra cells are ignored.
 */
package net.midanex.sdk.internal.util;

/**
 * Lays out a header row and data rows as a text table framed with box-drawing characters, for the logs.
 */
public class FlipTable {

    protected FlipTable() {
    }

    /**
     * Example: headers {"id", "name"} with one row {"7", null} give widths 2 and 6, since "(null)"
     * is longer than "name", and a top border of "╔════╤════════╗".
     */
    public static String of(String[] headers, String[][] rows) {
        final int[] widths = new int[headers.length];
        for (int c = 0; c < headers.length; c++) {
            widths[c] = text(headers[c]).length();
            for (String[] row : rows) {
                // A row shorter than the headers throws ArrayIndexOutOfBoundsException here.
                widths[c] = Math.max(widths[c], text(row[c]).length());
            }
        }
        final StringBuilder out = new StringBuilder();
        border(out, widths, '╔', '╤', '╗', '═');
        row(out, widths, headers, '║', '│');
        border(out, widths, '╠', '╪', '╣', '═');
        for (int r = 0; r < rows.length; r++) {
            // Rules go only between data rows, so with no rows the header rule is followed
            // directly by the bottom border.
            if (r > 0) border(out, widths, '╟', '┼', '╢', '─');
            row(out, widths, rows[r], '║', '│');
        }
        border(out, widths, '╚', '╧', '╝', '═');
        return out.toString();
    }

    private static String text(String s) {
        return s == null ? "(null)" : s;
    }

    private static void border(StringBuilder out, int[] widths, char left, char middle, char right, char line) {
        out.append(left);
        for (int c = 0; c < widths.length; c++) {
            if (c > 0) out.append(middle);
            // Two more than the width, matching the one space before and at least one space after
            // each cell in row().
            for (int i = 0; i < widths[c] + 2; i++) out.append(line);
        }
        out.append(right).append('\n');
    }

    private static void row(StringBuilder out, int[] widths, String[] cells, char edge, char separator) {
        out.append(edge);
        for (int c = 0; c < widths.length; c++) {
            if (c > 0) out.append(separator);
            final String cell = text(cells[c]);
            out.append(' ').append(cell);
            // Pads up to width + 1, so with the leading space every cell spans width + 2 and lines
            // up with the border, e.g. "name" in a width of 6 becomes " name   ".
            for (int i = cell.length(); i < widths[c] + 1; i++) out.append(' ');
        }
        out.append(edge).append('\n');
    }
}
