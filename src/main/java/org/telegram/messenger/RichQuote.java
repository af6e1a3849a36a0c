/*
 * Builds reply quotes from rich messages by flattening their page blocks into an ordered list of
 * non-empty RichText chunks, which are joined with '\n' into one plain string, and matching those
 * chunks to the BlockHostCell's laid-out text through StyleSpan markers. createQuote turns a
 * selection in the laid-out text into sliced chunks plus a start offset in the plain string.
 * getQuoteRange and findQuotedBlocks go the other way: they locate an occurrence of a string in
 * the plain string and return layout offsets, or the collapsed groups to expand. fillQuoteText
 * turns a stored rich quote into plain text and message entities. Every path depends on
 * getTextBlocks' order and appendText's output, because plain offsets are derived from both.
 */
package org.telegram.messenger;

import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.Cells.ListCell;
import org.telegram.ui.instantview.RichTextUtils;

/**
 * A quote taken from the text blocks of a rich message, built from one or several RichText chunks.
 * Buttons inside the quoted text are replaced by their plain text.
 */
public class RichQuote {

	/**
	 * Caps how many chunks one quote may span; createQuote first moves the end index to fit this
	 * cap and later rejects a result with more items.
	 */
	private static final int MAX_BLOCKS = 32;
	/**
	 * Caps the passes of createQuote's length-shortening loop; each pass moves the end back at
	 * most once.
	 */
	private static final int MAX_SELECTION_RECOVERIES = 8;

	/**
	 * The quoted chunks in flattened order, with buttons replaced by plain text; each has a
	 * positive plain length.
	 */
	public final ArrayList items;
	/**
	 * Start of the quote in the '\n'-joined plain text of all chunks, as createQuote computes it.
	 */
	public final int offset;

	private RichQuote(ArrayList items, int offset) {
		this.items = items;
		this.offset = offset;
	}

	/**
	 * True only when the message has a rich body and its BlockHostCell shows that same rich
	 * message object, compared by reference.
	 */
	public static boolean isRichMessageShown(MessageObject messageObject) {
		if (messageObject == null || messageObject.messageOwner == null || messageObject.messageOwner.rich_message == null) {
			return false;
		}
		BlockHostCell blockHostCell = messageObject.blockHostCell;
		return blockHostCell != null && blockHostCell.richMessage == messageObject.messageOwner.rich_message;
	}

	/**
	 * The indexes into this list are the block indexes that every offset calculation here refers
	 * to; empty chunks are already left out.
	 */
	public static ArrayList getTextBlocks(TL_iv.RichMessage richMessage) {
		ArrayList result = new ArrayList<>();
		if (richMessage != null) {
			addBlocks(richMessage.blocks, result);
		}
		return result;
	}

	/**
	 * Joins the chunks the same way as toPlainText, without collecting entities, and searches for
	 * the quote as a substring; a null message or empty quote gives false.
	 */
	public static boolean containsText(TL_iv.RichMessage richMessage, String quote) {
		if (richMessage == null || TextUtils.isEmpty(quote)) {
			return false;
		}
		ArrayList blocks = getTextBlocks(richMessage);
		StringBuilder plainText = new StringBuilder();
		for (int i = 0; i < blocks.size(); i++) {
			if (i > 0) {
				plainText.append('\n');
			}
			appendText((TL_iv.RichText) blocks.get(i), plainText, null);
		}
		return plainText.indexOf(quote) >= 0;
	}

	/**
	 * Shallow copy: the RichText elements are shared with the source list.
	 */
	public static ArrayList copyList(ArrayList listToCopy) {
		return listToCopy == null ? null : new ArrayList<>(listToCopy);
	}

	/**
	 * Compares plain text only, so lists that differ just in formatting count as equal; the same
	 * reference (including both null) is equal, exactly one null is not.
	 */
	public static boolean sameText(ArrayList list1, ArrayList list2) {
		if (list1 == list2) {
			return true;
		}
		if (list1 == null || list2 == null) {
			return false;
		}
		return TextUtils.equals(toPlainText(list1, null), toPlainText(list2, null));
	}

	/**
	 * Runs only while quote_text is unset and the setting allows it, so a second call keeps the
	 * first result. Flag bit 64 is set together with the text, and 128 only when at least one
	 * entity was produced.
	 */
	public static void fillQuoteText(TLRPC.MessageReplyHeader replyTo) {
		if (replyTo == null || replyTo.quote_rich == null || replyTo.quote_text != null || AppContext.isQuoteTextDisabled()) {
			return;
		}
		ArrayList entities = new ArrayList<>();
		replyTo.quote_text = toPlainText(replyTo.quote_rich, entities);
		replyTo.flags |= 64;
		replyTo.quote_entities = entities;
		if (!entities.isEmpty()) {
			replyTo.flags |= 128;
		}
	}

