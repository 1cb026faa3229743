/*
 * Draws a small face or a dash summarising one DeCA log entry. classify turns an entry's JSON and
 * its elapsed time into one of five mood constants, and the constructor stores that mood and sets
 * a matching accessibility description. onDraw paints the shape in a 32×32 coordinate space
 * stretched to the view's size.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class DcaLogMood extends View {
    /**
     * These values also index the labels array in the constructor, so their order must match. A
     * value outside 0–4 throws there.
     */
    static final int DASH = 0;
    static final int SMILE = 1;
    static final int NEUTRAL = 2;
    static final int SAD = 3;
    static final int ANGRY = 4;

    private final int mood;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    DcaLogMood(Context context, int mood) {
        super(context);
        this.mood = mood;
        String[] labels = {
                "Sin resultado confirmado o cancelado",
                "Documentos detectados en menos de 15 minutos",
                "Documentos detectados entre 15 y 30 minutos",
                "Documentos detectados entre 30 y 60 minutos",
                "Una hora sin detectar documentos"
        };
        setContentDescription(labels[mood]);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Dash for unfinished or stopped runs. Otherwise a face graded by how soon documents appeared,
     * or the angry face for a full hour with none.
     */
    static int classify(JSONObject entry, long elapsedMilliseconds) {
        String text = entry.optString("text");
        // An incomplete entry, or one whose text says it was cancelled, stopped or interrupted, is
        // a dash whatever its document count.
        if (!entry.optBoolean("complete") || text.contains("cancelado")
                || text.contains("detenido") || text.contains("interrumpido")) {
            return DASH;
        }
        // -1 marks a missing field. An explicit 0 skips the text fallback.
        int total = entry.optInt("documents", -1);
        if (total < 0) {
            // Older entries only carry the document count inside the text.
            Matcher matcher = Pattern.compile("Total: (\\d+)").matcher(text);
            if (matcher.find()) {
                try {
                    // A number too large for an int leaves total at -1, so the entry is treated as
                    // having no documents.
                    total = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (total > 0) {
            // There is a five-second grace past one hour: 3 605 000 ms is still graded, 3 605 001
            // ms is a dash.
            if (elapsedMilliseconds < 0L
                    || elapsedMilliseconds > 60L * 60_000L + 5_000L) {
                return DASH;
            }
            // Boundaries belong to the slower band. Exactly 15 minutes (900 000 ms) is NEUTRAL, 20
            // minutes is NEUTRAL, and 30 minutes or more is SAD.
            return elapsedMilliseconds < 15L * 60_000L ? SMILE
                    : elapsedMilliseconds < 30L * 60_000L ? NEUTRAL : SAD;
        }
        // Angry only when no documents were found, the text starts with this exact sentence, and
        // at least 60 minutes passed.
        return text.startsWith("Finalizado sin detectar documentos en las consultas realizadas.")
                && elapsedMilliseconds >= 60L * 60_000L ? ANGRY : DASH;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // A non-square view stretches the figure, since each axis is scaled separately.
        canvas.scale(getWidth() / 32f, getHeight() / 32f);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2.4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        if (mood == DASH) {
            canvas.drawLine(9f, 16f, 23f, 16f, paint);
            // The early return must still restore to balance the save above.
            canvas.restore();
            return;
        }
        canvas.drawCircle(16f, 16f, 13.2f, paint);

        paint.setStyle(Paint.Style.FILL);
        // Angry eyes sit lower, leaving room for the slanted brows.
        float eyeY = mood == ANGRY ? 14.4f : 12.8f;
        canvas.drawOval(new RectF(9.7f, eyeY - 1.6f, 12.7f, eyeY + 1.6f), paint);
        canvas.drawOval(new RectF(19.3f, eyeY - 1.6f, 22.3f, eyeY + 1.6f), paint);

        Path mouth = new Path();
        // The smile is a filled shape closed by two curves. The other moods are stroked lines.
        if (mood == SMILE) {
            mouth.moveTo(9.5f, 19f);
            mouth.cubicTo(12.5f, 20f, 19.5f, 20f, 22.5f, 19f);
            mouth.cubicTo(21.3f, 27f, 10.7f, 27f, 9.5f, 19f);
            mouth.close();
            canvas.drawPath(mouth, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            if (mood == NEUTRAL) {
                canvas.drawLine(11f, 21.5f, 21f, 21.5f, paint);
            } else {
                // Both SAD and ANGRY reach this branch and share the downturned mouth.
                mouth.moveTo(10.5f, 23f);
                mouth.cubicTo(13f, 19.2f, 19f, 19.2f, 21.5f, 23f);
                canvas.drawPath(mouth, paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        // Brows slant inward and down for angry and outward and down for sad. The other moods have
        // none.
        if (mood == ANGRY) {
            canvas.drawLine(9f, 9.5f, 13f, 11f, paint);
            canvas.drawLine(19f, 11f, 23f, 9.5f, paint);
        }
        if (mood == SAD) {
            canvas.drawLine(9.2f, 9.8f, 12.2f, 8.8f, paint);
            canvas.drawLine(19.8f, 8.8f, 22.8f, 9.8f, paint);
        }
        canvas.restore();
    }
}
