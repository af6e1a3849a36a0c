/*
 * Typesets TeX-like source by building a tree of boxes and drawing it into a bitmap. Parser walks
 * the string with one shared cursor, pos, and turns it into nested boxes: text, space, row,
 * fraction, script and root. Each box knows its width and its ascent and descent measured from its
 * own baseline. render parses the whole source as one row, sizes a bitmap from that row's metrics
 * plus padding, and has the tree draw itself, with each composite box placing its children
 * relative to a baseline. Every parse failure is raised as IllegalArgumentException, and render
 * turns it into null.
 */
package org.telegram.ui.instantview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A formula typeset from TeX source into a white bitmap (callers tint it): groups, super- and
 * subscripts, \frac, \sqrt, \text, \left/\right, spacing commands and the usual symbol commands.
 * Malformed source (unbalanced braces, a missing argument, an unknown command) renders nothing.
 */
public final class MathImage {

    /**
     * The formula drawn in opaque white on the transparent pixels of a new ARGB_8888 bitmap, with
     * padding on every side.
     */
    public final Bitmap bitmap;
    /** The baseline of the formula, in px from the bitmap's top. */
    public final int baseline;

    private MathImage(Bitmap bitmap, int baseline) {
        this.bitmap = bitmap;
        this.baseline = baseline;
    }

    /**
     * Typesets source at textSize px. Inline formulas set fraction parts (but \dfrac) at script size, as inside
     * a line of text; otherwise fractions keep the full size. Null when source can't be read.
     */
    public static MathImage render(String source, int textSize, boolean inline) {
        // Blank source or a non-positive size is rejected before any parsing.
        if (source == null || source.trim().isEmpty() || textSize <= 0) {
            return null;
        }
        Box box;
        try {
            Parser parser = new Parser(source, inline);
            // A top-level row returns only at the end of the source, so a stray '}' at this level
            // throws instead of ending the row early.
            box = parser.parseRow(textSize, false);
            if (parser.pos < source.length()) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        // For example, textSize 40 gives pad 5. A box 100.3 wide with ascent 30.2 and descent 9.1
        // then becomes 101+10=111 px wide, with baseline 31+5=36 and height 36+10+5=51.
        int pad = Math.max(1, textSize / 8);
        int width = (int) Math.ceil(box.width) + pad * 2;
        int ascent = (int) Math.ceil(box.ascent) + pad;
        int height = ascent + (int) Math.ceil(box.descent) + pad;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        // Drawing starts at x = pad with the baseline at ascent, which is the same value returned
        // as baseline.
        box.draw(new Canvas(bitmap), pad, ascent);
        return new MathImage(bitmap, ascent);
    }

    /**
     * Command names without the backslash, mapped to the text drawn for them. Function names such
     * as sin map to themselves, so they come out upright instead of as italic single letters.
     */
    private static final HashMap<String, String> symbols = new HashMap<>();

    static {
        String[] pairs = {
                "alpha", "α", "beta", "β", "gamma", "γ", "delta", "δ", "epsilon", "ε", "varepsilon", "ε", "zeta", "ζ",
                "eta", "η", "theta", "θ", "iota", "ι", "kappa", "κ", "lambda", "λ", "mu", "μ", "nu", "ν", "xi", "ξ",
                "pi", "π", "rho", "ρ", "sigma", "σ", "tau", "τ", "upsilon", "υ", "phi", "φ", "varphi", "φ", "chi", "χ",
                "psi", "ψ", "omega", "ω", "Gamma", "Γ", "Delta", "Δ", "Theta", "Θ", "Lambda", "Λ", "Xi", "Ξ", "Pi", "Π",
                "Sigma", "Σ", "Phi", "Φ", "Psi", "Ψ", "Omega", "Ω",
                "cdot", "·", "times", "×", "div", "÷", "pm", "±", "mp", "∓", "le", "≤", "leq", "≤", "ge", "≥", "geq", "≥",
                "ne", "≠", "neq", "≠", "approx", "≈", "equiv", "≡", "sim", "∼", "propto", "∝", "infty", "∞",
                "sum", "∑", "prod", "∏", "int", "∫", "oint", "∮", "partial", "∂", "nabla", "∇", "to", "→",
                "rightarrow", "→", "leftarrow", "←", "Rightarrow", "⇒", "Leftarrow", "⇐", "leftrightarrow", "↔",
                "Leftrightarrow", "⇔", "in", "∈", "notin", "∉", "subset", "⊂", "subseteq", "⊆", "supset", "⊃",
                "cup", "∪", "cap", "∩", "forall", "∀", "exists", "∃", "emptyset", "∅", "neg", "¬", "wedge", "∧",
                "vee", "∨", "ldots", "…", "cdots", "⋯", "circ", "∘", "angle", "∠", "perp", "⊥", "degree", "°",
                "lbrace", "{", "rbrace", "}", "langle", "⟨", "rangle", "⟩", "vert", "|", "mid", "|",
                "sin", "sin", "cos", "cos", "tan", "tan", "log", "log", "ln", "ln", "exp", "exp", "lim", "lim",
                "min", "min", "max", "max", "det", "det",
        };
        for (int i = 0; i < pairs.length; i += 2) {
            symbols.put(pairs[i], pairs[i + 1]);
        }
    }

    /**
     * Metrics are in px: width is the advance, ascent is the extent above the baseline and descent
     * the extent below it, both positive. draw receives the left edge and the baseline y.
     */
    private static abstract class Box {
        float width, ascent, descent;

        abstract void draw(Canvas canvas, float x, float baseline);
    }

    private static final class TextBox extends Box {
        final String text;
        final TextPaint paint;

        /**
         * Ascent and descent come from the font's metrics, not the glyphs, so every text box of
         * one size has the same height. fm.ascent is negative, hence the negation.
         */
        TextBox(String text, float size, boolean italic) {
            this.text = text;
            paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffffff);
            paint.setTextSize(size);
            paint.setTypeface(Typeface.create(Typeface.SERIF, italic ? Typeface.ITALIC : Typeface.NORMAL));
            Paint.FontMetrics fm = paint.getFontMetrics();
            width = paint.measureText(text);
            ascent = -fm.ascent;
            descent = fm.descent;
        }

        @Override
        void draw(Canvas canvas, float x, float baseline) {
            canvas.drawText(text, x, baseline, paint);
        }
    }

