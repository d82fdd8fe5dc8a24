/*
 * Single-choice row of child views: choosing by view id or by position paints the chosen child
 * with the highlight background and every other child with the dark one, then records both the id
 * and the index of the choice.
 */
package com.fenvidex.tablogo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvidex.tablogo.R;

public class ButtonBar extends LinearLayout {

    /**
     * -1 in either tracker means nothing is selected, which is also what both getters return
     * before any setter runs.
     */
    private int selectedId = -1;
    private int selectedIndex = -1;
    private int normalBackground = R.drawable.background_buttondark_whiteoutline;
    private int selectedBackground = R.drawable.background_buttonhighlight_whiteoutline;

    public ButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    public int getSelectedId() {
        return selectedId;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedId(int id) {
        int children = getChildCount();
        View view;
        selectedId = -1;
        selectedIndex = -1;

        // Every child with a matching id is highlighted; if ids repeat, the trackers keep the last
        // match, so ids 7,7 at positions 0 and 1 leave index 1.
        for (int index = 0; index < children; index++)
            if ((view = getChildAt(index)).getId() == id) {
                view.setBackgroundResource(selectedBackground);
                selectedId = id;
                selectedIndex = index;
            }
            else view.setBackgroundResource(normalBackground);
    }

    public void setSelectedIndex(int index) {
        int children = getChildCount();
        selectedId = -1;
        selectedIndex = -1;
        // An index outside 0..childCount-1 matches nothing, leaving every child normal and both
        // trackers at -1; a chosen child with no id reports View.NO_ID (-1), so only the index
        // shows it.
        for (int child = 0; child < children; child++)
            if (child == index) {
                View view = getChildAt(child);
                view.setBackgroundResource(selectedBackground);
                selectedIndex = child;
                selectedId = view.getId();
            }
            else getChildAt(child).setBackgroundResource(normalBackground);
    }
}
