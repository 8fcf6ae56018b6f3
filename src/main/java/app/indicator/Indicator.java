package app.indicator;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base for animated drawables: subclasses supply the animators in onCreateAnimators() and the
 * drawing in draw(canvas, paint); drawBounds holds the current bounds.
 */
public abstract class Indicator extends Drawable implements Animatable {
    /**
     * Shared by every instance until bounds are set, so it must never be changed in place.
     */
    public static final Rect ZERO_BOUNDS_RECT;
    public Rect drawBounds;
    public int alpha;
    /**
     * Set after the first onCreateAnimators() even when that returns null, so a null list is never
     * asked for again.
     */
    public boolean hasAnimators;
    /**
     * Subclasses fill this in onCreateAnimators(), one listener per animator; start() looks
     * listeners up here.
     */
    public HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener> updateListeners;
    public ArrayList<ValueAnimator> animators;
    public Paint paint;
    
    /**
     * Subclasses draw in drawBounds coordinates with the paint they are given.
     */
    public abstract void draw(final Canvas canvas, final Paint paint);
    
    @Override
    public void onBoundsChange(final Rect rect) {
        super.onBoundsChange(rect);
        // A copy is taken so later changes to the caller's rect do not move the drawing.
        this.drawBounds = new Rect(rect.left, rect.top, rect.right, rect.bottom);
    }
    
    public Indicator() {
        this.updateListeners = new HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener>();
        // 255 is fully opaque; the value is only reported back by getAlpha().
        this.alpha = 255;
        // Till bounds are first set, drawBounds is the empty shared rect: subclasses see zero width
        // and height.
        this.drawBounds = Indicator.ZERO_BOUNDS_RECT;
        (this.paint = new Paint()).setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setAntiAlias(true);
    }
    
    @Override
    public void setColorFilter(final ColorFilter filter) {
    }
    
    @Override
    public boolean isRunning() {
        // Only the first animator is checked; start() must set animators before this is called, or
        // it throws.
        final Iterator<ValueAnimator> iterator = this.animators.iterator();
        if (iterator.hasNext()) {
            return iterator.next().isRunning();
        }
        return false;
    }
    
    public abstract ArrayList<ValueAnimator> onCreateAnimators();
    
    @Override
    public int getOpacity() {
        // Reported as translucent whatever the subclass draws.
        return PixelFormat.TRANSLUCENT;
    }
    
    @Override
    public void stop() {
        // stop() before the first start() finds animators null and does nothing.
        if (this.animators != null) {
            for (final ValueAnimator animator : this.animators) {
                // Null entries and animators that never started are left alone.
                if (animator != null && animator.isStarted()) {
                    // Update listeners are removed before end(), so the final value does not
                    // trigger another redraw.
                    animator.removeAllUpdateListeners();
                    animator.end();
                }
            }
        }
    }
    
    @Override
    public void draw(final Canvas canvas) {
        // The drawable's own paint (white, filled, anti-aliased) is what subclasses receive.
        this.draw(canvas, this.paint);
    }
    
    @Override
    public void setAlpha(final int alpha) {
        // The alpha is only stored; nothing here applies it to the paint.
        this.alpha = alpha;
    }
    
    @Override
    public void start() {
        // the animators are created once, on the first start
        if (!this.hasAnimators) {
            this.animators = this.onCreateAnimators();
            this.hasAnimators = true;
        }
        if (this.animators == null) {
            return;
        }
        final Iterator<ValueAnimator> iterator = this.animators.iterator();
        // The first animator stands for the whole set: if it has started, start() does nothing
        // more.
        if ((iterator.hasNext() ? iterator.next().isStarted() : false)) {
            return;
        }
        int index = 0;
        while (index < this.animators.size()) {
            final ValueAnimator animator = this.animators.get(index);
            // Listeners are kept in updateListeners, re-added on each start, because stop() strips
            // them.
            final ValueAnimator.AnimatorUpdateListener listener = this.updateListeners.get(animator);
            if (listener != null) {
                animator.addUpdateListener(listener);
            }
            // Each start() applies the animator's start delay again.
            animator.start();
            ++index;
        }
        // Redraws at once so the first frame appears without waiting for an animator update.
        this.invalidateSelf();
    }
    
    @Override
    public int getAlpha() {
        return this.alpha;
    }
    
    static {
        ZERO_BOUNDS_RECT = new Rect();
    }
}
