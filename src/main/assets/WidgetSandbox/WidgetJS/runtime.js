// The widget runtime: the API a widget's script is written against, over the sandbox's host
// calls (host.createFont, host.textWidth, host.selectableText, host.record, host.signal,
// host.formatIntl, host.loadImage, host.canvasRun, host.canvasRead).
//
// A widget script sets widget.render(g) (draws with g.rect, g.circle, g.text in dp and returns
// its height in dp) and may set widget.onTap(x, y) and widget.onData(data). It reads
// widget.width, widget.theme, widget.data ({chatData, publicData}), widget.context,
// widget.safeArea (insets in dp) and widget.locale, calls widget.invalidate() after a change
// and widget.query(text, callback) to ask its bot (callback(status, answer): status 0 is an
// answer, other values a failure), widget.walletCall(call, callback) for a wallet call and
// widget.toast(text) to show a message. widget.formatIntl(kind, value, opts) formats a number or
// date for widget.locale, widget.loadImage(uri) loads a data: URI image ({id, width, height}, or
// null), widget.canvasRun(id, width, height, commands) draws a command stream (32-bit words,
// floats as their bits) to a canvas and widget.canvasRead(id, x, y, width, height) reads its RGBA
// bytes back.
var widget = (function () {
    var EVENT_INVALIDATE = 2, EVENT_GESTURE = 3, EVENT_RENDERED = 4, EVENT_TICK_READY = 6,
        EVENT_MESSAGE = 11, EVENT_REQUEST = 12, EVENT_TEXT = 13, EVENT_CALL = 19;
    var TAP_SLOP = 10;
    var w = {width: 0, density: 1, theme: {}, data: {}, context: {}, safeArea: {}, locale: 'en-US', visible: false};
    var dirty = true, invalidatePending = false, rendered = false, started = false;
    var fonts = {}, queries = {}, nextQuery = 1, nextImage = 1, press = null;

    function parse(text, fallback) {
        try {
            return text ? JSON.parse(text) : fallback;
        } catch (e) {
            return fallback;
        }
    }

    // '#rgb', '#rrggbb' or '#aarrggbb' as the unsigned ARGB number the recorder reads.
    function color(value, fallback) {
        var hex = String(value || fallback || '#000000').replace('#', '');
        if (hex.length === 3) {
            hex = hex[0] + hex[0] + hex[1] + hex[1] + hex[2] + hex[2];
        }
        var argb = parseInt(hex.length === 8 ? hex : 'ff' + hex, 16);
        return isNaN(argb) ? 0xff000000 : argb;
    }

    function font(size, weight) {
        var key = size + '/' + weight;
        if (!fonts[key]) {
            var metrics = host.createFont('system-ui', size, weight, false);
            fonts[key] = {id: metrics[0], ascent: metrics[1], height: metrics[3]};
        }
        return fonts[key];
    }

    function paint(time) {
        var items = [], lines = [];
        var g = {
            width: w.width,
            rect: function (x, y, width, height, fill, radius) {
                var item = {k: 0, r: [x, y, width, height], c: color(fill)};
                if (radius) {
                    item.q = [radius, radius, radius, radius, radius, radius, radius, radius];
                }
                items.push(item);
            },
            circle: function (cx, cy, r, fill) {
                items.push({k: 2, r: [cx - r, cy - r, 2 * r, 2 * r], c: color(fill)});
            },
            // (x, y) is the baseline start; opts: size (dp), weight, color, align 'left'|'center'|'right'.
            text: function (text, x, y, opts) {
                opts = opts || {};
                text = String(text);
                var f = font(opts.size || 15, opts.weight || 400);
                var width = host.textWidth(f.id, text);
                var left = opts.align === 'center' ? x - width / 2 : opts.align === 'right' ? x - width : x;
                items.push({k: 4, f: f.id, c: color(opts.color, w.theme.params && w.theme.params.text_color), t: text, x: left, y: y});
                lines.push({t: text, f: f.id, x: left, y: y - f.ascent, w: width});
                return width;
            }
        };
        var height = Math.max(1, Math.ceil(w.render ? w.render(g) || 0 : 0));
        host.selectableText(JSON.stringify({lines: lines}));
        host.record(JSON.stringify(items), JSON.stringify({l: []}), time / 1000,
            Math.round(w.width * w.density), Math.ceil(height * w.density));
        dirty = false;
        if (!rendered) {
            rendered = true;
            host.signal(EVENT_RENDERED, JSON.stringify({loaded: true, rendered: true, height: height, resizeAnchor: 'top'}));
        }
    }

    w.invalidate = function () {
        dirty = true;
        if (started && !invalidatePending) {
            invalidatePending = true;
            host.signal(EVENT_INVALIDATE, '');
        }
    };

    w.query = function (text, callback) {
        var id = nextQuery++;
        queries[id] = callback;
        host.signal(EVENT_REQUEST, JSON.stringify({id: id, data: String(text), wallet: false}));
    };

    // A wallet call (method "signData" with a payload, or a "transaction"), confirmed by the user
    // and then answered by the bot; its "data" goes to the bot with the result.
    w.walletCall = function (call, callback) {
        var id = nextQuery++;
        queries[id] = callback;
        host.signal(EVENT_CALL, JSON.stringify({id: id, call: call}));
    };

    w.toast = function (text) {
        host.signal(EVENT_MESSAGE, String(text));
    };

    w.formatIntl = function (kind, value, opts) {
        return host.formatIntl(JSON.stringify({kind: kind, value: value, opts: opts || {}, locale: w.locale}));
    };

    w.loadImage = function (uri) {
        var id = nextImage++;
        var size = host.loadImage(id, String(uri));
        return size ? {id: id, width: size[0], height: size[1]} : null;
    };

    w.canvasRun = function (id, width, height, commands) {
        host.canvasRun(id, width, height, commands);
    };

    w.canvasRead = function (id, x, y, width, height) {
        return host.canvasRead(id, x, y, width, height);
    };

    // Calls from the sandbox host.
    w.__init = function (config) {
        config = JSON.parse(config);
        w.width = config.width;
        w.density = config.density;
        w.theme = config.theme || {};
        w.locale = config.locale;
        w.visible = config.visible;
        var state = config.state || {};
        w.data = state.data || {};
        w.context = state.context || {};
        w.safeArea = state.contentSafeArea || {};
    };
    w.__ready = function () {
        started = true;
        if (w.onData) {
            w.onData(w.data);
        }
        w.invalidate();
    };
    w.__tick = function (time, animation, repaint, force) {
        invalidatePending = false;
        if (w.width > 0 && (dirty || repaint || force)) {
            paint(time);
        }
        host.signal(EVENT_TICK_READY, '');
    };
    w.__width = function (width) {
        w.width = width;
        w.invalidate();
    };
    w.__theme = function (theme) {
        w.theme = parse(theme, {});
        w.invalidate();
    };
    w.__data = function (data) {
        w.data = parse(data, {});
        if (w.onData) {
            w.onData(w.data);
        }
        w.invalidate();
    };
    w.__safeArea = function (insets) {
        w.safeArea = parse(insets, {});
        w.invalidate();
    };
    w.__visible = function (visible) {
        w.visible = visible;
    };
    w.__repaint = function () {
        w.invalidate();
    };
    // Phases: 0 down, 1 move, 2 up, 3 cancel. A down tells the host whether the widget takes it.
    w.__touch = function (phase, x, y, pointer, primary) {
        if (!primary) {
            return;
        }
        if (phase === 0) {
            press = {x: x, y: y};
            host.signal(EVENT_GESTURE, JSON.stringify({x: !!w.onTap, y: false, hold: false}));
        } else if (phase === 1 && press && Math.abs(x - press.x) + Math.abs(y - press.y) > TAP_SLOP) {
            press = null;
        } else if (phase === 2 && press) {
            press = null;
            if (w.onTap) {
                w.onTap(x, y);
            }
        } else if (phase === 3) {
            press = null;
        }
    };
    // Actions: 0 the pointer moves over the widget, 1 it left.
    w.__hover = function (action, x, y) {
        if (action === 0) {
            host.signal(EVENT_TEXT, w.onTap ? 'pointer' : 'auto');
        }
    };
    w.__answer = function (id, status, answer) {
        var callback = queries[id];
        delete queries[id];
        if (callback) {
            callback(status, answer);
        }
    };
    return w;
})();
