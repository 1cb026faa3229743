/*
 * Builds a paginated PDF report of devices from a semicolon-separated export. write parses the
 * text, rejects it if the row count differs from what the caller expected, renders every row and
 * writes the document to a file, closing the PdfDocument even when something fails. Rendering
 * shares page state through page, canvas, y and number: newPage finishes any open page, draws the
 * header and resets y, while finishPage draws the footer and hands the page back to the document.
 * Each record becomes a boxed text block that is split across pages when it does not fit.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class UsersPdfReport {
    private final Context context;
    private final PdfDocument pdf = new PdfDocument();
    /**
     * Formatted once per report, so every page footer shows the same generation time.
     */
    private final String generated = new SimpleDateFormat(
            "dd/MM/yyyy HH:mm", new Locale("es", "ES")).format(new Date());
    /**
     * The open page, or null after finishPage until the next newPage; canvas always belongs to it.
     */
    private PdfDocument.Page page;
    private Canvas canvas;
    /**
     * Vertical drawing cursor in points, reset to 106 below the header on each new page.
     */
    private float y;
    /**
     * Incremented before each page starts, so pages are numbered from 1 and the footer prints the
     * current page.
     */
    private int number;

    private UsersPdfReport(Context context) {
        this.context = context;
    }

    static void write(Context context, String csv, int expectedRows, File target)
            throws IOException {
        List<String[]> rows = parse(csv);
        // A different row count is treated as an incomplete export, and nothing is written.
        if (rows.size() != expectedRows) {
            throw new IOException("La exportación no está completa");
        }
        UsersPdfReport report = new UsersPdfReport(context);
        // Rendering and writeTo both sit inside this try, so close releases the document even when
        // drawing or file output throws.
        try {
            report.render(rows);
            try (FileOutputStream output = new FileOutputStream(target)) {
                report.pdf.writeTo(output);
            }
        } finally {
            report.pdf.close();
        }
    }

    // Semicolon-separated export; doubled quotes inside a quoted field are
    // an escaped quote, and a leading apostrophe on a field is dropped.
    static List<String[]> parse(String csv) throws IOException {
        // Drop a leading byte order mark so it does not end up inside the first header field.
        if (csv.startsWith("\uFEFF")) {
            csv = csv.substring(1);
        }
        List<String[]> records = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int index = 0; index < csv.length(); index++) {
            char character = csv.charAt(index);
            // Inside quotes a doubled quote yields one literal quote and skips the second; any
            // other quote toggles quoted mode, so "b""c" parses to b"c.
            if (character == '"') {
                if (quoted && index + 1 < csv.length()
                        && csv.charAt(index + 1) == '"') {
                    value.append('"');
                    index++;
                } else {
                    quoted = !quoted;
                }
            } else if (!quoted && (character == ';' || character == '\n'
                    || character == '\r')) {
                // This branch runs only outside quotes, so quoted fields may hold semicolons and
                // line breaks.
                fields.add(value.toString());
                value.setLength(0);
                if (character != ';') {
                    // CRLF counts as one record break; a lone CR or LF also ends a record.
                    if (character == '\r' && index + 1 < csv.length()
                            && csv.charAt(index + 1) == '\n') {
                        index++;
                    }
                    records.add(fields.toArray(new String[0]));
                    fields.clear();
                }
            } else {
                value.append(character);
            }
        }
        // An unclosed quote at the end means the text was cut off.
        if (quoted) {
            throw new IOException("CSV incompleto");
        }
        // Flushes a final record that has no trailing line break; after a trailing break both are
        // empty, so no blank record is added.
        if (value.length() > 0 || !fields.isEmpty()) {
            fields.add(value.toString());
            records.add(fields.toArray(new String[0]));
        }
        // The first record is the nine-column header and is removed, so only data rows are
        // returned, each also required to have nine columns.
        if (records.isEmpty() || records.get(0).length != 9) {
            throw new IOException("Formato de exportación desconocido");
        }
        records.remove(0);
        for (String[] row : records) {
            if (row.length != 9) {
                throw new IOException("Registro incompleto");
            }
            for (int index = 0; index < row.length; index++) {
                // One leading apostrophe is stripped per field, so '0612 becomes 0612.
                if (row[index].startsWith("'")) {
                    row[index] = row[index].substring(1);
                }
            }
        }
        return records;
    }

    /**
     * A new Paint on every call, so no caller's settings leak into another's.
     */
    private Paint paint(int color, float size, boolean bold) {
        Paint result = new Paint(Paint.ANTI_ALIAS_FLAG);
        result.setColor(color);
        result.setTextSize(size);
        result.setTypeface(bold
                ? Typeface.create("sans-serif", Typeface.BOLD)
                : Typeface.create("sans-serif", Typeface.NORMAL));
        return result;
    }

    /**
     * PdfDocument needs the previous page finished before another starts, so any open page is
     * closed first.
     */
    private void newPage() {
        if (page != null) {
            finishPage();
        }
        // 595 by 842 points is A4 size.
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                595, 842, ++number).create();
        page = pdf.startPage(info);
        canvas = page.getCanvas();
        canvas.drawColor(Color.WHITE);
        // A dark rounded box sits behind the logo, which is inset 6 points sideways and 4
        // vertically.
        canvas.drawRoundRect(36, 30, 96, 74, 7, 7,
                paint(Color.rgb(25, 25, 25), 1, false));
        Drawable logo = context.getDrawable(R.drawable.acotransporte_header_logo);
        if (logo != null) {
            logo.setBounds(42, 34, 90, 70);
            logo.draw(canvas);
        }
        canvas.drawText("EMPRESA DEMO", 108, 49,
                paint(Color.BLACK, 15, true));
        canvas.drawText("INFORME DE USUARIOS", 108, 67,
                paint(Color.DKGRAY, 10, false));
        canvas.drawLine(36, 87, 559, 87,
                paint(0xFFDDDDDD, 1, false));
        // Content starts 19 points below the header rule at 87.
        y = 106;
    }

    /**
     * The footer sits below 797, under the 782 content limit that render enforces; the page number
     * is right-aligned on 559 by subtracting its measured width.
     */
    private void finishPage() {
        canvas.drawLine(36, 797, 559, 797,
                paint(0xFFDDDDDD, 1, false));
        canvas.drawText("Uso interno · Generado " + generated, 36, 815,
                paint(Color.DKGRAY, 8, false));
        String pageText = "Página " + number;
        Paint pagePaint = paint(Color.DKGRAY, 8, false);
        canvas.drawText(pageText,
                559 - pagePaint.measureText(pageText), 815, pagePaint);
        pdf.finishPage(page);
        // Lets newPage know there is no open page to finish.
        page = null;
    }

    /**
     * Adds 3 points between lines and no font padding, so getHeight and the line offsets match
     * what is drawn.
     */
    private StaticLayout layout(String text, int width, float size, boolean bold) {
        TextPaint textPaint = new TextPaint(paint(Color.BLACK, size, bold));
        return StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
                .setIncludePad(false)
                .setLineSpacing(3, 1)
                .build();
    }

    private void render(List<String[]> rows) {
        newPage();
        // Counts rows whose column 4 or column 7 equals SÍ, ignoring case; the guest count is the
        // total minus the rows with access.
        int accesses = 0;
        int admin = 0;
        for (String[] row : rows) {
            if ("SÍ".equalsIgnoreCase(row[4])) {
                accesses++;
            }
            if ("SÍ".equalsIgnoreCase(row[7])) {
                admin++;
            }
        }
        String[] labels = {"DISPOSITIVOS", "CON ACCESO",
                "INVITADOS", "ACCESO ADMIN"};
        int[] values = {
                rows.size(), accesses, rows.size() - accesses, admin
        };
        // Cards are 124 points wide on a 133-point pitch, so the fourth spans 435 to 559 and ends
        // on the right margin.
        for (int index = 0; index < 4; index++) {
            float left = 36 + index * 133;
            canvas.drawRoundRect(left, y,
                    left + 124, y + 59,
                    7, 7, paint(0xFFF1F1F1, 1, false));
            canvas.drawText(String.valueOf(values[index]), left + 11,
                    y + 26, paint(Color.BLACK, 20, true));
            canvas.drawText(labels[index], left + 11, y + 46,
                    paint(Color.DKGRAY, 8, true));
        }
        y += 83;
        canvas.drawText("REGISTRO DE DISPOSITIVOS", 36, y,
                paint(Color.BLACK, 11, true));
        y += 23;
        canvas.drawText("Fechas de actividad y comunicación expresadas en UTC.", 36, y,
                paint(Color.DKGRAY, 9, false));
        y += 20;
        // With no rows, only this note is drawn, because the loop below does not run.
        if (rows.isEmpty()) {
            canvas.drawText("No hay dispositivos registrados.", 36, y + 15,
                    paint(Color.DKGRAY, 11, false));
        }
        int record = 0;
        for (String[] row : rows) {
            record++;
            // An empty first column gives the title INVITADO; otherwise the first two columns are
            // joined.
            String title = record + ". " + (row[0].isEmpty()
                    ? "INVITADO" : row[0] + " - " + row[1]);
            // Labels are indexed by column, which relies on parse having enforced nine columns per
            // row.
            String[] labelsByColumn = {"Usuario", "Matrícula", "Modelo",
                    "Versión", "Con acceso", "Última actividad (UTC)",
                    "Última comunicación (UTC)", "Acceso ADMIN",
                    "Último acceso ADMIN (UTC)"};
            StringBuilder body = new StringBuilder();
            for (int column = 0; column < row.length; column++) {
                // Empty values print as No disponible, and every value except the last is followed
                // by a newline.
                body.append(labelsByColumn[column]).append(":  ")
                        .append(row[column].isEmpty()
                                ? "No disponible" : row[column])
                        .append(column == row.length - 1 ? "" : "\n");
            }
            // 491 is the width between the text edges at 52 and 543, which are inset 16 points
            // inside the 36 to 559 box.
            StaticLayout titleLayout = layout(title, 491, 12,
                    true);
            StaticLayout bodyLayout = layout(
                    body.toString(), 491, 10, false);
            // The 36 covers 12 points above the title, 8 between title and body and 16 below the
            // body.
            int totalHeight = titleLayout.getHeight()
                    + bodyLayout.getHeight() + 36;
            // A record that would cross 782 starts on a new page unless the cursor is still at the
            // top of a page; one that is too tall even for an empty page is split below.
            if (y + totalHeight > 782 && y > 106) {
                newPage();
            }
            // Split the record body across pages, repeating a continuation title.
            int start = 0;
            do {
                // Only the first slice uses the real title; later slices get a continuation
                // heading.
                StaticLayout currentTitle = start == 0
                        ? titleLayout
                        : layout("Registro " + record + " (continuación)",
                        491, 12, true);
                // startY is the top of the slice's first line within the whole body layout, and it
                // is used both to measure and to shift the drawing.
                int startY = bodyLayout.getLineTop(start);
                int end = start;
                // Takes whole lines while the box bottom stays within 782; with y 600 and a
                // 20-point title, lines whose bottom is within 126 points of startY fit.
                while (end < bodyLayout.getLineCount()
                        && y + currentTitle.getHeight() + 36
                        + bodyLayout.getLineBottom(end) - startY
                        <= 782) {
                    end++;
                }
                // When not even one line fits, a fresh page is started and the same slice is
                // retried; continue goes to the loop condition, which still holds.
                if (end == start) {
                    newPage();
                    continue;
                }
                int heightByLines = bodyLayout.getLineBottom(
                        end - 1) - startY;
                float height = currentTitle.getHeight()
                        + heightByLines + 36;
                canvas.drawRoundRect(36, y,
                        559, y + height,
                        7, 7,
                        paint(0xFFF7F7F7, 1, false));
                canvas.save();
                canvas.translate(52, y + 12);
                currentTitle.draw(canvas);
                canvas.restore();
                float bodyY = y + 20
                        + currentTitle.getHeight();
                canvas.save();
                // The clip and the shift by startY place line start at bodyY and hide lines
                // outside the slice; save and restore keep both from affecting later drawing.
                canvas.clipRect(52, bodyY, 543,
                        bodyY + heightByLines);
                canvas.translate(52, bodyY - startY);
                bodyLayout.draw(canvas);
                canvas.restore();
                // Leaves a 12-point gap before the next box.
                y += height + 12;
                // Lines left over continue on a new page under the continuation title.
                if (end < bodyLayout.getLineCount()) {
                    newPage();
                }
                start = end;
            } while (start < bodyLayout.getLineCount());
        }
        // Closes the last page, which must happen before write calls writeTo.
        finishPage();
    }
}