    /**
     * Only width is set, so a space never adds height to a row.
     */
    private static final class SpaceBox extends Box {
        SpaceBox(float width) {
            this.width = width;
        }

        @Override
        void draw(Canvas canvas, float x, float baseline) {
        }
    }

    private static final class RowBox extends Box {
        final ArrayList<Box> children = new ArrayList<>();

        /**
         * Children share the row's baseline: widths add up while ascent and descent take the
         * maximum. An empty group such as "{}" stays all zero.
         */
        void add(Box box) {
            children.add(box);
            width += box.width;
            ascent = Math.max(ascent, box.ascent);
            descent = Math.max(descent, box.descent);
        }

        @Override
        void draw(Canvas canvas, float x, float baseline) {
            // Each child starts where the previous one's advance ends.
            for (Box box : children) {
                box.draw(canvas, x, baseline);
                x += box.width;
            }
        }
    }

    private static final class FracBox extends Box {
        final Box num, den;
        final float axis, rule, gap;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FracBox(Box num, Box den, float size) {
            this.num = num;
            this.den = den;
            // axis is the height of the fraction rule's centre above the baseline, rule is its
            // thickness (at least 1 px) and gap is the space between the rule and each part. At
            // size 40 these are 11.2, 2.4 and 4.8, and the width is the wider part plus 8.
            axis = size * 0.28f;
            rule = Math.max(1f, size * 0.06f);
            gap = size * 0.12f;
            paint.setColor(0xffffffff);
            width = Math.max(num.width, den.width) + size * 0.2f;
            // The numerator's whole height sits above the rule and the denominator's below it. The
            // raise by axis is added to the ascent and taken off the descent.
            ascent = axis + rule / 2 + gap + num.descent + num.ascent;
            descent = den.ascent + den.descent + gap + rule / 2 - axis;
        }

