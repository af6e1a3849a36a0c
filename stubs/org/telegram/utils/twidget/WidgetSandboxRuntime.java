// Stand-in for the native widget sandbox library behind WidgetSandboxNative (a JavaScript runtime
// with a gesture arbiter, which can't be loaded here): each session runs the bundle's runtime.js
// and the widget's script on the Rhino engine, on a worker thread of its own, and answers
// through WidgetSandboxBackend's callbacks (fonts, text widths, selectable text, recorded frames,
// events, Intl formatting, images, canvases) as the runtime asks. The arbiter decides tap, drag
// and hold from a press's positions and times.
package org.telegram.utils.twidget;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.SerializableCallable;
import org.telegram.messenger.FileLog;

/**
 * Gives each session and arbiter a handle from one shared counter. create turns width, density,
 * theme, locale, state and visibility into a JSON config and queues start on the session's single
 * worker thread. Every other session call except destroy posts a named runtime entry point to that
 * same thread, so these calls run in arrival order and only after start. Once start or an entry
 * point throws, widget is cleared, a dead signal goes to the backend and later posts do nothing.
 * destroy queues the Context exit before shutting the worker down.
 */
final class WidgetSandboxRuntime {

    private static final ConcurrentHashMap<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, Arbiter> arbiters = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private WidgetSandboxRuntime() {
    }

