/*
 * Draws small line icons and a few filled illustrations on a 24-unit grid that is scaled to fit
 * the view and centred. onDraw sets up the transform and the stroke paint, then picks a shape by
 * kind. The helpers share one Paint, so each leaves its color, style or shader set for whatever
 * draws next. rect switches the paint to fill and edge switches it back to round-capped strokes,
 * which is why edge is called again before stroking after fills. The view is hidden from
 * accessibility services, so it carries no description of its own.
 */
package link.acgfine.unpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

final class Art extends View {
    /**
     * Shared by every helper; its color, style, width and shader carry over from one call to the
     * next within a single onDraw pass.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final String kind;
    /**
     * Stroke color applied by edge at the start of each draw; the fill colors inside the
     * illustrations are fixed and ignore it.
     */
    int tint;

    Art(Context context, String kind, int tint) {
        super(context);
        this.kind = kind;
        this.tint = tint;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Unit size comes from the shorter side. For example, a 120 by 96 view gives s = 4, so the
        // grid spans 96 pixels and the translate below offsets it by (12, 0) to centre it
        // horizontally.
        float s = Math.min(getWidth(), getHeight()) / 24f;
        // Matched by the restore at the end; empty() scales without its own save and relies on
        // this restore to undo it.
        canvas.save();
        canvas.translate((getWidth() - 24f * s) / 2, (getHeight() - 24f * s) / 2);
        canvas.scale(s, s);
        // Default paint for the line icons, so the cases that call drawRoundRect or drawArc
        // directly draw outlines, not fills.
        edge(tint, 1.7f);
        // A kind that matches no case leaves the view blank.
        switch (kind) {
            case "back":
                stroke(canvas, 10, 5, 3, 12, 10, 19);
                stroke(canvas, 3, 12, 21, 12);
                break;
            case "add":
                stroke(canvas, 5, 12, 19, 12);
                stroke(canvas, 12, 5, 12, 19);
                break;
            case "empty":
                empty(canvas);
                break;
            case "folder", "logo":
                folder(canvas);
                break;
            case "zip":
                doc(canvas);
                break;
            case "where":
                stroke(canvas, 2, 19, 2, 5, 9, 5, 11, 8, 22, 8, 22, 19, 2, 19);
                break;
            case "check":
                stroke(canvas, 5, 12, 10, 17, 20, 6);
                break;
            case "stop":
                stroke(canvas, 6, 6, 18, 18);
                stroke(canvas, 6, 18, 18, 6);
                break;
            case "chev":
                stroke(canvas, 9, 5, 16, 12, 9, 19);
                break;
            case "gear":
                // Eight teeth, four points each, alternating inner and outer radius.
                Path gear = new Path();
                float[] phases = { -0.42f, -0.23f, 0.23f, 0.42f };
                for (int tooth = 0; tooth < 8; tooth++) {
                    for (int point = 0; point < 4; point++) {
                        // Teeth sit every 45 degrees. For example, tooth 0, point 0 lies at -0.42
                        // times π/4, about -0.33 radians, on the 8.2 radius, while points 1 and 2
                        // at about ±0.18 radians reach out to 10.45.
                        double angle = (tooth + phases[point]) * (Math.PI / 4);
                        float radius = point == 0 || point == 3 ? 8.2f : 10.45f;
                        float x = 12 + (float) Math.cos(angle) * radius, y = 12 + (float) Math.sin(angle) * radius;
                        // Only the first of the 32 points starts the path; every other point joins
                        // it, and close() links the last point back to the first.
                        if (tooth + point == 0) gear.moveTo(x, y); else gear.lineTo(x, y);
                    }
                }
                gear.close();
                canvas.drawPath(gear, paint);
                canvas.drawCircle(12, 12, 3.4f, paint);
                break;
            case "copy":
                canvas.drawRoundRect(8, 8, 21, 21, 2, 2, paint);
                stroke(canvas, 5, 16, 3, 16, 3, 3, 16, 3, 16, 5);
                break;
            case "lock":
                canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
                canvas.drawArc(7.5f, 3, 16.5f, 17, 180, 180, false, paint);
                stroke(canvas, 12, 14, 12, 16);
                break;
            case "refresh":
                canvas.drawArc(4, 4, 20, 20, -40, 302, false, paint);
                stroke(canvas, 14, 6, 19, 6, 19, 1);
                break;
            case "delete":
                stroke(canvas, 3, 6, 21, 6);
                stroke(canvas, 5, 6, 6.5f, 21, 17.5f, 21, 19, 6);
                stroke(canvas, 9, 6, 9, 3, 15, 3, 15, 6);
                stroke(canvas, 10, 10, 10, 17);
                stroke(canvas, 14, 10, 14, 17);
                break;
            case "ad":
                stroke(canvas, 3, 9, 10, 9, 19, 5, 19, 18, 10, 14, 3, 14, 3, 9);
                stroke(canvas, 6, 14, 7, 20, 10, 20, 9, 14);
                stroke(canvas, 10, 9, 10, 14);
                stroke(canvas, 22, 10, 22, 13);
                break;
        }
        canvas.restore();
    }

