package d.e.a;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base for animated drawables: subclasses supply the animators in b() and the drawing in a(); n
 * holds the current bounds.
 */
public abstract class a_2 extends Drawable implements Animatable {
    public static final Rect j;
    public Rect n;
    public int m;
    public boolean o;
    public HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener> k;
    public ArrayList<ValueAnimator> l;
    public Paint p;
    
    public abstract void a(final Canvas canvas, final Paint paint);
    
    @Override
    public void onBoundsChange(final Rect rect) {
        super.onBoundsChange(rect);
        // A copy is taken so later changes to the caller's rect do not move the drawing.
        this.n = new Rect(rect.left, rect.top, rect.right, rect.bottom);
    }
    
    public a_2() {
        this.k = new HashMap<ValueAnimator, ValueAnimator.AnimatorUpdateListener>();
        this.m = 255;
        // Until the first bounds change, n is an empty shared rect, so subclasses see zero width
        // and height.
        this.n = a_2.j;
        (this.p = new Paint()).setColor(-1);
        this.p.setStyle(Paint.Style.FILL);
        this.p.setAntiAlias(true);
    }
    
    @Override
    public void setColorFilter(final ColorFilter filter) {
    }
    
    @Override
    public boolean isRunning() {
        // Only the first animator is checked; l must be set by start() before this is called, or
        // it throws.
        final Iterator<ValueAnimator> iterator = this.l.iterator();
        if (iterator.hasNext()) {
            return iterator.next().isRunning();
        }
        return false;
    }
    
    public abstract ArrayList<ValueAnimator> b();
    
    @Override
    public int getOpacity() {
        // Returns -1, the value of PixelFormat.TRANSLUCENT.
        return -1;
    }
    
    @Override
    public void stop() {
        if (this.l != null) {
            for (final ValueAnimator animator : this.l) {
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
        this.a(canvas, this.p);
    }
    
    @Override
    public void setAlpha(final int alpha) {
        // The alpha is only stored; nothing here applies it to the paint.
        this.m = alpha;
    }
    
    @Override
    public void start() {
        // the animators are created once, on the first start
        if (!this.o) {
            this.l = this.b();
            this.o = true;
        }
        if (this.l == null) {
            return;
        }
        final Iterator<ValueAnimator> iterator = this.l.iterator();
        // The first animator stands for the whole set: if it has started, start() does nothing
        // more.
        if ((iterator.hasNext() ? iterator.next().isStarted() : false)) {
            return;
        }
        int index = 0;
        while (index < this.l.size()) {
            final ValueAnimator animator = this.l.get(index);
            // Listeners are kept apart in k and re-added on each start, because stop() strips
            // them.
            final ValueAnimator.AnimatorUpdateListener listener = this.k.get(animator);
            if (listener != null) {
                animator.addUpdateListener(listener);
            }
            animator.start();
            ++index;
        }
        this.invalidateSelf();
    }
    
    @Override
    public int getAlpha() {
        return this.m;
    }
    
    static {
        j = new Rect();
    }
}
