/*
 * Simulates and paints short-lived glowing four-pointed stars on a Canvas. The emit methods add
 * particles with a start point, direction, speed, size, lifetime and drag. draw must be called
 * each frame: it advances every particle by the real time since the last frame, fades, shrinks and
 * spins it, and drops those past their lifetime. hasParticles reports whether any remain,
 * including ones still waiting to start.
 */
package org.telegram.ui.Wallet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;

final class ParticleEmitter {

    /**
     * Live and delayed particles; draw removes them as they expire.
     */
    private final ArrayList particles = new ArrayList<>();
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    /**
     * Uptime of the previous draw, or of the first spawn into an empty list, so the first step
     * does not span idle time.
     */
    private long lastUptime;

    /**
     * Position in pixels, velocity in pixels per second, angle in degrees with spin in degrees per
     * second, lifetime and age in seconds; a negative age delays the start.
     */
    private static class Particle {
        float posX;
        float posY;
        float velX;
        float velY;
        float size;
        float alpha = 1f;
        float lifetime;
        float age;
        float drag;
        float angle;
        float spin;
        int color;
    }

    ParticleEmitter() {
        // 角が丸い四芒星
        starPath.moveTo(0, -1);
        // Unit-radius shape centered on the origin; draw scales it to the particle size.
        starPath.quadTo(0.12f, -0.12f, 1, 0);
        starPath.quadTo(0.12f, 0.12f, 0, 1);
        starPath.quadTo(-0.12f, 0.12f, -1, 0);
        starPath.quadTo(-0.12f, -0.12f, 0, -1);
        starPath.close();
    }

    /**
     * One entry is picked at random for each spawned particle.
     */
    private static final int[] COLORS = {
            0xFF0A3CE0,
            0xFF0057FF,
            0xFF1E7BFF,
            0xFF34A8FF,
            0xFF63D2FF,
            0xFF9BE9FF,
    };

