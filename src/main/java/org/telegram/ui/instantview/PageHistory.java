package org.telegram.ui.instantview;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_keyboard;

/**
 * Undo/redo history for the page editor.
 *
 * Each snapshot keeps every block serialized to bytes, so restoring a snapshot rebuilds the blocks
 * from those bytes. Edits are debounced ({@link #scheduleSave}) so consecutive changes coalesce into
 * one undo step; the snapshot is taken on {@link #flush()} or when the debounce expires. A block whose
 * state is unchanged reuses the previous snapshot's entry, and a snapshot identical to the previous
 * one pushes nothing.
 */
public class PageHistory {
	/** How long to wait after the last edit before flushing. */
	private static final int FLUSH_DELAY_MS = 800;
	/** Bound the undo stack so a long session cannot grow memory without limit. */
	private static final int MAX_DEPTH = 150;

	/** What the host editor provides. */
	public interface Host {
		ArrayList getBlocks();

		PageMetrics getMetrics();

		void setBlocks(List newBlocks, PageMetrics metrics);

		/** Called when the document or the history state changed. */
		void notifyChanged();
	}

	/** Document metrics stored alongside a snapshot. */
	public static final class PageMetrics {
		public static final PageMetrics EMPTY = new PageMetrics(-1L, -1, 0, 0);

		public final long version;
		public final int blockCount;
		public final int maxDepth;
		public final int index;

		public PageMetrics(long version, int blockCount, int maxDepth, int index) {
			this.version = version;
			this.blockCount = blockCount;
			this.maxDepth = maxDepth;
			this.index = index;
		}
	}

	/** One block of one snapshot; the block itself is kept as serialized bytes. */
	private static final class CachedBlock {
		final long id;
		final byte[] serialized;
		final int depth;
		final int childCount;
		final boolean ready;
		final boolean visible;
		final boolean wide;
		final PageMedia layout;
		final ArrayList extras;
		final ArrayList tags;

		CachedBlock(long id, byte[] serialized, int depth, int childCount, boolean ready, boolean visible,
				boolean wide, PageMedia layout, ArrayList extras, ArrayList tags) {
			this.id = id;
			this.serialized = serialized;
			this.depth = depth;
			this.childCount = childCount;
			this.ready = ready;
			this.visible = visible;
			this.wide = wide;
			this.layout = layout;
			this.extras = extras;
			this.tags = tags;
		}
	}

	private static final class Snapshot {
		final CachedBlock[] entries;
		final PageMetrics metrics;

		Snapshot(CachedBlock[] entries, PageMetrics metrics) {
			this.entries = entries;
			this.metrics = metrics;
		}
	}

	private final Host host;
	private Snapshot current;
	private final ArrayDeque undoStack = new ArrayDeque();
	private final ArrayDeque redoStack = new ArrayDeque();
	private boolean savePending;
	/**
	 * True only while restore() rebuilds the host's blocks, so edits the host reports during
	 * setBlocks are not recorded as new undo steps.
	 */
	private boolean applying;

	/**
	 * One shared Runnable instance, so cancelRunnable can remove the callback that postDelayed
	 * queued earlier.
	 */
	private final Runnable flushTask = this::commitPending;

	public PageHistory(Host host) {
		this.host = host;
		// Baseline for the first undo step; the stacks start empty, so nothing is undoable until
		// an edit is committed.
		this.current = capture();
	}

	/** An edit happened; flush shortly and let consecutive edits coalesce into one undo step. */
	public void scheduleSave() {
		if (applying) {
			return;
		}
		savePending = true;
		// Restarts the debounce: edits 500 ms apart keep pushing the commit back, and the commit
		// runs 800 ms after the last one.
		AndroidUtilities.cancelRunOnUIThread(flushTask);
		AndroidUtilities.runOnUIThread(flushTask, FLUSH_DELAY_MS);
		host.notifyChanged();
	}

	/** Checkpoint immediately. */
	public void saveNow() {
		if (applying) {
			return;
		}
		AndroidUtilities.cancelRunOnUIThread(flushTask);
		savePending = true;
		commitPending();
	}

	/** Force any pending debounced edit to be captured (also done before undo/redo). */
	public void flush() {
		AndroidUtilities.cancelRunOnUIThread(flushTask);
		commitPending();
	}

	/** Flushes the pending edit right away when either count is above 16. */
	public void flushIfLargeEdit(int oldCount, int newCount) {
		// && binds tighter than ||, so this returns while applying or when both counts are 16 or
		// less; for example 10 to 20 flushes and 10 to 12 does not.
		if (applying || oldCount <= 16 && newCount <= 16) {
			return;
		}
		flush();
	}

	public boolean canUndo() {
		// A pending edit counts as undoable before it reaches the stack, because undo() commits it
		// first.
		return savePending || !undoStack.isEmpty();
	}

	public boolean canRedo() {
		return !redoStack.isEmpty();
	}

	public void undo() {
		// Commits a pending edit as its own step first, so undo reverts that edit rather than the
		// step before it.
		flush();
		if (undoStack.isEmpty()) {
			return;
		}
		redoStack.addLast(current);
		current = (Snapshot) undoStack.removeLast();
		restore(current);
	}

