package d.e.a.c;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Three dots in a row, each pulsing in scale with its own start delay.
 */
public class a_2 extends d.e.a.a_2
{
    public float[] q;
    
    @Override
    public void a(final Canvas canvas, final Paint paint) {
        // Three diameters plus two 4-pixel gaps fill the shorter side; for 80 px, radius = (80 -
        // 8) / 6 = 12.
        final float radius = (Math.min(this.n.width(), this.n.height()) - 8.0f) / 6.0f;
        float x = this.n.width() / 2;
        // Moves from the centre to the first dot, one diameter plus a gap to the left.
        x -= 2.0f * radius + 4.0f;
        final float y = this.n.height() / 2;
        int index = 0;
        while (index < 3) {
            canvas.save();
            canvas.translate(x + 2.0f * radius * index + 4.0f * index, y);
            canvas.scale(this.q[index], this.q[index]);
            canvas.drawCircle(0.0f, 0.0f, radius, paint);
            canvas.restore();
            ++index;
        }
    }
    
    public a_2() {
        this.q = new float[] { 1.0f, 1.0f, 1.0f };
    }
    
    @Override
    public ArrayList<ValueAnimator> b() {
        final ArrayList<ValueAnimator> animators = new ArrayList<ValueAnimator>();
        final int[] delays = { 120, 240, 360 };
        int index = 0;
        while (index < 3) {
            // The scale goes 1 to 0.3 and back in 750 ms, repeating forever.
            final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.3f, 1.0f);
            animator.setDuration(750L);
            animator.setRepeatCount(-1);
            animator.setStartDelay((long)delays[index]);
            // The loop index is copied into a final local so the listener can capture it.
            final int dot = index;
            final ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    a_2.this.q[dot] = (float)animation.getAnimatedValue();
                    a_2.this.invalidateSelf();
                }
            };
            this.k.put(animator, listener);
            animators.add(animator);
            ++index;
        }
        return animators;
    }
}
