/*
 * Wraps one page block together with editor-only state: nesting depth, child count, display flags,
 * layout, extras and tags. Each item carries a numeric id that comes from a shared counter, or is
 * passed in by the caller so that a rebuilt item keeps the same identity.
 */
package org.telegram.ui.instantview;

import java.util.ArrayList;

import org.telegram.tgnet.tl.TL_iv;

/**
 * Editor-side wrapper around a {@link TL_iv.PageBlock} holding editor-only state.
 */
public class PageBlockItem {

	/**
	 * Shared by every instance. Each use of the one- or two-argument constructor takes the current
	 * value and then advances it, so generated ids start at 1.
	 */
	private static long nextId = 1;

	public final long id;

	public TL_iv.PageBlock block;

	public int depth;

	public int childCount;

	public boolean ready;
	public boolean pinned;
	public boolean enabled;
	public boolean muted;
	public long timestamp;
	public boolean visible;
	public boolean highlighted;
	public boolean expanded;
	public boolean collapsed;
	public boolean wide;
	public boolean checked;

	public PageMedia layout;

	public ArrayList extras;

	public int marginLeft;
	public int marginTop;

	public final ArrayList tags = new ArrayList();

	public final java.util.ArrayList children = new java.util.ArrayList();

	public PageBlockItem(TL_iv.PageBlock block) {
		this(block, 0, 0);
	}

	public PageBlockItem(TL_iv.PageBlock block, int depth, int childCount) {
		this(block, depth, childCount, nextId++);
	}

	/**
	 * Reuses an existing id so a rebuilt block keeps its identity.
	 */
	public PageBlockItem(TL_iv.PageBlock block, int depth, int childCount, long id) {
		this.id = id;
		this.block = block;
		this.depth = depth;
		this.childCount = childCount;
	}

	public boolean hasDepth() {
		return depth > 0;
	}

	public boolean isReady() {
		// This needs both a positive depth and the ready flag, so an item at depth 0 with ready
		// set still reports false.
		return depth > 0 && ready;
	}

	public boolean hasChildren() {
		return childCount > 0;
	}
}