        @Override
        void draw(Canvas canvas, float x, float baseline) {
            float line = baseline - axis;
            // Each part is centred horizontally. The numerator's baseline is placed so its descent
            // ends gap above the rule, and the denominator's so its ascent starts gap below it.
            num.draw(canvas, x + (width - num.width) / 2, line - rule / 2 - gap - num.descent);
            den.draw(canvas, x + (width - den.width) / 2, line + rule / 2 + gap + den.ascent);
            // The rule leaves 4% of the width free on each side.
            canvas.drawRect(x + width * 0.04f, line - rule / 2, x + width * 0.96f, line + rule / 2, paint);
        }
    }

    private static final class ScriptBox extends Box {
        final Box base, sup, sub;
        final float supShift, subShift;

        ScriptBox(Box base, Box sup, Box sub, float size) {
            this.base = base;
            this.sup = sup;
            this.sub = sub;
            // The superscript baseline rises by at least 0.4 of size, and further when the base is
            // tall. For example, base ascent 37 and sup ascent 26 give 37 − 15.6 = 21.4 against 16
            // at size 40.
            supShift = sup == null ? 0 : Math.max(size * 0.4f, base.ascent - sup.ascent * 0.6f);
            // The subscript baseline drops by at least 0.2 of size, or by half the subscript's
            // ascent if that is more.
            subShift = sub == null ? 0 : Math.max(size * 0.2f, sub.ascent * 0.5f);
            // Both scripts start at the same x, right after the base, so only the wider of them
            // adds to the width.
            width = base.width + Math.max(sup == null ? 0 : sup.width, sub == null ? 0 : sub.width) + size * 0.05f;
            ascent = Math.max(base.ascent, sup == null ? 0 : supShift + sup.ascent);
            descent = Math.max(base.descent, sub == null ? 0 : subShift + sub.descent);
        }

        @Override
        void draw(Canvas canvas, float x, float baseline) {
            base.draw(canvas, x, baseline);
            float scriptX = x + base.width;
            if (sup != null) {
                sup.draw(canvas, scriptX, baseline - supShift);
            }
            if (sub != null) {
                sub.draw(canvas, scriptX, baseline + subShift);
            }
        }
    }

    private static final class SqrtBox extends Box {
        final Box body, index;
        final float sign, rule;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SqrtBox(Box body, Box index, float size) {
            this.body = body;
            this.index = index;
            // The radical sign is 0.6 of size wide. An index overlaps its right half, so only the
            // part of the index sticking out further left adds width.
            rule = Math.max(1f, size * 0.06f);
            sign = size * 0.6f;
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(rule);
            float indexWidth = index == null ? 0 : Math.max(0, index.width - sign * 0.5f);
            width = indexWidth + sign + body.width + size * 0.1f;
            // Three rule widths above the body leave room for the overbar, which is drawn two rule
            // widths above the body's top.
            ascent = body.ascent + rule * 3;
            descent = body.descent;
            if (index != null) {
                // The index's bottom sits at half of the root's own height, so a tall index can
                // raise the box's ascent.
                ascent = Math.max(ascent, ascent * 0.5f + index.ascent + index.descent);
            }
        }

        @Override
        void draw(Canvas canvas, float x, float baseline) {
            float indexWidth = index == null ? 0 : Math.max(0, index.width - sign * 0.5f);
            if (index != null) {
                index.draw(canvas, x, baseline - (body.ascent + rule * 3) * 0.5f - index.descent);
            }
            float left = x + indexWidth, top = baseline - body.ascent - rule * 2, bottom = baseline + body.descent;
            // The sign is drawn in four strokes: a short tick starting a little below the vertical
            // middle, a fall to the body's bottom, a rise to the top, and the overbar over the
            // body extended by one rule width.
            float mid = (top + bottom) / 2 + (bottom - top) * 0.15f;
            canvas.drawLine(left, mid, left + sign * 0.3f, mid - sign * 0.1f, paint);
            canvas.drawLine(left + sign * 0.3f, mid - sign * 0.1f, left + sign * 0.55f, bottom, paint);
            canvas.drawLine(left + sign * 0.55f, bottom, left + sign, top, paint);
            canvas.drawLine(left + sign, top, left + sign + body.width + rule, top, paint);
            body.draw(canvas, left + sign, baseline);
        }
    }

