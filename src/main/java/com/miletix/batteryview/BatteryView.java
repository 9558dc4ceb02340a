package com.miletix.batteryview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery icon: an outlined body with a cap on the right, filled from the left to the level
 * given to setBatteryLevel (0 to 100). The fill turns red at 15 or below. It starts at 50, the
 * level MainActivity assumes before the shirt's first report.
 */
public class BatteryView extends View {
    private static final int LOW_LEVEL = 15;

    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level = 50;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(Color.DKGRAY);
        fill.setStyle(Paint.Style.FILL);
    }

    public void setBatteryLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(2f, getHeight() / 12f);
        float cap = getWidth() / 10f;
        float right = getWidth() - cap;
        outline.setStrokeWidth(stroke);
        canvas.drawRect(stroke / 2, stroke / 2, right - stroke / 2, getHeight() - stroke / 2, outline);
        fill.setColor(Color.DKGRAY);
        canvas.drawRect(right, getHeight() / 3f, getWidth(), getHeight() * 2 / 3f, fill);
        fill.setColor(level <= LOW_LEVEL ? Color.RED : Color.rgb(76, 175, 80));
        float inner = right - 2 * stroke;
        canvas.drawRect(stroke * 1.5f, stroke * 1.5f, stroke * 1.5f + (inner - stroke) * level / 100f,
                getHeight() - stroke * 1.5f, fill);
    }
}