    /**
     * Sets the paint for outlined drawing; it must run between any rect call and a later stroke,
     * since rect leaves the paint in fill style.
     */
    void edge(int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    void empty(Canvas canvas) {
        // Switches to a 120-unit design space, since 120 times 0.2 gives the 24-unit grid. This
        // scale has no save/restore of its own, so onDraw's restore undoes it.
        canvas.scale(0.2f, 0.2f);
        rect(canvas, 17, 97, 87, 5, 3, 0x162875C9);
        canvas.save();
        // Rotation pivots are given in the 120-unit space; each rotated group is saved and
        // restored so it does not tilt the shapes drawn after it.
        canvas.rotate(-15, 43, 63);
        rect(canvas, 19, 28, 51, 64, 7, 0xFF85B8F8);
        rect(canvas, 25, 37, 35, 4, 2, 0xFFDEEEFF);
        rect(canvas, 25, 45, 26, 3, 2, 0xFFDEEEFF);
        canvas.restore();
        canvas.save();
        canvas.rotate(12, 81, 62);
        canvas.translate(45, 11);
        // Scales doc's 24-unit drawing to about 61 units of this space (24 times 2.53), placed at
        // (45, 11) in the frame tilted by 12 degrees.
        canvas.scale(2.53f, 2.53f);
        doc(canvas);
        canvas.restore();
        rect(canvas, 14, 60, 92, 36, 9, 0xFF215CCA);
        // While a shader is set it supplies the fill in place of the RGB passed to rect; clearing
        // it afterwards keeps later fills solid.
        paint.setShader(new LinearGradient(38, 54, 42, 96, 0xFF46ACFF, 0xFF1966DF, Shader.TileMode.CLAMP));
        rect(canvas, 14, 57, 92, 36, 9, 0xFF2A75ED);
        paint.setShader(null);
        rect(canvas, 46, 67, 28, 6, 3, 0xFFDEEFFF);
        edge(0xFF5EB4FF, 2.4f);
        stroke(canvas, 12, 18, 12, 30);
        stroke(canvas, 6, 24, 18, 24);
        stroke(canvas, 109, 38, 109, 46);
        stroke(canvas, 105, 42, 113, 42);
        paint.setColor(0xFFFFBD50);
        // The circles are filled, so the stroke style set by edge is switched back.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(42, 12, 3, paint);
        canvas.drawCircle(6, 53, 2.7f, paint);
    }

    void folder(Canvas canvas) {
        rect(canvas, 1, 5, 22, 16, 2.4f, 0xFF469CFC);
        rect(canvas, 1, 3, 10, 5, 1.6f, 0xFF469CFC);
        rect(canvas, 2.4f, 6.4f, 19.2f, 9, 1, 0xFFE9F6FF);
        paint.setShader(new LinearGradient(7, 8, 14, 22, 0xFF37A9FF, 0xFF1757DA, Shader.TileMode.CLAMP));
        rect(canvas, 0.5f, 8, 23, 13.5f, 2.2f, 0xFF2471EB);
        paint.setShader(null);
        // Only the logo kind gets the stroked arrow on top; edge is needed first because the rect
        // calls left the paint filling.
        if (kind.equals("logo")) {
            edge(0xFFFFFFFF, 1.6f);
            stroke(canvas, 12, 10.6f, 12, 18);
            stroke(canvas, 8.5f, 14.5f, 12, 18, 15.5f, 14.5f);
        }
    }

    void doc(Canvas canvas) {
        // Two overlapping rectangles, the second 0.1 units shorter, leave a thin strip of the
        // first color along the bottom edge.
        rect(canvas, 3, 1, 18, 22, 3, 0xFFEFAD37);
        rect(canvas, 3, 1, 18, 20.9f, 3, 0xFFFFCF61);
        rect(canvas, 10.5f, 1, 3, 21, 0.3f, 0xFF647E99);
        // Seven short bars, 3 units apart down the middle strip, start at y = 1, 4, and so on up
        // to 19.
        for (int tooth = 0; tooth < 7; tooth++) rect(canvas, 10.5f, 1 + tooth * 3, 3, 1.45f, 0.2f, 0xFFEAF0FA);
        rect(canvas, 9.6f, 11, 4.8f, 7.5f, 1, 0xFF466689);
        rect(canvas, 10.45f, 11.7f, 3.1f, 5.9f, 0.55f, 0xFFF8FBFF);
        rect(canvas, 11.2f, 15, 1.6f, 1.6f, 0.4f, 0xFF657F99);
    }

    void rect(Canvas canvas, float x, float y, float w, float h, float radius, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Converts width and height into the right and bottom edges that drawRoundRect expects;
        // radius is used for both corner axes.
        canvas.drawRoundRect(x, y, x + w, y + h, radius, radius, paint);
    }

    /**
     * Draws one open polyline through the given x, y pairs. It expects an even count of at least
     * two values, and a shape closes only when the caller repeats the first point, as the "where"
     * case does.
     */
    void stroke(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }
}
