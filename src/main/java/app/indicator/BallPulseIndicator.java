/*
 * Draws three filled circles in a row, centred in the bounds, each scaled by its own entry in
 * scaleFloats, and creates three endlessly repeating animators that write those entries. Each
 * animator update stores one dot's scale and invalidates, so the next draw uses the new sizes; the
 * staggered start delays make the dots shrink and grow one after another.
 */
package app.indicator;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class BallPulseIndicator extends Indicator
{
    /**
     * One scale per dot, left to right; it starts at 1 so the dots show full size before any
     * animator runs.
     */
    public float[] scaleFloats;
    
    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        // Three diameters plus two 4-pixel gaps fill the shorter side: for 100 by 100 bounds,
        // radius is (100 - 8) / 6 ≈ 15.33 and the centres fall near 15.33, 50 and 84.67.
        final float radius = (Math.min(this.drawBounds.width(), this.drawBounds.height()) - 8.0f) / 6.0f;
        float x = this.drawBounds.width() / 2;
        x -= 2.0f * radius + 4.0f;
        final float y = this.drawBounds.height() / 2;
        int index = 0;
        while (index < 3) {
            canvas.save();
            canvas.translate(x + 2.0f * radius * index + 4.0f * index, y);
            // Scaling happens after the translate, so each dot shrinks around its own centre.
            canvas.scale(this.scaleFloats[index], this.scaleFloats[index]);
            canvas.drawCircle(0.0f, 0.0f, radius, paint);
            canvas.restore();
            ++index;
        }
    }
    
    public BallPulseIndicator() {
        this.scaleFloats = new float[] { 1.0f, 1.0f, 1.0f };
    }
    
    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        final ArrayList<ValueAnimator> animators = new ArrayList<ValueAnimator>();
        final int[] delays = { 120, 240, 360 };
        int index = 0;
        while (index < 3) {
            final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.3f, 1.0f);
            animator.setDuration(750L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setStartDelay((long)delays[index]);
            final int dot = index;
            final ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    BallPulseIndicator.this.scaleFloats[dot] = (float)animation.getAnimatedValue();
                    BallPulseIndicator.this.invalidateSelf();
                }
            };
            this.updateListeners.put(animator, listener);
            animators.add(animator);
            ++index;
        }
        return animators;
    }
}