    // ランダム範囲
    private float randomRange(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    // 粒子を1つ発射・登録
    private Particle spawn(float x, float y, float angle, float speed, float size, float lifetime, float drag) {
        // Resets the clock when the list is empty so the first draw after idle measures a small
        // dt.
        if (particles.isEmpty()) {
            lastUptime = SystemClock.uptimeMillis();
        }
        Particle p = new Particle();
        p.posX = x;
        p.posY = y;
        // This angle is in radians, unlike the rotation angle set below in degrees.
        p.velX = (float) Math.cos(angle) * speed;
        p.velY = (float) Math.sin(angle) * speed;
        p.size = size;
        p.lifetime = lifetime;
        p.drag = drag;
        p.color = COLORS[random.nextInt(COLORS.length)];
        p.angle = randomRange(0, 90);
        p.spin = randomRange(-180, 180);
        particles.add(p);
        return p;
    }

    // 全方向へ一斉に広がる粒子を放出する
    void emitBurst(float x, float y) {
        float density = AndroidUtilities.density;
        int count = 28;
        // 28 particles in random directions at 60 to 300 dp per second, each living 0.5 to 0.9 s.
        for (int i = 0; i < count; i++) {
            float angle = randomRange(0, (float) (Math.PI * 2));
            float speed = randomRange(60, 300) * density;
            float size = randomRange(2.5f, 6f) * density;
            spawn(x, y, angle, speed, size, randomRange(0.5f, 0.9f), 3f);
        }
    }

    // 左向きに集中して噴き出す粒子を放出する
    void emitSpray(float x, float y) {
        float density = AndroidUtilities.density;
        int count = 56;
        for (int i = 0; i < count; i++) {
            float angle;
            float speed;
            // Of the 56 particles, rolls 0-6 give 41 in the main stream, 7-8 give 10 fanned up and
            // down, and roll 9 gives 5 in any direction.
            int roll = i % 10;
            if (roll <= 6) {
                // 主流: 左方向に狭く速く
                angle = randomRange(-0.3f, 0.3f) + (float) Math.PI;
                speed = randomRange(140, 560) * density;
            } else if (roll <= 8) {
                // 左方向から上下に広がる
                angle = (random.nextBoolean() ? 1 : -1) * randomRange(0.5f, 1.4f) + (float) Math.PI;
                speed = randomRange(60, 240) * density;
            } else {
                // 全方向へ少量
                angle = randomRange(0, (float) (Math.PI * 2));
                speed = randomRange(40, 160) * density;
            }
            float size = randomRange(2.2f, 6.5f) * density;
            spawn(x, y, angle, speed, size, randomRange(0.8f, 1.4f), 2.4f);
        }
    }

    void clear() {
        particles.clear();
    }

    void draw(Canvas canvas) {
        long uptime = SystemClock.uptimeMillis();
        // Capped at 0.033 s so a long gap between frames moves particles by at most one roughly 30
        // fps step.
        float dt = Math.min(0.033f, (uptime - lastUptime) / 1000f);
        lastUptime = uptime;
        // Iterating backwards lets remove(i) run without skipping the next element.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = (Particle) particles.get(i);
            p.age += dt;
            // Delayed particles wait, neither moving nor drawing, until their age reaches 0.
            if (p.age < 0) {
                continue;
            }
            if (p.age >= p.lifetime) {
                particles.remove(i);
                continue;
            }
            // 空気抵抗で減速する
            float damping = (float) Math.exp(-p.drag * dt);
            p.velX *= damping;
            p.velY *= damping;
            p.posX += p.velX * dt;
            p.posY += p.velY * dt;
            p.angle += p.spin * dt;
            float t = p.age / p.lifetime;
            // smoothstep: 後半でふわっとフェードする
            float k = Math.max(0f, Math.min(1f, (t - 0.35f) / 0.65f));
            // k stays 0 until t = 0.35, so fade is 1; at t = 0.675, k = 0.5 and fade = 0.5.
            float fade = 1f - (k * k * (3f - 2f * k));
            // 出だしでフェードインし、後半でフェードアウトする
            float alpha = p.alpha * Math.min(1f, t * 8f) * fade;
            // Fade-in is complete at t = 0.125; the particle shrinks to half its size by the end
            // of its life.
            float scale = p.size * (1f - t * 0.5f);
            int save = canvas.save();
            canvas.translate(p.posX, p.posY);
            canvas.rotate(p.angle);
            canvas.scale(scale, scale);
            // グロー
            paint.setColor(p.color);
            // 20.4 is 8% of 255, giving a faint halo of radius 1.4 around the unit star.
            paint.setAlpha(Math.round(20.4f * alpha));
            canvas.drawCircle(0, 0, 1.4f, paint);
            // コア
            paint.setAlpha(Math.round(255 * alpha));
            canvas.drawPath(starPath, paint);
            canvas.restoreToCount(save);
        }
    }

    boolean hasParticles() {
        return !particles.isEmpty();
    }

    // 左右へ流れる星を時間差で放出する（既存の粒子は消去する）
    void emitStars(float x, float y) {
        // Clearing first removes existing particles and makes the next spawn reset the clock.
        clear();
        float density = AndroidUtilities.density;
        int count = 48;
        for (int i = 0; i < count; i++) {
            // Each step spawns one particle heading left and one heading right, each within ±0.6
            // rad, 96 in all.
            for (int dir = -1; dir <= 1; dir += 2) {
                float base = (dir < 0 ? (float) Math.PI : 0) + randomRange(-0.6f, 0.6f);
                float offsetY = randomRange(-3f, 3f) * density;
                float speed = randomRange(150, 310) * density;
                float size = randomRange(1.3f, 3.2f) * density;
                Particle p = spawn(x, y + offsetY, base, speed, size,
                        randomRange(0.65f, 1.05f), 1.8f);
                p.color = 0xFF9BDEFF;
                p.alpha = randomRange(0.3f, 1f);
                // Staggers the starts: pair i begins i*6 ms late, so the last pair starts about
                // 0.28 s after the first.
                p.age = -i * 0.006f;
            }
        }
    }

    // その場から小さく漂う粒子を1つ放出する
    void emitOne(float x, float y) {
        float density = AndroidUtilities.density;
        spawn(x, y, randomRange(0, (float) (Math.PI * 2)), randomRange(0, 28) * density,
                randomRange(1.5f, 3.5f) * density, randomRange(0.35f, 0.6f), 2f);
    }
}
