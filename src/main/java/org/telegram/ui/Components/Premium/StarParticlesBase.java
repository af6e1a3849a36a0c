package org.telegram.ui.Components.Premium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;
import java.util.Random;

/**
 * A view of drifting, twinkling star particles. Subclasses set up {@link #drawable} in
 * {@link #configure()} (called from {@link #setup()}) and may limit the width the stars use.
 */
public class StarParticlesBase extends View {

    protected Drawable drawable;

    public StarParticlesBase(Context context) {
        super(context);
    }

    /** Builds the particles: runs {@link #configure()}, which must create and init the drawable. */
    protected void setup() {
        configure();
        if (drawable == null) {
            drawable = new Drawable(50);
            drawable.init();
        }
    }

    protected void configure() {
        drawable = new Drawable(50);
        drawable.init();
    }

    protected int getStarsRectWidth() {
        return getMeasuredWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        boolean wasEmpty = drawable.rect.isEmpty();
        drawable.rect.set(0, 0, getStarsRectWidth(), getMeasuredHeight());
        if (wasEmpty && !drawable.rect.isEmpty()) {
            drawable.init();
        }
        drawable.draw(canvas);
        postInvalidateOnAnimation();
    }

    /** The particles themselves: where they start, how they move and how they are painted. */
    public static class Drawable {
        public final RectF rect = new RectF();
        public final int count;
        /** Seed of the particles' random layout. */
        public int type;
        public boolean roundEffect = true;
        public boolean useRotate;
        public boolean useBlur;
        public boolean checkBounds;
        public boolean isCircle = true;
        public boolean useScale;
        public boolean startFromCenter;
        public float centerOffsetY;
        /** Paint for the particle with this index (its colour filter tints the star), or null. */
        public Utilities.CallbackReturn<Integer, Paint> paintProvider;
        /** Star sizes in dp. */
        public int size1 = 14, size2 = 12, size3 = 10;
        /** Colour key used when there is no paint provider. */
        public int colorKey = Theme.key_windowBackgroundWhiteBlackText;

        private final ArrayList<Particle> particles = new ArrayList<>();
        private final Bitmap[] stars = new Bitmap[3];
        private final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Random random;
        private long lastTime;

        public Drawable(int count) {
            this.count = count;
        }

        private static final class Particle {
            float x, y, vx, vy, life, lifeTime, rotation, scale;
            int sizeIndex, index;
        }

        public void init() {
            random = new Random(type);
            int[] sizes = {size1, size2, size3};
            for (int i = 0; i < 3; i++) {
                stars[i] = makeStar(AndroidUtilities.dp(sizes[i]));
            }
            particles.clear();
            for (int i = 0; i < count; i++) {
                Particle p = new Particle();
                p.index = i;
                spawn(p, true);
                particles.add(p);
            }
        }

        private Bitmap makeStar(int size) {
            size = Math.max(2, size);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffffff);
            if (useBlur) {
                paint.setAlpha(200);
            }
            float c = size / 2f;
            Path path = new Path();
            path.moveTo(c, 0);
            path.quadTo(c, c, size, c);
            path.quadTo(c, c, c, size);
            path.quadTo(c, c, 0, c);
            path.quadTo(c, c, c, 0);
            path.close();
            canvas.drawPath(path, paint);
            return bitmap;
        }

        private void spawn(Particle p, boolean initial) {
            float w = Math.max(1, rect.width()), h = Math.max(1, rect.height());
            float cx = rect.centerX(), cy = rect.centerY() + centerOffsetY;
            double angle = random.nextDouble() * Math.PI * 2;
            float speed = AndroidUtilities.dp(8 + random.nextInt(20));
            if (startFromCenter && !initial) {
                p.x = cx;
                p.y = cy;
            } else if (isCircle) {
                float r = (float) Math.sqrt(random.nextFloat()) * Math.min(w, h) / 2f;
                p.x = cx + (float) Math.cos(angle) * r;
                p.y = cy + (float) Math.sin(angle) * r;
            } else {
                p.x = rect.left + random.nextFloat() * w;
                p.y = rect.top + random.nextFloat() * h;
            }
            p.vx = (float) Math.cos(angle) * speed;
            p.vy = (float) Math.sin(angle) * speed;
            p.lifeTime = 2000 + random.nextInt(2000);
            p.life = initial ? random.nextFloat() * p.lifeTime : 0;
            p.sizeIndex = random.nextInt(3);
            p.rotation = useRotate ? random.nextFloat() * 360 : 0;
            p.scale = 1f;
        }

        public void draw(Canvas canvas) {
            if (stars[0] == null) {
                init();
            }
            long now = SystemClock.elapsedRealtime();
            float dt = lastTime == 0 ? 0 : Math.min(64, now - lastTime);
            lastTime = now;
            int fallbackColor = Theme.getColor(colorKey);
            for (Particle p : particles) {
                p.life += dt;
                p.x += p.vx * dt / 1000f;
                p.y += p.vy * dt / 1000f;
                if (useRotate) {
                    p.rotation += dt * 0.05f;
                }
                boolean outside = checkBounds && !rect.contains(p.x, p.y);
                if (p.life >= p.lifeTime || outside) {
                    spawn(p, false);
                }
                float t = p.life / p.lifeTime;
                float alpha = roundEffect ? (float) Math.sin(Math.PI * t) : 1f - t;
                float scale = useScale ? 0.4f + 0.6f * (float) Math.sin(Math.PI * t) : 1f;
                Paint paint = paintProvider != null ? paintProvider.run(p.index) : null;
                if (paint == null) {
                    paint = defaultPaint;
                    defaultPaint.setColorFilter(new android.graphics.PorterDuffColorFilter(fallbackColor, android.graphics.PorterDuff.Mode.SRC_IN));
                }
                int oldAlpha = paint.getAlpha();
                paint.setAlpha((int) (255 * Math.max(0f, Math.min(1f, alpha))));
                Bitmap star = stars[p.sizeIndex];
                canvas.save();
                canvas.translate(p.x, p.y);
                canvas.rotate(p.rotation);
                canvas.scale(scale, scale);
                canvas.drawBitmap(star, -star.getWidth() / 2f, -star.getHeight() / 2f, paint);
                canvas.restore();
                paint.setAlpha(oldAlpha);
            }
        }
    }
}
