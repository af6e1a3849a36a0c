package app.markup;

/** The Margin a node's resolve returns: go on at an index or a column, or finish the block. */
final class MarginImpl extends Margin {
    final int newIndex;
    final int newColumn;
    final boolean finalize;

    MarginImpl(int newIndex, int newColumn, boolean finalize) {
        this.newIndex = newIndex;
        this.newColumn = newColumn;
        this.finalize = finalize;
    }
}