    /** Reads source into boxes; throws IllegalArgumentException on malformed input. */
    private static final class Parser {
        /**
         * pos is the single cursor every parse method shares; each method advances it past exactly
         * what it consumed.
         */
        final String src;
        final boolean inline;
        int pos;

        Parser(String src, boolean inline) {
            this.src = src;
            this.inline = inline;
        }

        /** Atoms up to the end, or up to a closing brace when inGroup (the brace is consumed). */
        RowBox parseRow(float size, boolean inGroup) {
            RowBox row = new RowBox();
            while (true) {
                skipSpaces();
                if (pos >= src.length()) {
                    if (inGroup) {
                        throw new IllegalArgumentException("unclosed group");
                    }
                    return row;
                }
                char c = src.charAt(pos);
                if (c == '}') {
                    if (!inGroup) {
                        throw new IllegalArgumentException("unbalanced brace");
                    }
                    pos++;
                    return row;
                }
                Box atom;
                // \right is read here and followed directly by its delimiter. The letter check
                // keeps \rightarrow from matching. Neither \left nor \right pairs up with the
                // other or stretches, so delimiters are set at normal size.
                if (c == '\\' && src.startsWith("\\right", pos) && !isLetterAt(pos + 6)) {
                    pos += 6;
                    atom = delimiter(size);
                } else {
                    atom = parseAtom(size);
                }
                Box sup = null, sub = null;
                // Scripts may follow in either order, as in x_1^2. A repeated ^ or _ replaces the
                // earlier script.
                while (true) {
                    skipSpaces();
                    if (pos < src.length() && (src.charAt(pos) == '^' || src.charAt(pos) == '_')) {
                        boolean isSup = src.charAt(pos++) == '^';
                        // Each level of scripting shrinks by 0.7, so at size 40 a script is 28 and
                        // a script of a script is 19.6.
                        Box script = parseAtom(size * 0.7f);
                        if (isSup) {
                            sup = script;
                        } else {
                            sub = script;
                        }
                    } else {
                        break;
                    }
                }
                // The script box is laid out with the row's size, not the scripts' size.
                row.add(sup != null || sub != null ? new ScriptBox(atom, sup, sub, size) : atom);
            }
        }

        Box parseAtom(float size) {
            skipSpaces();
            if (pos >= src.length()) {
                throw new IllegalArgumentException("missing argument");
            }
            char c = src.charAt(pos);
            // A brace opens a nested row at the same size, and that row consumes its closing
            // brace.
            if (c == '{') {
                pos++;
                return parseRow(size, true);
            }
            // None of these characters can begin an atom, so a row starting with ^ or a trailing
            // "x^" fails.
            if (c == '}' || c == '^' || c == '_') {
                throw new IllegalArgumentException("unexpected " + c);
            }
            if (c == '\\') {
                return parseCommand(size);
            }
            pos++;
            // Each letter becomes its own italic box, so "ab" is two boxes. Digits and other
            // characters fall through to upright text.
            if (Character.isLetter(c)) {
                return new TextBox(String.valueOf(c), size, true);
            }
            // These operators get 0.22 of size of space on each side, and '-' is replaced by a
            // proper minus sign.
            if ("+-=<>".indexOf(c) >= 0) {
                RowBox op = new RowBox();
                op.add(new SpaceBox(size * 0.22f));
                op.add(new TextBox(c == '-' ? "−" : String.valueOf(c), size, false));
                op.add(new SpaceBox(size * 0.22f));
                return op;
            }
            return new TextBox(String.valueOf(c), size, false);
        }

