/*
 * Wraps every text-selection action mode the WebView starts, so that while fmtOn is set the
 * formatting commands appear in the menu and a tap runs the page's handler with that item's token.
 * The wrapper first delegates each callback to the system's own callback, then adds or strips its
 * group. current tracks the open mode so that setFmt can invalidate it, and the menu is then
 * rebuilt through onPrepareActionMode.
 */
package co.raldevio.workspace;

import android.webkit.WebView;

/**
 * Adds the page's formatting commands to the native text-selection menu while fmtOn is set.
 */
public class FormatWebView extends WebView {

    /**
     * Serves as the menu group id and as the base of the item ids: item k has id GROUP + k.
     */
    static final int GROUP = 1771;

    // Token passed to the page's raldevioFmt handler, and the menu label.
    static final String[][] ITEMS = {
            {"b", "Bold"}, {"i", "Italic"}, {"m", "Monospace"},
            {"s", "Strikethrough"}, {"c", "Code block"},
            {"ul", "Bullets"}, {"ol", "Numbered list"},
            {"q", "Quote"}, {"a", "Link"},
    };

    /**
     * Set on create and cleared on destroy only when it is the same mode, so a late destroy of an
     * older mode never clears a newer one.
     */
    private android.view.ActionMode current;
    // Off by default; while off the selection menu is left as the system builds it.
    volatile boolean fmtOn = false;

    // Rebuilds an open selection menu so the change shows at once.
    void setFmt(boolean on) {
        if (fmtOn == on) return;
        fmtOn = on;
        // Read once into a local, so a clear of current between the null check and invalidate
        // cannot lead to a call on null.
        android.view.ActionMode mode = current;
        if (mode != null) mode.invalidate();
    }

    public FormatWebView(android.content.Context c) {
        super(c);
    }

    @Override
    public android.view.ActionMode startActionMode(android.view.ActionMode.Callback cb, int type) {
        // Both overloads wrap the callback, so typed (floating) and primary modes both get the
        // items.
        return super.startActionMode(new Wrap(cb), type);
    }

    @Override
    public android.view.ActionMode startActionMode(android.view.ActionMode.Callback cb) {
        return super.startActionMode(new Wrap(cb));
    }

    private void items(android.view.Menu m) {
        // Removing the group first makes repeated calls leave one copy; when fmtOn is false it
        // also strips items added by an earlier prepare.
        m.removeGroup(GROUP);
        if (!fmtOn) return;
        for (int k = 0; k < ITEMS.length; k++) {
            // Order CATEGORY_SECONDARY + k keeps these after the system's own entries.
            m.add(GROUP, GROUP + k, android.view.Menu.CATEGORY_SECONDARY + k, ITEMS[k][1]).setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    private class Wrap extends android.view.ActionMode.Callback2 {
        private final android.view.ActionMode.Callback inner;

        Wrap(android.view.ActionMode.Callback inner) {
            this.inner = inner;
        }

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
            boolean shown = inner.onCreateActionMode(mode, menu);
            current = mode;
            items(menu);
            return shown;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
            inner.onPrepareActionMode(mode, menu);
            items(menu); // re-add on every prepare; removeGroup keeps a single copy
            // Returns true even when inner reports no change, because the group has just been
            // rebuilt.
            return true;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
            if (item.getGroupId() == GROUP) {
                // Reverses the id scheme: id 1773 gives k 2, which sends token "m".
                int k = item.getItemId() - GROUP;
                // The page applies the formatting to its own selection.
                if (k >= 0 && k < ITEMS.length)
                    evaluateJavascript("window.raldevioFmt && raldevioFmt('" + ITEMS[k][0] + "')", null);
                // Finishing the mode closes the menu once the command is dispatched.
                mode.finish();
                return true;
            }
            return inner.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            inner.onDestroyActionMode(mode);
            if (current == mode) current = null;
        }

        @Override
        public void onGetContentRect(android.view.ActionMode mode, android.view.View v, android.graphics.Rect out) {
            // Callback2 supplies the content rect for floating toolbars; a plain inner Callback
            // falls back to the default rect.
            if (inner instanceof android.view.ActionMode.Callback2)
                ((android.view.ActionMode.Callback2) inner).onGetContentRect(mode, v, out);
            else super.onGetContentRect(mode, v, out);
        }
    }
}
