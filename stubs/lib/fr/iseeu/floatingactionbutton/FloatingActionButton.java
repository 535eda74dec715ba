// Stand-in for the fr.iseeu FloatingActionButton library: a round "+" button drawn in code.
package fr.iseeu.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A filled circle in the theme's accent colour with a white "+", 56dp unless the layout sets a
 * size. hide(true) hides it, hide(false) shows it again.
 */
public class FloatingActionButton extends View {
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plus = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        boolean themed = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        circle.setColor(themed ? accent.data : Color.rgb(0x00, 0x96, 0x88));
        plus.setColor(Color.WHITE);
        plus.setStrokeCap(Paint.Cap.ROUND);
        plus.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, circle);
        float arm = radius / 3f;
        canvas.drawLine(cx - arm, cy, cx + arm, cy, plus);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, plus);
    }

    /** Hides the button (GONE) when hide is true, shows it (VISIBLE) when false. */
    public void hide(boolean hide) {
        setVisibility(hide ? GONE : VISIBLE);
    }
}
