/*
 * Checks two widgets built in code. ButtonBar's selection is read through Cell, a View that
 * records the background resource the bar assigns. The measured sizes of the two fixed-ratio image
 * views are checked under exact and at-most measure specs.
 */
package com.fenvidex.tablogo.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import com.fenvidex.tablogo.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Cell keeps only the resource id passed to setBackgroundResource, so a test can see which
     * drawable the bar chose without loading it.
     */
    private static class Cell extends View {
        int background;

        Cell(Context context, int id) {
            super(context);
            setId(id);
        }

        @Override
        public void setBackgroundResource(int resid) {
            background = resid;
        }
    }

    /**
     * The cell at index must carry the highlight drawable and every other cell the dark one; an
     * index of -1 leaves all of them dark.
     */
    private static void assertSelection(ButtonBar bar, int id, int index, Cell... cells) {
        assertEquals(id, bar.getSelectedId());
        assertEquals(index, bar.getSelectedIndex());
        for (int i = 0; i < cells.length; i++) {
            assertEquals(i == index ? R.drawable.background_buttonhighlight_whiteoutline
                    : R.drawable.background_buttondark_whiteoutline, cells[i].background);
        }
    }

    @Test
    public void buttonBarHighlightsTheOneSelectedChild() {
        ButtonBar bar = new ButtonBar(context, null);
        Cell[] cells = {new Cell(context, 7), new Cell(context, 8), new Cell(context, 9)};
        for (Cell cell : cells) {
            bar.addView(cell);
        }

        // Selecting id 9 finds the third child at index 2; selecting index 0 reports id 7.
        bar.setSelectedId(9);
        assertSelection(bar, 9, 2, cells);
        bar.setSelectedIndex(0);
        assertSelection(bar, 7, 0, cells);
        // An id no child has clears the selection to -1 and -1 and sets every cell back to dark.
        bar.setSelectedId(99);
        assertSelection(bar, -1, -1, cells);
        bar.setSelectedIndex(1);
        // Index 3 is past the three children, so it clears the selection made by index 1.
        bar.setSelectedIndex(3);
        assertSelection(bar, -1, -1, cells);
    }

    @Test
    public void fixedRatioImageViewsTakeTheirHeightFromTheirWidth() {
        View background = new FixedRatioImageViewBackground(context, null);
        View thumbnail = new FixedRatioImageViewThumbnail(context, null);
        // The modes differ: background gets an exact width with at most 50 high, thumbnail at most
        // 270 wide with exactly 50 high; both take the full width and a height from it (320 to
        // 220, 270 to 390), ignoring the height limit.
        background.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST));
        thumbnail.measure(MeasureSpec.makeMeasureSpec(270, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));

        assertEquals(320, background.getMeasuredWidth());
        assertEquals(220, background.getMeasuredHeight());
        assertEquals(270, thumbnail.getMeasuredWidth());
        assertEquals(390, thumbnail.getMeasuredHeight());
    }
}