        Box parseCommand(float size) {
            // The name is the longest run of letters after the backslash, so "\alpha2" reads alpha
            // and leaves "2" for the next atom.
            pos++;
            int start = pos;
            while (pos < src.length() && Character.isLetter(src.charAt(pos))) {
                pos++;
            }
            // Without letters, the command is a single character: "\," and "\ " give 0.17 of size,
            // "\;" and "\:" give 0.28, "\!" gives zero width, and any other character, such as
            // "\{", is set literally.
            if (pos == start) {
                if (pos >= src.length()) {
                    throw new IllegalArgumentException("lone backslash");
                }
                char c = src.charAt(pos++);
                if (c == ',' || c == ' ') return new SpaceBox(size * 0.17f);
                if (c == ';' || c == ':') return new SpaceBox(size * 0.28f);
                if (c == '!') return new SpaceBox(0);
                return new TextBox(String.valueOf(c), size, false);
            }
            String name = src.substring(start, pos);
            switch (name) {
                case "frac":
                case "dfrac":
                case "tfrac": {
                    // \tfrac always uses 0.8 of size and \dfrac always full size, while \frac
                    // shrinks only inline. The rule and axis still follow the outer size.
                    float partSize = (inline && !name.equals("dfrac")) || name.equals("tfrac") ? size * 0.8f : size;
                    Box num = parseAtom(partSize);
                    Box den = parseAtom(partSize);
                    return new FracBox(num, den, size);
                }
                case "sqrt": {
                    Box index = null;
                    skipSpaces();
                    // The index is read up to the first ']' by a separate parser at 0.6 of size,
                    // so an index cannot contain ']'. That parser's failures propagate the same
                    // way.
                    if (pos < src.length() && src.charAt(pos) == '[') {
                        int close = src.indexOf(']', pos);
                        if (close < 0) {
                            throw new IllegalArgumentException("unclosed index");
                        }
                        index = new Parser(src.substring(pos + 1, close), inline).parseRow(size * 0.6f, false);
                        pos = close + 1;
                    }
                    return new SqrtBox(parseAtom(size), index, size);
                }
                case "text":
                case "mathrm":
                case "operatorname": {
                    skipSpaces();
                    if (pos >= src.length() || src.charAt(pos) != '{') {
                        throw new IllegalArgumentException("missing text");
                    }
                    // The argument is taken raw up to the first '}', so it can hold no nested
                    // braces or commands and keeps its spaces. It is set upright at full size.
                    int close = src.indexOf('}', pos);
                    if (close < 0) {
                        throw new IllegalArgumentException("unclosed text");
                    }
                    String text = src.substring(pos + 1, close);
                    pos = close + 1;
                    return new TextBox(text, size, false);
                }
                case "left":
                    return delimiter(size);
                case "quad":
                    return new SpaceBox(size);
                case "qquad":
                    return new SpaceBox(size * 2);
            }
            // Any other name must be one of the symbols, or parsing fails.
            String symbol = symbols.get(name);
            if (symbol == null) {
                throw new IllegalArgumentException("unknown command \\" + name);
            }
            return new TextBox(symbol, size, false);
        }

        /** The delimiter after \left or \right; "." is an empty one. */
        Box delimiter(float size) {
            skipSpaces();
            if (pos >= src.length()) {
                throw new IllegalArgumentException("missing delimiter");
            }
            // "." yields a zero-width box, so "\left. x \right|" shows only the right bar.
            if (src.charAt(pos) == '.') {
                pos++;
                return new SpaceBox(0);
            }
            return parseAtom(size);
        }

        /**
         * Past the end this is false, so "\right" at the very end of the source still counts as
         * \right.
         */
        boolean isLetterAt(int index) {
            return index < src.length() && Character.isLetter(src.charAt(index));
        }

        /**
         * Whitespace between atoms is dropped everywhere, so spacing comes only from operators and
         * spacing commands.
         */
        void skipSpaces() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }
    }
}