	public void redo() {
		flush();
		if (redoStack.isEmpty()) {
			return;
		}
		undoStack.addLast(current);
		current = (Snapshot) redoStack.removeLast();
		restore(current);
	}

	/** Drops both stacks and re-baselines on the current blocks without restoring anything. */
	public void reset() {
		AndroidUtilities.cancelRunOnUIThread(flushTask);
		undoStack.clear();
		redoStack.clear();
		current = capture();
		savePending = false;
		host.notifyChanged();
	}

	private void commitPending() {
		// Also cancels when called directly, so a queued debounce does not fire again after this
		// commit.
		AndroidUtilities.cancelRunOnUIThread(flushTask);
		if (!savePending || applying) {
			return;
		}
		Snapshot snapshot = capture();
		// Cleared before the comparison, so an unchanged capture still ends the pending state.
		savePending = false;
		if (sameSnapshot(current, snapshot)) {
			return; // nothing changed: nothing to undo
		}
		// When the stack reaches 151 entries the oldest is dropped from the front; newer steps are
		// kept.
		undoStack.addLast(current);
		while (undoStack.size() > MAX_DEPTH) {
			undoStack.removeFirst();
		}
		// A new committed edit makes the redo branch unreachable.
		redoStack.clear();
		current = snapshot;
		host.notifyChanged();
	}

	private void restore(Snapshot snapshot) {
		savePending = false;
		// Set before setBlocks so scheduleSave and saveNow calls made during the rebuild are
		// ignored.
		applying = true;
		ArrayList items = new ArrayList(snapshot.entries.length);
		for (CachedBlock cached : snapshot.entries) {
			// Keeps the cached id, so the next capture matches these items to the snapshot's
			// entries and reuses them.
			PageBlockItem item = new PageBlockItem(deserializeBlock(cached.serialized), cached.depth, cached.childCount, cached.id);
			item.ready = cached.ready;
			item.visible = cached.visible;
			item.wide = cached.wide;
			// Layout is shared by reference; capture compares it by identity.
			item.layout = cached.layout;
			// Restore clones because the stacks must stay pristine: the live item may keep mutating them.
			item.extras = cached.extras != null ? new ArrayList(cached.extras) : null;
			if (cached.tags != null) {
				// tags is final on the item, so entries are copied into the new list instead of
				// replacing it.
				item.tags.addAll(cached.tags);
			}
			items.add(item);
		}
		host.setBlocks(items, snapshot.metrics);
		applying = false;
		host.notifyChanged();
	}

	private Snapshot capture() {
		ArrayList blocks = host.getBlocks();

		// Reuse the previous snapshot's entry for any unchanged block, so unchanged snapshots compare
		// equal by identity.
		HashMap previousById = new HashMap();
		if (current != null) {
			for (CachedBlock cached : current.entries) {
				previousById.put(cached.id, cached);
			}
		}

		CachedBlock[] entries = new CachedBlock[blocks.size()];
		for (int i = 0; i < blocks.size(); i++) {
			PageBlockItem item = (PageBlockItem) blocks.get(i);
			// Serializing fills null fields of the live block in place (see fillDefaults), before
			// the bytes are compared.
			byte[] bytes = serializeBlock(item.block);
			CachedBlock previous = (CachedBlock) previousById.get(item.id);
			// A block is reused only if every stored field matches: layout and extras elements by
			// identity, tags by equals and the block by its bytes.
			if (previous != null
					&& previous.depth == item.depth
					&& previous.childCount == item.childCount
					&& previous.ready == item.ready
					&& previous.visible == item.visible
					&& previous.wide == item.wide
					&& previous.layout == item.layout
					&& sameList(previous.extras, item.extras)
					&& previous.tags.equals(item.tags)
					&& Arrays.equals(previous.serialized, bytes)) {
				entries[i] = previous;
				continue;
			}
			// Lists are copied so later changes to the live item cannot alter this snapshot.
			entries[i] = new CachedBlock(item.id, bytes, item.depth, item.childCount, item.ready, item.visible,
					item.wide, item.layout,
					item.extras != null ? new ArrayList(item.extras) : null,
					new ArrayList(item.tags));
		}
		// Metrics are stored but not compared, so a change only to metrics pushes no undo step.
		return new Snapshot(entries, host.getMetrics());
	}

