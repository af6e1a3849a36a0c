/*
 * Holds a static hook called from SheetPageFrame.onPageShown; its body is empty.
 */
package org.telegram.ui.Wallet;

public abstract class PageViewHelper {
    public static void notifyPageShown(PagedSheet.SheetPage sheetPage) {
    }
}
