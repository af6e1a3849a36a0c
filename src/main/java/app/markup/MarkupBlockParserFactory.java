/*
 * Plugs a renderer's own block syntax into commonmark's block parsing. At tryStart the renderer
 * sees the line through StateCursor and the enclosing parser through MatchedElement, and either
 * returns null (no block starts) or a group whose nodes become NodeParsers. After that commonmark
 * drives those NodeParsers line by line, and they forward to their nodes: resolve decides whether
 * the block goes on, setText takes the line, clear runs on close and apply parses inlines. nodeOf
 * turns any parser back into a MarkupNode, so a plug-in sees commonmark's parsers and its own
 * through one interface.
 */
package app.markup;

import org.commonmark.node.Block;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.SourceLine;
import org.commonmark.parser.block.AbstractBlockParser;
import org.commonmark.parser.block.AbstractBlockParserFactory;
import org.commonmark.parser.block.BlockContinue;
import org.commonmark.parser.block.BlockParser;
import org.commonmark.parser.block.BlockStart;
import org.commonmark.parser.block.MatchedBlockParser;
import org.commonmark.parser.block.ParserState;

/**
 * Runs a markup plug-in (a Renderer and its MarkupNodes) inside commonmark's block parser:
 * {@code Parser.builder().customBlockParserFactory(new MarkupBlockParserFactory(renderer))}.
 * Cursor2 reads the parser state (text = line, index, start = next non-space index, end = column,
 * length = indent, at end = blank line); Element reads the matched parser and its paragraph lines.
 */
public final class MarkupBlockParserFactory extends AbstractBlockParserFactory {
    private final Renderer renderer;

    public MarkupBlockParserFactory(Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public BlockStart tryStart(ParserState state, MatchedBlockParser matched) {
        // The cast holds only while the renderer builds its groups as SpanGroupImpl; any other
        // SpanGroup subclass makes this throw ClassCastException.
        SpanGroupImpl group = (SpanGroupImpl) renderer.create(new StateCursor(state), new MatchedElement(matched));
        if (group == null) {
            return BlockStart.none();
        }
        // One NodeParser per node, in the renderer's order.
        BlockParser[] parsers = new BlockParser[group.nodes.length];
        for (int i = 0; i < parsers.length; i++) {
            parsers[i] = new NodeParser(group.nodes[i]);
        }
        BlockStart start = BlockStart.of(parsers);
        // -1 is SpanGroupImpl's unset value, meaning the renderer called neither withStart nor
        // withEnd, so no position is passed on.
        if (group.newIndex != -1) {
            start = start.atIndex(group.newIndex);
        }
        if (group.newColumn != -1) {
            start = start.atColumn(group.newColumn);
        }
        // copy() on the group sets this flag; the new parsers then take the place of the active
        // parser instead of opening inside it.
        return group.replaceActive ? start.replaceActiveBlockParser() : start;
    }

    /**
     * Null stays null. A NodeParser gives back the node it wraps, so identity checks against nodes
     * the plug-in made still hold; any other parser gets a new ParserNode on every call.
     */
    static MarkupNode nodeOf(BlockParser parser) {
        return parser == null ? null : parser instanceof NodeParser ? ((NodeParser) parser).node : new ParserNode(parser);
    }

    /** A plug-in node as commonmark's block parser. */
    private static final class NodeParser extends AbstractBlockParser {
        final MarkupNode node;

        NodeParser(MarkupNode node) {
            this.node = node;
        }

        @Override
        public boolean isContainer() {
            return node.isActive();
        }

        @Override
        public boolean canHaveLazyContinuationLines() {
            return node.isEmpty();
        }

        @Override
        public boolean canContain(Block block) {
            return node.matches(block);
        }

        @Override
        public Block getBlock() {
            return node.getStyle();
        }

        @Override
        public BlockContinue tryContinue(ParserState state) {
            // Null ends the block at this line. With finalize set, the block is closed here.
            // Otherwise a set index wins over the column; with the index at -1 the column is
            // passed on as it stands.
            MarginImpl margin = (MarginImpl) node.resolve(new StateCursor(state));
            if (margin == null) {
                return BlockContinue.none();
            }
            if (margin.finalize) {
                return BlockContinue.finished();
            }
            return margin.newIndex != -1 ? BlockContinue.atIndex(margin.newIndex) : BlockContinue.atColumn(margin.newColumn);
        }

        @Override
        public void addLine(SourceLine line) {
            // setText gets one line's content per call, so a node that needs all of its lines has
            // to collect them itself.
            node.setText(line.getContent());
        }

        @Override
        public void closeBlock() {
            // commonmark closes a block before it parses inlines, so clear runs before apply for
            // the same node.
            node.clear();
        }

        @Override
        public void parseInlines(InlineParser inlineParser) {
            node.apply(inlineParser);
        }
    }

    /** One of commonmark's own parsers seen as a node: its state can be read, not driven. */
    private static final class ParserNode implements MarkupNode {
        private final BlockParser parser;

        ParserNode(BlockParser parser) {
            this.parser = parser;
        }

        @Override
        public boolean isActive() {
            return parser.isContainer();
        }

        @Override
        public boolean isEmpty() {
            return parser.canHaveLazyContinuationLines();
        }

        @Override
        public boolean matches(Block style) {
            return parser.canContain(style);
        }

        @Override
        public Block getStyle() {
            return parser.getBlock();
        }

        @Override
        public void clear() {
            // These four methods throw, so a plug-in may read a ParserNode but must not clear,
            // apply, resolve or set text on it.
            throw new UnsupportedOperationException("driven by the parser");
        }

        @Override
        public void apply(InlineParser context) {
            throw new UnsupportedOperationException("driven by the parser");
        }

        @Override
        public Margin resolve(Cursor2 cursor) {
            throw new UnsupportedOperationException("driven by the parser");
        }

        @Override
        public void setText(CharSequence text) {
            throw new UnsupportedOperationException("driven by the parser");
        }
    }

    private static final class StateCursor implements Cursor2 {
        /**
         * Every getter reads the state when it is called, not when the cursor was made.
         */
        private final ParserState state;

        StateCursor(ParserState state) {
            this.state = state;
        }

        @Override
        public boolean isAtEnd() {
            return state.isBlank();
        }

        @Override
        public int getLength() {
            // The indent is counted in columns from the current position.
            return state.getIndent();
        }

        @Override
        public CharSequence getText() {
            return state.getLine().getContent();
        }

        @Override
        public int getEnd() {
            // The column counts a tab as reaching the next tab stop, while getIndex counts
            // characters.
            return state.getColumn();
        }

        @Override
        public MarkupNode getNode() {
            return nodeOf(state.getActiveBlockParser());
        }

        @Override
        public int getStart() {
            // The index of the first character at or after getIndex that is neither a space nor a
            // tab.
            return state.getNextNonSpaceIndex();
        }

        @Override
        public int getIndex() {
            return state.getIndex();
        }
    }

    private static final class MatchedElement implements Element {
        private final MatchedBlockParser matched;

        MatchedElement(MatchedBlockParser matched) {
            this.matched = matched;
        }

        @Override
        public MarkupNode getNode() {
            return nodeOf(matched.getMatchedBlockParser());
        }

        @Override
        public CharSequence getText() {
            // The paragraph lines gathered so far under the matched parser, for a block that takes
            // a paragraph over.
            return matched.getParagraphLines().getContent();
        }
    }
}