	private static boolean sameSnapshot(Snapshot a, Snapshot b) {
		// A different block count always differs; a null snapshot never equals anything.
		if (a == null || b == null || a.entries.length != b.entries.length) {
			return false;
		}
		for (int i = 0; i < a.entries.length; i++) {
			// Identity is enough: capture reuses the previous entry for an unchanged block.
			if (a.entries[i] != b.entries[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Elements are compared by identity, not equals; a null list and an empty list differ.
	 */
	private static boolean sameList(ArrayList a, ArrayList b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i) != b.get(i)) {
				return false;
			}
		}
		return true;
	}

	private static byte[] serializeBlock(TL_iv.PageBlock block) {
		fillDefaults(block);
		SerializedData data = new SerializedData(block.getObjectSize());
		block.serializeToStream(data);
		byte[] bytes = data.toByteArray();
		data.cleanup();
		return bytes;
	}

	private static TL_iv.PageBlock deserializeBlock(byte[] bytes) {
		try {
			SerializedData data = new SerializedData(bytes);
			// The leading int is the constructor id that selects the block type.
			int constructor = data.readInt32(true);
			TL_iv.PageBlock block = TL_iv.PageBlock.TLdeserialize(data, constructor, true);
			data.cleanup();
			if (block != null) {
				return block;
			}
		} catch (Throwable t) {
			FileLog.e(t);
		}
		// An unreadable or null block is restored as an empty paragraph, so setBlocks never
		// receives a null block; its content is lost.
		TL_iv.pageBlockParagraph fallback = new TL_iv.pageBlockParagraph();
		fallback.text = new TL_iv.textEmpty();
		return fallback;
	}

	private static TL_iv.PageCaption newCaption() {
		TL_iv.PageCaption caption = new TL_iv.PageCaption();
		caption.text = newEmptyText();
		caption.credit = newEmptyText();
		return caption;
	}

	private static TL_iv.RichText newEmptyText() {
		return new TL_iv.textEmpty();
	}

	/**
	 * Replaces null fields of a block and its children with valid empty values before
	 * serialization.
	 */
	private static void fillDefaults(TL_iv.PageBlock block) {
		// Mutates the block in place and recurses into quote blocks, collage items and slideshow
		// items.
		if (block == null) {
			return;
		}
		if (block.text == null) {
			block.text = newEmptyText();
		}
		if (block.caption == null) {
			block.caption = newCaption();
		}
		if (block instanceof TL_iv.pageBlockBlockquote) {
			TL_iv.pageBlockBlockquote quote = (TL_iv.pageBlockBlockquote) block;
			// This subclass caption holds RichText, separate from the PageCaption set on the base
			// field above.
			if (quote.caption == null) {
				quote.caption = newEmptyText();
			}
		} else if (block instanceof TL_iv.pageBlockBlockquoteBlocks) {
			TL_iv.pageBlockBlockquoteBlocks quote = (TL_iv.pageBlockBlockquoteBlocks) block;
			if (quote.blocks == null) {
				quote.blocks = new ArrayList();
			}
			for (TL_iv.PageBlock child : quote.blocks) {
				fillDefaults(child);
			}
			if (quote.caption == null) {
				quote.caption = newEmptyText();
			}
		} else if (block instanceof TL_iv.pageBlockPullquote) {
			TL_iv.pageBlockPullquote quote = (TL_iv.pageBlockPullquote) block;
			if (quote.caption == null) {
				quote.caption = newEmptyText();
			}
		}
		if (block instanceof TL_iv.pageBlockPreformatted) {
			TL_iv.pageBlockPreformatted preformatted = (TL_iv.pageBlockPreformatted) block;
			if (preformatted.language == null) {
				preformatted.language = "";
			}
		} else if (block instanceof TL_iv.pageBlockMath) {
			TL_iv.pageBlockMath math = (TL_iv.pageBlockMath) block;
			if (math.source == null) {
				math.source = "";
			}
		} else if (block instanceof TL_iv.pageBlockMap) {
			TL_iv.pageBlockMap map = (TL_iv.pageBlockMap) block;
			if (map.geo == null) {
				map.geo = new TLRPC.TL_geoPointEmpty();
			}
		} else if (block instanceof TL_iv.pageBlockTable) {
			TL_iv.pageBlockTable table = (TL_iv.pageBlockTable) block;
			if (table.title == null) {
				table.title = newEmptyText();
			}
			if (table.rows == null) {
				table.rows = new ArrayList();
			}
			for (TL_iv.pageTableRow row : table.rows) {
				// Null rows and null cells are left as they are.
				if (row == null) {
					continue;
				}
				if (row.cells == null) {
					row.cells = new ArrayList();
				}
				for (TL_iv.pageTableCell cell : row.cells) {
					if (cell != null && cell.text == null) {
						cell.text = newEmptyText();
					}
				}
			}
		} else if (block instanceof TL_iv.pageBlockButtonRow) {
			TL_iv.pageBlockButtonRow row = (TL_iv.pageBlockButtonRow) block;
			if (row.buttons == null) {
				row.buttons = new ArrayList();
			}
			for (TL_keyboard.PageButton button : row.buttons) {
				if (button != null && button.text == null) {
					button.text = newEmptyText();
				}
			}
		} else if (block instanceof TL_iv.pageBlockCollage) {
			TL_iv.pageBlockCollage collage = (TL_iv.pageBlockCollage) block;
			if (collage.items == null) {
				collage.items = new ArrayList();
			}
			for (TL_iv.PageBlock child : collage.items) {
				fillDefaults(child);
			}
		} else if (block instanceof TL_iv.pageBlockSlideshow) {
			TL_iv.pageBlockSlideshow slideshow = (TL_iv.pageBlockSlideshow) block;
			if (slideshow.items == null) {
				slideshow.items = new ArrayList();
			}
			for (TL_iv.PageBlock child : slideshow.items) {
				fillDefaults(child);
			}
		}
	}
}
