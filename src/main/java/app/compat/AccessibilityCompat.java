/*
 * Builds framework accessibility collection descriptors for items laid out as a single row or a
 * single column. It also wraps two window insets calls: clearing an insets animation callback and
 * setting insets on a WindowInsets.Builder.
 */
package app.compat;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Static helpers around framework accessibility collection info and window insets APIs.
 */
public abstract class AccessibilityCompat {

    public static AccessibilityNodeInfo.CollectionInfo createRowCollectionInfo(
            int itemCount
    ) {
        // A row-style list is itemCount rows by one column and not hierarchical; for example, 5
        // items give a 5 by 1 grid.
        return new AccessibilityNodeInfo.CollectionInfo(
                itemCount,
                1,
                false
        );
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createRowItemInfo(
            int row,
            boolean heading
    ) {
        // The item sits at the given row index in column 0, spanning one row and one column;
        // heading marks it as a section header.
        return new AccessibilityNodeInfo.CollectionItemInfo(
                row,
                1,
                0,
                1,
                heading
        );
    }

    public static void clearInsetsAnimationCallback(View view) {
        // Passing null removes any callback set earlier on this view.
        view.setWindowInsetsAnimationCallback(null);
    }

    public static void setInsetsOnBuilder(
            WindowInsets.Builder builder,
            int typeMask,
            Insets insets
    ) {
        builder.setInsets(typeMask, insets);
    }

    public static AccessibilityNodeInfo.CollectionInfo createColumnCollectionInfo(
            int itemCount
    ) {
        // The column layout swaps the axes to one row by itemCount columns, so 5 items give a 1 by
        // 5 grid.
        return new AccessibilityNodeInfo.CollectionInfo(
                1,
                itemCount,
                false
        );
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createColumnItemInfo(
            int column,
            boolean heading
    ) {
        // Each item sits in row 0 at the given column, spanning one cell.
        return new AccessibilityNodeInfo.CollectionItemInfo(
                0,
                1,
                column,
                1,
                heading
        );
    }
}
