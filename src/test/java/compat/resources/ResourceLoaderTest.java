/*
 * Loads a colour state list and a drawable by resource id through ResourceLoader, using
 * Robolectric's application context, and checks the values that come back.
 */
package compat.resources;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.fenvidex.tablogo.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {

    @Test
    public void loadsColourStateListsAndDrawablesById() {
        Context context = RuntimeEnvironment.getApplication();

        ColorStateList colors = ResourceLoader.loadColorStateList(context, R.color.abc_primary_text_disable_only_material_dark);
        // The enabled state gives opaque white; an empty state set falls to the list's last entry,
        // white at alpha 0x80.
        assertEquals(Color.WHITE, colors.getColorForState(new int[] {android.R.attr.state_enabled}, 0));
        assertEquals(0x80FFFFFF, colors.getColorForState(new int[0], 0));

        Drawable drawable = ResourceLoader.loadDrawable(context, R.drawable.background_buttondark_whiteoutline);
        // The button outline background must come back as a bitmap 16 pixels wide.
        assertTrue(drawable instanceof BitmapDrawable);
        assertEquals(16, drawable.getIntrinsicWidth());
    }
}