    /** One widget: its script's scope, used only on the session's worker thread. */
    private static final class Session {
        final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "widget-sandbox-js");
            thread.setDaemon(true);
            return thread;
        });
        final WidgetSandboxBackend backend;
        final float density;
        Context cx;
        Scriptable scope;
        Scriptable widget;

        Session(WidgetSandboxBackend backend, float density) {
            this.backend = backend;
            this.density = density;
        }

        void start(File bundle, String source, String config) {
            cx = Context.enter();
            cx.setInterpretedMode(true);
            cx.setLanguageVersion(Context.VERSION_ES6);
            scope = cx.initStandardObjects();
            Scriptable host = cx.newObject(scope);
            put(host, "createFont", 4, (c, s, self, a) -> numbers(c, s, backend.createFont(bytes(a[0]), (float) Context.toNumber(a[1]), (int) Context.toNumber(a[2]), Context.toBoolean(a[3]), new byte[0])));
            put(host, "textWidth", 2, (c, s, self, a) -> (double) backend.textWidth((int) Context.toNumber(a[0]), bytes(a[1])));
            put(host, "selectableText", 1, (c, s, self, a) -> {
                backend.selectableText(bytes(a[0]));
                return null;
            });
            put(host, "record", 5, (c, s, self, a) -> {
                try {
                    backend.record(bytes(a[0]), bytes(a[1]), Context.toNumber(a[2]), (int) Context.toNumber(a[3]), (int) Context.toNumber(a[4]), density, 0, 0, 0);
                } catch (org.json.JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                return null;
            });
            put(host, "signal", 2, (c, s, self, a) -> {
                backend.signal((int) Context.toNumber(a[0]), bytes(a[1]));
                return null;
            });
            put(host, "formatIntl", 1, (c, s, self, a) -> new String(backend.formatIntl(bytes(a[0])), StandardCharsets.UTF_8));
            put(host, "loadImage", 2, (c, s, self, a) -> numbers(c, s, backend.loadImage((int) Context.toNumber(a[0]), bytes(a[1]))));
            // Command words are 32-bit: colours above 0x7fffffff wrap, floats come as their bits.
            put(host, "canvasRun", 4, (c, s, self, a) -> {
                Object[] words = c.getElements((Scriptable) a[3]);
                int[] commands = new int[words.length];
                for (int i = 0; i < words.length; i++) {
                    commands[i] = (int) (long) Context.toNumber(words[i]);
                }
                backend.canvasRun((int) Context.toNumber(a[0]), (int) Context.toNumber(a[1]), (int) Context.toNumber(a[2]), commands);
                return null;
            });
            put(host, "canvasRead", 5, (c, s, self, a) -> {
                byte[] rgba = backend.canvasRead((int) Context.toNumber(a[0]), (int) Context.toNumber(a[1]), (int) Context.toNumber(a[2]), (int) Context.toNumber(a[3]), (int) Context.toNumber(a[4]));
                if (rgba == null) {
                    return null;
                }
                Object[] values = new Object[rgba.length];
                for (int i = 0; i < rgba.length; i++) {
                    values[i] = (double) (rgba[i] & 0xff);
                }
                return c.newArray(s, values);
            });
            ScriptableObject.putProperty(scope, "host", host);
            try {
                cx.evaluateString(scope, new String(Files.readAllBytes(new File(bundle, "runtime.js").toPath()), StandardCharsets.UTF_8), "runtime.js", 1, null);
                widget = (Scriptable) ScriptableObject.getProperty(scope, "widget");
                invoke("__init", config);
                cx.evaluateString(scope, source, "widget.js", 1, null);
                invoke("__ready");
            } catch (Exception e) {
                fail(e);
            }
        }

        private void put(Scriptable host, String name, int arity, SerializableCallable body) {
            ScriptableObject.putProperty(host, name, new LambdaFunction(scope, name, arity, body));
        }

        private static Object numbers(Context c, Scriptable s, float[] values) {
            if (values == null) {
                return null;
            }
            Object[] array = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                array[i] = (double) values[i];
            }
            return c.newArray(s, array);
        }

        private static byte[] bytes(Object value) {
            return Context.toString(value).getBytes(StandardCharsets.UTF_8);
        }

        private void invoke(String name, Object... args) {
            Function function = (Function) ScriptableObject.getProperty(widget, name);
            function.call(cx, scope, widget, args);
        }

        /** Runs a runtime entry point on the worker; a script that fails is reported dead. */
        void post(String name, Object... args) {
            worker.execute(() -> {
                if (widget == null) {
                    return;
                }
                try {
                    invoke(name, args);
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        private void fail(Exception e) {
            FileLog.e(e);
            widget = null;
            backend.signal(4, ("{\"dead\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8));
        }

        void close() {
            worker.execute(() -> {
                widget = null;
                Context.exit();
            });
            worker.shutdown();
        }
    }

    static long create(byte[] bundlePath, byte[] source, byte[] theme, float widthDp, float density, int cpuMultiplier,
                       byte[] locale, byte[] params, byte[] state, byte[] strings, boolean visible, WidgetSandboxBackend backend) {
        String config;
        try {
            config = new JSONObject().put("width", widthDp).put("density", density)
                    .put("theme", new JSONObject(new String(theme, StandardCharsets.UTF_8)))
                    .put("locale", new String(locale, StandardCharsets.UTF_8))
                    .put("state", new JSONObject(new String(state, StandardCharsets.UTF_8)))
                    .put("visible", visible).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        long handle = lastHandle.incrementAndGet();
        Session session = new Session(backend, density);
        sessions.put(handle, session);
        File bundle = new File(new String(bundlePath, StandardCharsets.UTF_8));
        String script = new String(source, StandardCharsets.UTF_8);
        session.worker.execute(() -> session.start(bundle, script, config));
        return handle;
    }

    private static void post(long handle, String name, Object... args) {
        Session session = sessions.get(handle);
        if (session != null) {
            session.post(name, args);
        }
    }

    static void destroy(long handle) {
        Session session = sessions.remove(handle);
        if (session != null) {
            session.close();
        }
    }

    static void width(long handle, float widthDp) {
        post(handle, "__width", (double) widthDp);
    }

    static void visible(long handle, boolean visible) {
        post(handle, "__visible", visible);
    }

    static void tick(long handle, float timeMillis, boolean animation, boolean paint, boolean force) {
        post(handle, "__tick", (double) timeMillis, animation, paint, force);
    }

    static void safeArea(long handle, byte[] safeArea) {
        post(handle, "__safeArea", new String(safeArea, StandardCharsets.UTF_8));
    }

    static void theme(long handle, byte[] theme) {
        post(handle, "__theme", new String(theme, StandardCharsets.UTF_8));
    }

    static void data(long handle, byte[] data) {
        post(handle, "__data", new String(data, StandardCharsets.UTF_8));
    }

    static void touch(long handle, int phase, float x, float y, int pointerId, boolean primary, boolean mouse, int modifiers, int buttons) {
        post(handle, "__touch", (double) phase, (double) x, (double) y, (double) pointerId, primary);
    }

    static void hover(long handle, int action, float x, float y, int modifiers) {
        post(handle, "__hover", (double) action, (double) x, (double) y);
    }

    static void repaint(long handle) {
        post(handle, "__repaint");
    }

    static void answerRequest(long handle, long id, int status, byte[] answer) {
        post(handle, "__answer", (double) id, (double) status, answer == null ? null : new String(answer, StandardCharsets.UTF_8));
    }

    /**
     * A press: a down starts it and arms the hold at 500 ms; moving 8 dp away makes it a drag; an
     * up before either is a tap (a double tap when within 300 ms and 24 dp of the last tap).
     * Outcomes pack the button state (1 pressed, 2 ended) in bits 0-1, the source (1 press,
     * 4 hold) in bits 2-4, the long-press flag in bit 5, the phase (0 down, 1 tap, 2 drag,
     * 3 hold released) in bits 6-8 and the double-tap flag in bit 11; -1 is no change.
     */
    private static final class Arbiter {
        static final double HOLD_MS = 500, SLOP_DP = 8, DOUBLE_TAP_MS = 300, DOUBLE_TAP_DP = 24;
        boolean pressed, dragged, held;
        double downX, downY, deadline = -1;
        double lastTapX, lastTapY, lastTapTime = -1;

        static int outcome(int button, int source, boolean longPress, int phase, boolean doubleTap) {
            return button | source << 2 | (longPress ? 0x20 : 0) | phase << 6 | (doubleTap ? 0x800 : 0);
        }

        int down(double x, double y, double time, boolean mouse) {
            pressed = true;
            dragged = held = false;
            downX = x;
            downY = y;
            deadline = mouse ? -1 : time + HOLD_MS;
            boolean doubleTap = lastTapTime >= 0 && time - lastTapTime < DOUBLE_TAP_MS && Math.hypot(x - lastTapX, y - lastTapY) < DOUBLE_TAP_DP;
            return outcome(1, 1, false, 0, doubleTap);
        }

        int move(double x, double y) {
            if (!pressed || dragged || held || Math.hypot(x - downX, y - downY) <= SLOP_DP) {
                return -1;
            }
            dragged = true;
            deadline = -1;
            return outcome(2, 1, false, 2, false);
        }

        int up(double x, double y, double time) {
            if (!pressed) {
                return -1;
            }
            pressed = false;
            deadline = -1;
            if (held) {
                return outcome(2, 4, false, 3, false);
            }
            if (dragged || Math.hypot(x - downX, y - downY) > SLOP_DP) {
                return outcome(2, 1, false, 2, false);
            }
            lastTapX = x;
            lastTapY = y;
            lastTapTime = time;
            return outcome(2, 1, false, 1, false);
        }

        int tick(double time) {
            if (!pressed || deadline < 0 || time < deadline) {
                return -1;
            }
            held = true;
            deadline = -1;
            return outcome(1, 4, true, 0, false);
        }
    }

    static long arbiterCreate() {
        long handle = lastHandle.incrementAndGet();
        arbiters.put(handle, new Arbiter());
        return handle;
    }

    static void arbiterDestroy(long arbiter) {
        arbiters.remove(arbiter);
    }

    static int arbiterDown(long arbiter, double x, double y, double time, boolean claimed, boolean vertical, boolean hold, boolean mouse, int button) {
        Arbiter a = arbiters.get(arbiter);
        return a == null ? -1 : a.down(x, y, time, mouse);
    }

    static int arbiterMove(long arbiter, double x, double y, double time) {
        Arbiter a = arbiters.get(arbiter);
        return a == null ? -1 : a.move(x, y);
    }

    static int arbiterUp(long arbiter, double x, double y, double time) {
        Arbiter a = arbiters.get(arbiter);
        return a == null ? -1 : a.up(x, y, time);
    }

    static int arbiterTick(long arbiter, double time) {
        Arbiter a = arbiters.get(arbiter);
        return a == null ? -1 : a.tick(time);
    }

    static double arbiterHoldDeadline(long arbiter) {
        Arbiter a = arbiters.get(arbiter);
        return a == null ? -1 : a.deadline;
    }

    static void arbiterCancel(long arbiter) {
        Arbiter a = arbiters.get(arbiter);
        if (a != null) {
            a.pressed = false;
            a.deadline = -1;
        }
    }
}