	/**
	 * Returns the collapsed GroupItems that enclose the chunks covered by the chosen occurrence of
	 * selectedText; returns an empty list when there is no cell, the text is empty or there is no
	 * match.
	 */
	public static ArrayList findQuotedBlocks(MessageObject messageObject, String selectedText, int occurrence) {
		ArrayList result = new ArrayList<>();
		if (messageObject == null || messageObject.blockHostCell == null || TextUtils.isEmpty(selectedText)) {
			return result;
		}
		BlockHostCell blockHostCell = messageObject.blockHostCell;
		ArrayList blocks = getTextBlocks(blockHostCell.richMessage);
		// offsets[i] is where chunk i starts in the joined plain text, counting one char per
		// separator; chunks "ab" and "cde" give offsets 0 and 3.
		int[] offsets = new int[blocks.size()];
		StringBuilder plainText = new StringBuilder();
		for (int i = 0; i < blocks.size(); i++) {
			if (i > 0) {
				plainText.append('\n');
			}
			offsets[i] = plainText.length();
			appendText((TL_iv.RichText) blocks.get(i), plainText, null);
		}
		// A negative result means the requested occurrence was not found.
		int selectionStart = MessageObject.indexOfOccurrence(plainText.toString(), selectedText, occurrence);
		if (selectionStart < 0) {
			return result;
		}
		int selectionEnd = selectionStart + selectedText.length();
		// Keys are RichText objects compared by reference, the same objects getTextBlocks
		// returned, each mapped to the first BlockItem whose lines carry a span for it.
		IdentityHashMap blockItemsByText = new IdentityHashMap<>();
		ArrayList items = blockHostCell.blockItems;
		for (int i = 0, size = items.size(); i < size; i++) {
			BlockHostCell.BlockItem blockItem = (BlockHostCell.BlockItem) items.get(i);
			ListCell.TextLine[] lines = blockItem.getTextLines();
			if (lines == null) {
				continue;
			}
			for (ListCell.TextLine line : lines) {
				CharSequence text = getLayoutText(line);
				if (text instanceof Spanned) {
					Spanned spanned = (Spanned) text;
					BlockHostCell.StyleSpan[] spans = spanned.getSpans(0, text.length(), BlockHostCell.StyleSpan.class);
					for (BlockHostCell.StyleSpan span : spans) {
						if (!blockItemsByText.containsKey(span.richText)) {
							blockItemsByText.put(span.richText, blockItem);
						}
					}
				}
			}
		}
		for (int i = 0; i < blocks.size(); i++) {
			TL_iv.RichText block = (TL_iv.RichText) blocks.get(i);
			// Overlap test: the chunk ends after selectionStart and starts before selectionEnd.
			// With offsets 0 and 3, lengths 2 and 3, a selection of 1..4 hits both chunks.
			if (offsets[i] + textLength(block) > selectionStart && offsets[i] < selectionEnd) {
				BlockHostCell.BlockItem blockItem = (BlockHostCell.BlockItem) blockItemsByText.get(block);
				// Chunks that have no laid-out item, or whose item is detached, add nothing.
				if (blockItem == null || blockItem.isDetached()) {
					continue;
				}
				// collect the enclosing items of the quoted block
				while (true) {
					// Climbs to the root; every collapsed ancestor is added once, even when
					// several selected chunks share it, and expanded ones are passed through.
					BlockHostCell.GroupItem parent = blockItem.parent;
					blockItem = parent;
					if (blockItem == null) {
						break;
					}
					if (!parent.isExpanded() && !result.contains(blockItem)) {
						result.add(blockItem);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Maps each chunk carried by a StyleSpan to {start, end, textOffset}, with start and end
	 * shifted by the line offset into cell-wide coordinates. When several spans carry the same
	 * chunk, only the first in line order is recorded.
	 */
	private static IdentityHashMap buildSpanMap(BlockHostCell blockHostCell) {
		IdentityHashMap result = new IdentityHashMap<>();
		for (int i = 0; i < blockHostCell.textLines.size(); i++) {
			CharSequence text = getLayoutText(blockHostCell.textLines.get(i));
			if (!(text instanceof Spanned)) {
				continue;
			}
			Spanned spanned = (Spanned) text;
			int lineOffset = blockHostCell.textLineOffsets.get(i).intValue();
			BlockHostCell.StyleSpan[] spans = spanned.getSpans(0, text.length(), BlockHostCell.StyleSpan.class);
			for (BlockHostCell.StyleSpan span : spans) {
				if (!result.containsKey(span.richText)) {
					int start = spanned.getSpanStart(span) + lineOffset;
					int end = spanned.getSpanEnd(span) + lineOffset;
					result.put(span.richText, new int[] {start, end, span.textOffset});
				}
			}
		}
		return result;
	}

	/**
	 * Converts the chosen occurrence of selectedText in the joined plain text into a {start, end}
	 * range in the cell's laid-out text, or null when it cannot be placed.
	 */
	public static int[] getQuoteRange(MessageObject messageObject, String selectedText, int occurrence) {
		if (messageObject == null || messageObject.blockHostCell == null || TextUtils.isEmpty(selectedText)) {
			return null;
		}
		BlockHostCell blockHostCell = messageObject.blockHostCell;
		ArrayList blocks = getTextBlocks(blockHostCell.richMessage);
		if (blocks.isEmpty()) {
			return null;
		}
		int[] offsets = new int[blocks.size()];
		StringBuilder plainText = new StringBuilder();
		for (int i = 0; i < blocks.size(); i++) {
			if (i > 0) {
				plainText.append('\n');
			}
			offsets[i] = plainText.length();
			appendText((TL_iv.RichText) blocks.get(i), plainText, null);
		}
		int selectionStart = MessageObject.indexOfOccurrence(plainText.toString(), selectedText, occurrence);
		if (selectionStart < 0) {
			return null;
		}
		int selectionEnd = selectionStart + selectedText.length();
		IdentityHashMap spanMap = buildSpanMap(blockHostCell);
		int firstIndex = -1;
		int lastIndex = -1;
		for (int i = 0; i < blocks.size(); i++) {
			int textEnd = offsets[i] + textLength((TL_iv.RichText) blocks.get(i));
			// firstIndex becomes the first laid-out chunk ending after selectionStart, and
			// lastIndex the last laid-out chunk starting before selectionEnd; chunks with no span
			// are skipped on both sides.
			if (firstIndex < 0 && selectionStart < textEnd && spanMap.containsKey(blocks.get(i))) {
				firstIndex = i;
			}
			if (offsets[i] < selectionEnd && spanMap.containsKey(blocks.get(i))) {
				lastIndex = i;
			}
		}
		// A missing or crossed bound means the selection has no laid-out chunk to anchor to.
		if (firstIndex < 0 || lastIndex < 0 || firstIndex > lastIndex) {
			return null;
		}
		int[] firstSpan = (int[]) spanMap.get(blocks.get(firstIndex));
		int[] lastSpan = (int[]) spanMap.get(blocks.get(lastIndex));
		// Offsets within each chunk's plain text, clamped to 0..length. For a chunk at 10 with
		// length 8 and a selection of 12..30, the first offset is 2 and the last is min(8, 20) =
		// 8.
		int firstTextOffset = Math.max(0, selectionStart - offsets[firstIndex]);
		int lastTextOffset = Math.min(textLength((TL_iv.RichText) blocks.get(lastIndex)), selectionEnd - offsets[lastIndex]);
		// Plain offsets become offsets in each chunk's rebuilt layout text; the start takes a
		// unit's beginning, the end may take its end.
		int maxStart = computeOffset(blockHostCell, (TL_iv.RichText) blocks.get(firstIndex), firstSpan[2], firstTextOffset, false);
		int maxEnd = computeOffset(blockHostCell, (TL_iv.RichText) blocks.get(lastIndex), lastSpan[2], lastTextOffset, true);
		// Shifted into cell coordinates and clamped to the chunk's span width.
		maxStart = firstSpan[0] + Math.min(maxStart, firstSpan[1] - firstSpan[0]);
		maxEnd = lastSpan[0] + Math.min(maxEnd, lastSpan[1] - lastSpan[0]);
		// An empty or reversed range gives null.
		if (maxEnd <= maxStart) {
			return null;
		}
		return new int[] {maxStart, maxEnd};
	}

	/**
	 * A null line or null layout gives null, which callers treat as a line without spans.
	 */
	private static CharSequence getLayoutText(ListCell.TextLine textLine) {
		Layout layout = textLine == null ? null : textLine.getLayout();
		return layout == null ? null : layout.getText();
	}

	/**
	 * UTF-16 length of the chunk's plain text as appendText builds it, the unit used for all plain
	 * offsets here.
	 */
	public static int textLength(TL_iv.RichText richText) {
		return extractText(richText).length();
	}

	/**
	 * When entities is non-null, each entity's offset is in the joined string, because every chunk
	 * appends into the same builder. Null blocks give "".
	 */
	public static String toPlainText(ArrayList blocks, ArrayList entities) {
		StringBuilder plainText = new StringBuilder();
		if (blocks != null) {
			for (int i = 0; i < blocks.size(); i++) {
				if (i > 0) {
					plainText.append('\n');
				}
				appendText((TL_iv.RichText) blocks.get(i), plainText, entities);
			}
		}
		return plainText.toString();
	}

	/**
	 * One chunk's plain text without entities; textLength and the offset mapping rely on it
	 * matching a single toPlainText item.
	 */
	public static String extractText(TL_iv.RichText richText) {
		StringBuilder plainText = new StringBuilder();
		appendText(richText, plainText, null);
		return plainText.toString();
	}

	/**
	 * Empty and image nodes add nothing, math adds its source, and custom emoji adds its alt.
	 * Every other node recurses into its children or its inner text; wrappers then add an entity
	 * covering exactly the text that their inner part appended.
	 */
	private static void appendText(TL_iv.RichText richText, StringBuilder plainText, ArrayList entities) {
		if (richText == null || richText instanceof TL_iv.textEmpty || richText instanceof TL_iv.textImage) {
			return;
		}
		if (richText instanceof TL_iv.textPlain) {
			String text = ((TL_iv.textPlain) richText).text;
			if (text != null) {
				plainText.append(text);
			}
			return;
		}
		if (richText instanceof TL_iv.textMath) {
			String source = ((TL_iv.textMath) richText).source;
			if (source != null) {
				plainText.append(source);
			}
			return;
		}
		// Start of this node's text in the shared builder, so entities from nested chunks get
		// absolute offsets.
		int entityOffset = plainText.length();
		if (richText instanceof TL_iv.textCustomEmoji) {
			TL_iv.textCustomEmoji customEmoji = (TL_iv.textCustomEmoji) richText;
			// An empty alt is replaced by a fixed emoji, so the text and its entity cover at least
			// one char.
			plainText.append(TextUtils.isEmpty(customEmoji.alt) ? "\uD83D\uDE00" : customEmoji.alt);
			if (entities != null) {
				TLRPC.TL_messageEntityCustomEmoji entity = new TLRPC.TL_messageEntityCustomEmoji();
				entity.document_id = customEmoji.document_id;
				addEntity(entities, entity, entityOffset, plainText.length());
			}
			return;
		}
		if (richText instanceof TL_iv.textConcat) {
			ArrayList texts = richText.texts;
			for (int i = 0, size = texts.size(); i < size; i++) {
				appendText((TL_iv.RichText) texts.get(i), plainText, entities);
			}
			return;
		}
		if (richText instanceof TL_iv.textDiff) {
			// New text is used unless it is empty, then the old text; findOffsetInText chooses the
			// same way, so the offsets agree.
			appendText(RichTextUtils.isEmptyText(((TL_iv.textDiff) richText).text) ? ((TL_iv.textDiff) richText).old_text : ((TL_iv.textDiff) richText).text, plainText, entities);
			return;
		}
		// Inner entities are added before outer ones because the recursion finishes first:
		// bold(italic("hi")) at 0 adds italic 0..2 and then bold 0..2. Unlisted wrapper types
		// contribute text only.
		appendText(richText.text, plainText, entities);
		if (entities == null) {
			return;
		}
		TLRPC.MessageEntity entity = null;
		if (richText instanceof TL_iv.textBold) {
			entity = new TLRPC.TL_messageEntityBold();
		} else if (richText instanceof TL_iv.textItalic) {
			entity = new TLRPC.TL_messageEntityItalic();
		} else if (richText instanceof TL_iv.textUnderline) {
			entity = new TLRPC.TL_messageEntityUnderline();
		} else if (richText instanceof TL_iv.textStrike) {
			entity = new TLRPC.TL_messageEntityStrike();
		} else if (richText instanceof TL_iv.textFixed) {
			entity = new TLRPC.TL_messageEntityCode();
		} else if (richText instanceof TL_iv.textSpoiler) {
			entity = new TLRPC.TL_messageEntitySpoiler();
		} else if (richText instanceof TL_iv.textUrl) {
			entity = new TLRPC.TL_messageEntityTextUrl();
			entity.url = ((TL_iv.textUrl) richText).url;
		}
		if (entity != null) {
			addEntity(entities, entity, entityOffset, plainText.length());
		}
	}

	/**
	 * Zero-length entities, such as a bold wrapper around empty text, are dropped.
	 */
	private static void addEntity(ArrayList entities, TLRPC.MessageEntity entity, int offset, int end) {
		if (end <= offset) {
			return;
		}
		entity.offset = offset;
		entity.length = end - offset;
		entities.add(entity);
	}

	/**
	 * A null list adds nothing, so childless containers are harmless.
	 */
	private static void addBlocks(ArrayList blocks, ArrayList result) {
		if (blocks == null) {
			return;
		}
		for (int i = 0, size = blocks.size(); i < size; i++) {
			addBlockText((TL_iv.PageBlock) blocks.get(i), result);
		}
	}

	/**
	 * Sets which texts of a block are quotable and in what order: own text before caption, title
	 * before content, table cells row by row, caption text before credit. Unlisted block types add
	 * nothing.
	 */
	private static void addBlockText(TL_iv.PageBlock pageBlock, ArrayList result) {
		if (pageBlock instanceof TL_iv.pageBlockParagraph || pageBlock instanceof TL_iv.pageBlockHeading1
			|| pageBlock instanceof TL_iv.pageBlockHeading2 || pageBlock instanceof TL_iv.pageBlockHeading3
			|| pageBlock instanceof TL_iv.pageBlockHeading4 || pageBlock instanceof TL_iv.pageBlockHeading5
			|| pageBlock instanceof TL_iv.pageBlockHeading6 || pageBlock instanceof TL_iv.pageBlockFooter
			|| pageBlock instanceof TL_iv.pageBlockThinking || pageBlock instanceof TL_iv.pageBlockPreformatted) {
			addIfNonEmpty(pageBlock.text, result);
		} else if (pageBlock instanceof TL_iv.pageBlockMath) {
			String source = ((TL_iv.pageBlockMath) pageBlock).source;
			if (!TextUtils.isEmpty(source)) {
				// A new textMath object is built on each call, so math blocks flatten to their
				// source just like inline math.
				TL_iv.textMath math = new TL_iv.textMath();
				math.source = source;
				result.add(math);
			}
		} else if (pageBlock instanceof TL_iv.pageBlockBlockquote) {
			addIfNonEmpty(pageBlock.text, result);
			addIfNonEmpty(((TL_iv.pageBlockBlockquote) pageBlock).caption, result);
		} else if (pageBlock instanceof TL_iv.pageBlockBlockquoteBlocks) {
			TL_iv.pageBlockBlockquoteBlocks blockquoteBlocks = (TL_iv.pageBlockBlockquoteBlocks) pageBlock;
			addBlocks(blockquoteBlocks.blocks, result);
			addIfNonEmpty(blockquoteBlocks.caption, result);
		} else if (pageBlock instanceof TL_iv.pageBlockPullquote) {
			addIfNonEmpty(pageBlock.text, result);
			addIfNonEmpty(((TL_iv.pageBlockPullquote) pageBlock).caption, result);
		} else if (pageBlock instanceof TL_iv.pageBlockList) {
			ArrayList items = ((TL_iv.pageBlockList) pageBlock).items;
			for (int i = 0, size = items.size(); i < size; i++) {
				TL_iv.PageListItem item = (TL_iv.PageListItem) items.get(i);
				if (item instanceof TL_iv.TL_pageListItemText) {
					addIfNonEmpty(((TL_iv.TL_pageListItemText) item).text, result);
				} else if (item instanceof TL_iv.TL_pageListItemBlocks) {
					addBlocks(((TL_iv.TL_pageListItemBlocks) item).blocks, result);
				}
			}
		} else if (pageBlock instanceof TL_iv.pageBlockOrderedList) {
			ArrayList items = ((TL_iv.pageBlockOrderedList) pageBlock).items;
			for (int i = 0, size = items.size(); i < size; i++) {
				TL_iv.PageListOrderedItem item = (TL_iv.PageListOrderedItem) items.get(i);
				if (item instanceof TL_iv.TL_pageListOrderedItemText) {
					addIfNonEmpty(((TL_iv.TL_pageListOrderedItemText) item).text, result);
				} else if (item instanceof TL_iv.TL_pageListOrderedItemBlocks) {
					addBlocks(((TL_iv.TL_pageListOrderedItemBlocks) item).blocks, result);
				}
			}
		} else if (pageBlock instanceof TL_iv.pageBlockTable) {
			TL_iv.pageBlockTable table = (TL_iv.pageBlockTable) pageBlock;
			addIfNonEmpty(table.title, result);
			ArrayList rows = table.rows;
			for (int i = 0, size = rows.size(); i < size; i++) {
				ArrayList cells = ((TL_iv.pageTableRow) rows.get(i)).cells;
				for (int j = 0, cellsSize = cells.size(); j < cellsSize; j++) {
					addIfNonEmpty(((TL_iv.pageTableCell) cells.get(j)).text, result);
				}
			}
		} else if (pageBlock instanceof TL_iv.pageBlockDetails) {
			TL_iv.pageBlockDetails details = (TL_iv.pageBlockDetails) pageBlock;
			addIfNonEmpty(details.title, result);
			addBlocks(details.blocks, result);
		} else if (pageBlock instanceof TL_iv.pageBlockPhoto || pageBlock instanceof TL_iv.pageBlockVideo
			|| pageBlock instanceof TL_iv.pageBlockAudio || pageBlock instanceof TL_iv.pageBlockMap) {
			addCaption(pageBlock.caption, result);
		} else if (pageBlock instanceof TL_iv.pageBlockCollage) {
			addBlocks(((TL_iv.pageBlockCollage) pageBlock).items, result);
			addCaption(pageBlock.caption, result);
		} else if (pageBlock instanceof TL_iv.pageBlockSlideshow) {
			addBlocks(((TL_iv.pageBlockSlideshow) pageBlock).items, result);
			addCaption(pageBlock.caption, result);
		}
	}

	/**
	 * A null caption adds nothing.
	 */
	private static void addCaption(TL_iv.PageCaption pageCaption, ArrayList result) {
		if (pageCaption == null) {
			return;
		}
		addIfNonEmpty(pageCaption.text, result);
		addIfNonEmpty(pageCaption.credit, result);
	}

	/**
	 * Chunks that flatten to empty text are skipped, which keeps every returned chunk at a
	 * positive textLength.
	 */
	private static void addIfNonEmpty(TL_iv.RichText richText, ArrayList result) {
		if (richText != null && textLength(richText) > 0) {
			result.add(richText);
		}
	}

	/**
	 * The selection is given as offsets in the cell's laid-out text, in either order. Returns null
	 * when the rich message isn't shown, an end can't be matched to a chunk, rebuilt text doesn't
	 * match the layout, or nothing is left after trimming.
	 */
	public static RichQuote createQuote(MessageObject messageObject, int selectionStart, int selectionEnd) {
		if (!isRichMessageShown(messageObject)) {
			return null;
		}
		BlockHostCell blockHostCell = messageObject.blockHostCell;
		// Compared below against code point counts, not UTF-16 chars.
		int maxLength = MessagesController.getInstance(messageObject.currentAccount).quoteLengthMax;

		ArrayList blocks = getTextBlocks(blockHostCell.richMessage);
		// Only spans whose chunk appears in this map can serve as boundaries.
		IdentityHashMap blockIndexByText = new IdentityHashMap<>();
		for (int i = 0; i < blocks.size(); i++) {
			blockIndexByText.put(blocks.get(i), Integer.valueOf(i));
		}

		// The start is searched forward from the lower offset and the end backward from the higher
		// offset, so each lands on the nearest span inside the selection.
		SpanHit start = findBoundarySpan(blockHostCell, Math.min(selectionStart, selectionEnd), true, blockIndexByText);
		SpanHit end = findBoundarySpan(blockHostCell, Math.max(selectionStart, selectionEnd), false, blockIndexByText);
		if (start == null || end == null) {
			return null;
		}
		int startIndex = ((Integer) blockIndexByText.get(start.span.richText));
		int endIndex = ((Integer) blockIndexByText.get(end.span.richText));
		// A position is span textOffset plus the offset inside the span; an empty or reversed
		// selection within one chunk is rejected.
		if (startIndex > endIndex || (startIndex == endIndex && start.span.textOffset + start.spanOffset >= end.span.textOffset + end.spanOffset)) {
			return null;
		}

		TextSlicer startSlice = TextSlicer.fromSpanHit(blockHostCell, start);
		// A single-chunk quote uses one slicer for both ends, so start and end trims cut the same
		// rebuilt text.
		TextSlicer endSlice = startIndex == endIndex ? startSlice : TextSlicer.fromSpanHit(blockHostCell, end);
		if (startSlice == null || endSlice == null) {
			return null;
		}

		QuoteCursor cursor = new QuoteCursor(blockHostCell, blocks, startIndex, start.spanOffset, startSlice, endIndex, end.spanOffset, endSlice);
		// Keeps the first MAX_BLOCKS chunks and takes the last of them whole; Integer.MAX_VALUE
		// means no end trim.
		if (cursor.endIndex - cursor.startIndex + 1 > MAX_BLOCKS) {
			cursor.setEnd(cursor.startIndex + MAX_BLOCKS - 1, Integer.MAX_VALUE);
		}
		// shorten the selection until its code point count fits the allowed quote length
		for (int attempt = 0; attempt < MAX_SELECTION_RECOVERIES && cursor.endIndex >= cursor.startIndex; attempt++) {
			int textLength = 0;
			boolean shortened = false;
			for (int i = cursor.startIndex; i <= cursor.endIndex; i++) {
				String text = extractText(cursor.textAt(i));
				int partLength = text.codePointCount(0, text.length());
				if (textLength + partLength <= maxLength) {
					textLength += partLength;
					continue;
				}
				int remaining = maxLength - textLength;
				// The remaining code point budget becomes a char offset in the chunk text, then a
				// layout offset through offsetInLine, the unit setEnd trims by. With maxLength 10,
				// 7 points used and chunk "abcdef", remaining is 3 and the char offset is 3.
				int cutAt = remaining <= 0 ? -1 : cursor.offsetInLine(i, text.offsetByCodePoints(0, remaining));
				// The cut is kept only if it leaves text after the start trim and, on the end
				// chunk, shortens it further; otherwise the whole chunk is dropped and the end
				// moves to the previous chunk.
				if (remaining > 0 && cutAt > cursor.trimAt(i) && (i != cursor.endIndex || cutAt < cursor.endTrim)) {
					cursor.setEnd(i, cutAt);
				} else {
					cursor.setEnd(i - 1, Integer.MAX_VALUE);
				}
				shortened = true;
				break;
			}
			if (!shortened) {
				break;
			}
		}
		// Every chunk was dropped, so nothing fits the limit.
		if (cursor.endIndex < cursor.startIndex) {
			return null;
		}

		ArrayList items = new ArrayList<>();
		for (int i = cursor.startIndex; i <= cursor.endIndex; i++) {
			// Buttons are replaced only in the quoted chunks, and slices that come out empty are
			// left out.
			TL_iv.RichText block = stripButtons(cursor.textAt(i));
			if (block != null && textLength(block) > 0) {
				items.add(block);
			}
		}
		if (items.isEmpty() || items.size() > MAX_BLOCKS) {
			return null;
		}

		// Adds each earlier chunk's length plus one separator, then the plain length of the start
		// chunk's part before the selection. Earlier chunks of lengths 4 and 2 give 7, and 3 chars
		// cut from the start chunk make 10.
		int offset = 0;
		for (int i = 0; i < startIndex; i++) {
			offset += textLength((TL_iv.RichText) blocks.get(i)) + 1;
		}
		TL_iv.RichText startText = TextSlicer.wholeOf(blockHostCell, (TL_iv.RichText) blocks.get(startIndex)).slice(0, start.span.textOffset + start.spanOffset);
		if (startText != null) {
			offset += textLength(startText);
		}
		return new RichQuote(items, offset);
	}

	/**
	 * First skips lines that end at or before the offset (forward) or start at or after it
	 * (backward). Then it scans spans from that point, moving on to further lines if needed.
	 * Returns the first span of a known chunk, with the boundary's distance into it, or null when
	 * there is none in that direction.
	 */
	private static SpanHit findBoundarySpan(BlockHostCell blockHostCell, int textOffset, boolean forward, IdentityHashMap blockIndexByText) {
		int direction = forward ? 1 : -1;
		int lineSize = blockHostCell.textLines.size();
		int linePos = forward ? 0 : lineSize - 1;
		while (forward ? linePos < lineSize : linePos >= 0) {
			int lineStart = blockHostCell.textLineOffsets.get(linePos).intValue();
			CharSequence text = getLayoutText(blockHostCell.textLines.get(linePos));
			int lineEnd = lineStart + (text == null ? 0 : text.length());
			if (forward ? lineEnd > textOffset : lineStart < textOffset) {
				break;
			}
			linePos += direction;
		}
		boolean boundaryLine = true;
		while (forward ? linePos < lineSize : linePos >= 0) {
			int lineStart = blockHostCell.textLineOffsets.get(linePos).intValue();
			CharSequence text = getLayoutText(blockHostCell.textLines.get(linePos));
			if (text instanceof Spanned) {
				Spanned spanned = (Spanned) text;
				// On the boundary line the scan starts at the offset in line coordinates, clamped
				// to the line; later lines are scanned from their near edge.
				int from = boundaryLine ? Math.max(0, Math.min(text.length(), textOffset - lineStart)) : (forward ? 0 : text.length());
				BlockHostCell.StyleSpan[] spans = spanned.getSpans(0, text.length(), BlockHostCell.StyleSpan.class);
				if (spans != null && spans.length != 0) {
					// Forward sorts by ascending start, backward by descending end, so the first
					// match is the closest span in the scan direction.
					Arrays.sort(spans, (a, b) -> forward
						? spanned.getSpanStart(a) - spanned.getSpanStart(b)
						: spanned.getSpanEnd(b) - spanned.getSpanEnd(a));
					for (BlockHostCell.StyleSpan span : spans) {
						if (!blockIndexByText.containsKey(span.richText)) {
							continue;
						}
						int spanStart = spanned.getSpanStart(span);
						int spanEnd = spanned.getSpanEnd(span);
						// Forward from 5, span 3..8 matches with spanOffset 2, while span 0..5
						// does not because it ends at 5.
						boolean isBoundary = forward ? spanEnd > from : spanStart < from;
						if (isBoundary) {
							// Clamped into the span, so a boundary between spans lands on the edge
							// of the next span in the scan direction.
							int spanOffset = (forward ? Math.max(from, spanStart) : Math.min(from, spanEnd)) - spanStart;
							return new SpanHit(span, spanOffset, text, spanStart);
						}
					}
				}
			}
			boundaryLine = false;
			linePos += direction;
		}
		return null;
	}

	/**
	 * Returns the same object when no button is present anywhere. Otherwise buttons become
	 * textPlain of their plain text, concat children are stripped into a new textConcat, and other
	 * wrappers are deep copied around their stripped inner text.
	 */
	private static TL_iv.RichText stripButtons(TL_iv.RichText richText) {
		if (richText == null || !containsButton(richText)) {
			return richText;
		}
		if (richText instanceof TL_iv.textButton) {
			TL_iv.textPlain plainText = new TL_iv.textPlain();
			plainText.text = BlockHostCell.getPlainText(richText.text);
			return plainText;
		}
		if (richText instanceof TL_iv.textConcat) {
			TL_iv.textConcat result = new TL_iv.textConcat();
			ArrayList texts = richText.texts;
			for (int i = 0, size = texts.size(); i < size; i++) {
				result.texts.add(stripButtons((TL_iv.RichText) texts.get(i)));
			}
			return result;
		}
		TL_iv.RichText result = deepCopy(richText);
		if (result == null) {
			return null;
		}
		result.text = stripButtons(richText.text);
		return result;
	}

	/**
	 * Recurses through concat children and single inner texts; any node other than a button or
	 * concat is checked through its inner text field.
	 */
	private static boolean containsButton(TL_iv.RichText richText) {
		if (richText == null) {
			return false;
		}
		if (richText instanceof TL_iv.textButton) {
			return true;
		}
		if (richText instanceof TL_iv.textConcat) {
			ArrayList texts = richText.texts;
			for (int i = 0, size = texts.size(); i < size; i++) {
				if (containsButton((TL_iv.RichText) texts.get(i))) {
					return true;
				}
			}
			return false;
		}
		return containsButton(richText.text);
	}

	/**
	 * Package-visible wrapper of computeOffset, used by QuoteCursor.offsetInLine.
	 */
	static int measureOffset(BlockHostCell blockHostCell, TL_iv.RichText richText, int spanOffset, int textOffset, boolean preferEnd) {
		return computeOffset(blockHostCell, richText, spanOffset, textOffset, preferEnd);
	}

	static TL_iv.RichText copyRichText(TL_iv.RichText richText) {
		return deepCopy(richText);
	}

	/**
	 * Copies through TL serialization; a failure is logged and gives null, which callers return as
	 * null.
	 */
	private static TL_iv.RichText deepCopy(TL_iv.RichText richText) {
		try {
			return TLObject.deepCopy(richText, TL_iv.RichText::TLdeserialize);
		} catch (Exception e) {
			FileLog.e(e);
			return null;
		}
	}

	/**
	 * Rebuilds the chunk's layout text with buildText from spanOffset, filling spanMap with
	 * per-node ranges that findOffsetInText reads as {start, end}. When no leaf contains
	 * textOffset, the built text length is returned, which is the chunk's end.
	 */
	private static int computeOffset(BlockHostCell blockHostCell, TL_iv.RichText richText, int spanOffset, int textOffset, boolean preferEnd) {
		IdentityHashMap spanMap = new IdentityHashMap<>();
		CharSequence text = blockHostCell.buildText(richText, spanOffset, spanMap);
		int[] consumed = {0};
		int value = findOffsetInText(richText, spanMap, textOffset, preferEnd, consumed);
		return value < 0 ? text.length() : value;
	}

	/**
	 * Visits leaves in plain-text order while consumed counts the plain chars passed. A textPlain
	 * whose layout width equals its length maps char for char; other leaves map to their span
	 * start, or to its end when preferEnd and the offset is past their first char. For leaves "ab"
	 * at 0..2 and a two-char emoji alt at 2..3, textOffset 3 with preferEnd gives 3.
	 */
	private static int findOffsetInText(TL_iv.RichText richText, IdentityHashMap spanMap, int textOffset, boolean preferEnd, int[] consumed) {
		if (richText == null || richText instanceof TL_iv.textEmpty || richText instanceof TL_iv.textImage) {
			return -1;
		}
		int[] span = (int[]) spanMap.get(richText);
		if (richText instanceof TL_iv.textConcat) {
			ArrayList texts = richText.texts;
			for (int i = 0, size = texts.size(); i < size; i++) {
				int result = findOffsetInText((TL_iv.RichText) texts.get(i), spanMap, textOffset, preferEnd, consumed);
				if (result >= 0) {
					return result;
				}
			}
			return -1;
		}
		if (richText instanceof TL_iv.textDiff) {
			TL_iv.RichText diffText = RichTextUtils.isEmptyText(((TL_iv.textDiff) richText).text) ? ((TL_iv.textDiff) richText).old_text : ((TL_iv.textDiff) richText).text;
			return findOffsetInText(diffText, spanMap, textOffset, preferEnd, consumed);
		}
		if (richText instanceof TL_iv.textPlain || richText instanceof TL_iv.textMath
			|| richText instanceof TL_iv.textCustomEmoji || richText instanceof TL_iv.textButton) {
			int length = textLength(richText);
			int before = consumed[0];
			int offset = textOffset - before;
			consumed[0] += length;
			// preferEnd also accepts an offset equal to the leaf length, so an end lands on the
			// end of the earlier leaf. A leaf missing from spanMap is counted but never matches; a
			// later leaf may then see a negative offset, which is clamped to 0.
			if (span != null && (preferEnd ? offset <= length : offset < length)) {
				if (richText instanceof TL_iv.textPlain && span[1] - span[0] == length) {
					return span[0] + Math.max(0, offset);
				}
				return preferEnd && offset > 0 ? span[1] : span[0];
			}
			return -1;
		}
		return findOffsetInText(richText.text, spanMap, textOffset, preferEnd, consumed);
	}

	/**
	 * A boundary found in the layout: the span, the boundary's distance from the span start, the
	 * line text holding it and the span's start within that line.
	 */
	private static class SpanHit {
		final BlockHostCell.StyleSpan span;
		final int spanOffset;
		final CharSequence spanText;
		final int spanStart;

		SpanHit(BlockHostCell.StyleSpan span, int spanOffset, CharSequence spanText, int spanStart) {
			this.span = span;
			this.spanOffset = spanOffset;
			this.spanText = spanText;
			this.spanStart = spanStart;
		}
	}

	/**
	 * The span of chunk indexes being quoted. The start is fixed and the end shrinks as
	 * createQuote cuts. Trims are layout offsets within a chunk's rebuilt text: startTrim cuts the
	 * head of the start chunk, endTrim ends the end chunk, and Integer.MAX_VALUE means untrimmed.
	 */
	private static class QuoteCursor {
		final BlockHostCell layout;
		final ArrayList richTexts;
		final int startIndex;
		final int startTrim;
		final TextSlicer startSlice;
		int endIndex;
		int endTrim;
		/**
		 * Slicer of the current end chunk, cleared by setEnd when the end moves to another chunk.
		 */
		TextSlicer cachedSlice;

		QuoteCursor(BlockHostCell layout, ArrayList richTexts, int startIndex, int startTrim, TextSlicer startSlice, int endIndex, int endTrim, TextSlicer endSlice) {
			this.layout = layout;
			this.richTexts = richTexts;
			this.startIndex = startIndex;
			this.startTrim = startTrim;
			this.startSlice = startSlice;
			this.endIndex = endIndex;
			this.endTrim = endTrim;
			this.cachedSlice = endSlice;
		}

		/**
		 * Turns a char offset into the already-trimmed text of a chunk into a layout offset in the
		 * whole chunk. For the start chunk the plain length of the trimmed head is added first, so
		 * a cut-off "Hello " turns offset 4 into 10.
		 */
		int offsetInLine(int index, int offsetInRichText) {
			TextSlicer slicer = sliceAt(index);
			if (index == startIndex && startTrim > 0) {
				TL_iv.RichText trimmed = startSlice.slice(0, startTrim);
				if (trimmed != null) {
					offsetInRichText += textLength(trimmed);
				}
			}
			return measureOffset(layout, (TL_iv.RichText) richTexts.get(index), slicer.textOffset, offsetInRichText, false);
		}

		/**
		 * The untrimmed chunk is returned as is; otherwise it is sliced from the start trim (start
		 * chunk only) to the end trim (end chunk only), and both apply when the two are the same.
		 */
		TL_iv.RichText textAt(int index) {
			int from = trimAt(index);
			int to = index == endIndex ? endTrim : Integer.MAX_VALUE;
			if (from == 0 && to == Integer.MAX_VALUE) {
				return (TL_iv.RichText) richTexts.get(index);
			}
			return sliceAt(index).slice(from, to);
		}

		void setEnd(int index, int trim) {
			if (index != endIndex) {
				cachedSlice = null;
			}
			endIndex = index;
			endTrim = trim;
		}

		/**
		 * The start chunk always uses the slicer built from its SpanHit; the end chunk's slicer is
		 * cached, and the others are rebuilt on each call.
		 */
		TextSlicer sliceAt(int index) {
			if (index == startIndex) {
				return startSlice;
			}
			if (index == endIndex) {
				if (cachedSlice == null) {
					cachedSlice = TextSlicer.wholeOf(layout, (TL_iv.RichText) richTexts.get(index));
				}
				return cachedSlice;
			}
			return TextSlicer.wholeOf(layout, (TL_iv.RichText) richTexts.get(index));
		}

		int trimAt(int index) {
			return index == startIndex ? startTrim : 0;
		}
	}

	/**
	 * Holds one chunk and the span ranges buildText produced for it, and cuts the chunk to a
	 * layout range by keeping nodes inside the range and trimming textPlain leaves.
	 */
	private static class TextSlicer {
		final TL_iv.RichText richText;
		final IdentityHashMap spanMap;
		final int textLength;
		final int textOffset;

		TextSlicer(TL_iv.RichText richText, IdentityHashMap spanMap, int textLength, int textOffset) {
			this.richText = richText;
			this.spanMap = spanMap;
			this.textLength = textLength;
			this.textOffset = textOffset;
		}

		/**
		 * Rebuilds the hit's chunk and requires it to equal the laid-out line from the span's
		 * start to its end; any difference gives null, so createQuote gives up rather than cutting
		 * at wrong offsets.
		 */
		static TextSlicer fromSpanHit(BlockHostCell blockHostCell, SpanHit spanHit) {
			IdentityHashMap spanMap = new IdentityHashMap<>();
			CharSequence text = blockHostCell.buildText(spanHit.span.richText, spanHit.span.textOffset, spanMap);
			int hitEnd = ((Spanned) spanHit.spanText).getSpanEnd(spanHit.span) - spanHit.spanStart;
			if (text.length() != hitEnd || !TextUtils.regionMatches(text, 0, spanHit.spanText, spanHit.spanStart, hitEnd)) {
				FileLog.d("RichQuote: laid out text doesn't match the formatted one");
				return null;
			}
			return new TextSlicer(spanHit.span.richText, spanMap, text.length(), spanHit.span.textOffset);
		}

		static TextSlicer wholeOf(BlockHostCell blockHostCell, TL_iv.RichText richText) {
			IdentityHashMap spanMap = new IdentityHashMap<>();
			CharSequence text = blockHostCell.buildText(richText, 0, spanMap);
			return new TextSlicer(richText, spanMap, text.length(), 0);
		}

		/**
		 * The range is clamped to 0..textLength; an empty range gives null, and the full range
		 * returns the chunk itself without copying.
		 */
		TL_iv.RichText slice(int textStart, int textEnd) {
			textStart = Math.max(0, textStart);
			textEnd = Math.min(textLength, textEnd);
			if (textStart >= textEnd) {
				return null;
			}
			if (textStart == 0 && textEnd == textLength) {
				return richText;
			}
			return sliceText(richText, textStart, textEnd);
		}

		/**
		 * Drops nodes outside the range or of zero width and reuses nodes fully inside. A partly
		 * covered textPlain is cut by substring only when its layout width equals its length, and
		 * is otherwise kept whole. Math, emoji, date, diff and button nodes are kept whole; a
		 * concat with a single surviving child unwraps to it.
		 */
		private TL_iv.RichText sliceText(TL_iv.RichText richText, int textStart, int textEnd) {
			if (richText == null) {
				return null;
			}
			int[] span = (int[]) spanMap.get(richText);
			if (span == null) {
				return null;
			}
			int from = span[0];
			int to = span[1];
			if (from == to || to <= textStart || from >= textEnd) {
				return null;
			}
			if (textStart <= from && to <= textEnd) {
				return richText;
			}
			if (richText instanceof TL_iv.textPlain) {
				String source = ((TL_iv.textPlain) richText).text;
				if (source == null || source.length() != to - from) {
					return richText;
				}
				int cutFrom = Math.max(textStart, from) - from;
				int cutTo = Math.min(textEnd, to) - from;
				// Cuts are widened so a surrogate pair is never split: in "a", pair, "b" a cutFrom
				// of 2 moves to 1 and a cutTo of 2 moves to 3.
				if (cutFrom > 0 && cutFrom < source.length() && Character.isLowSurrogate(source.charAt(cutFrom))) {
					cutFrom--;
				}
				if (cutTo > 0 && cutTo < source.length() && Character.isLowSurrogate(source.charAt(cutTo))) {
					cutTo++;
				}
				TL_iv.textPlain result = new TL_iv.textPlain();
				result.text = source.substring(cutFrom, cutTo);
				return result;
			}
			if (richText instanceof TL_iv.textConcat) {
				ArrayList concatTexts = new ArrayList<>();
				ArrayList texts = richText.texts;
				for (int i = 0, size = texts.size(); i < size; i++) {
					TL_iv.RichText sliced = sliceText((TL_iv.RichText) texts.get(i), textStart, textEnd);
					if (sliced != null) {
						concatTexts.add(sliced);
					}
				}
				if (concatTexts.isEmpty()) {
					return null;
				}
				if (concatTexts.size() == 1) {
					return (TL_iv.RichText) concatTexts.get(0);
				}
				TL_iv.textConcat result = new TL_iv.textConcat();
				result.texts = concatTexts;
				return result;
			}
			if (richText instanceof TL_iv.textMath || richText instanceof TL_iv.textCustomEmoji
				|| richText instanceof TL_iv.textDate || richText instanceof TL_iv.textDiff
				|| richText instanceof TL_iv.textButton) {
				return richText;
			}
			if (richText.text == null) {
				return richText;
			}
			// The wrapper is dropped if its inner text slices to nothing, and is otherwise copied
			// rather than modified in place.
			TL_iv.RichText slicedSkeleton = sliceText(richText.text, textStart, textEnd);
			if (slicedSkeleton == null) {
				return null;
			}
			TL_iv.RichText result = copyRichText(richText);
			if (result == null) {
				return null;
			}
			result.text = slicedSkeleton;
			return result;
		}
	}
}
