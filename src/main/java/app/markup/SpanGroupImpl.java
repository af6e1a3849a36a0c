package app.markup;

/** The SpanGroup a renderer returns: the new nodes, where parsing goes on, and whether they replace the active node. */
final class SpanGroupImpl extends SpanGroup {
    final MarkupNode[] nodes;
    int newIndex = -1;
    int newColumn = -1;
    boolean replaceActive;

    SpanGroupImpl(MarkupNode... nodes) {
        this.nodes = nodes;
    }

    @Override
    public SpanGroup withStart(int start) {
        newIndex = start;
        return this;
    }

    @Override
    public SpanGroup withEnd(int end) {
        newColumn = end;
        return this;
    }

    @Override
    public SpanGroup copy() {
        replaceActive = true;
        return this;
    }
}
