/*
 * Checks that Main starts by registering itself as MMFRuntime.inst and showing the app's control
 * view as the first child of its content. It also checks that each listed resource id and its
 * "type/name" resolve to each other.
 */
package com.quadeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Runtime.MMFRuntime;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void mainStartsAndShowsItsControlView() {
        Main main = Robolectric.setupActivity(Main.class);

        assertSame(main, MMFRuntime.inst);
        View content = main.findViewById(android.R.id.content);
        // The control view must be the content's first child, not merely somewhere inside it.
        assertSame(main.app.controlView, ((android.view.ViewGroup) content).getChildAt(0));
        assertTrue(main.app.controlView.isShown());
    }

    @Test
    public void shippedResourcesStandAtTheirIdsInRJava() {
        Main main = Robolectric.setupActivity(Main.class);
        int[] ids = {R.color.osa_accentcolor, R.color.osa_bodycolor, R.color.osa_titlecolor, R.drawable.ic_error,
                R.drawable.ic_exclamation, R.drawable.ic_information, R.drawable.ic_question, R.string.app_name,
                R.style.Theme_Fusion_Action};
        String[] names = {"color/osa_accentcolor", "color/osa_bodycolor", "color/osa_titlecolor", "drawable/ic_error",
                "drawable/ic_exclamation", "drawable/ic_information", "drawable/ic_question", "string/app_name",
                "style/Theme.Fusion_Action"};
        for (int i = 0; i < ids.length; i++) {
            // getResourceName adds the package prefix, while getResourceID takes the name without
            // it; the style's dot becomes an underscore in the R field name.
            assertEquals("com.quadeno.app:" + names[i], main.getResources().getResourceName(ids[i]));
            assertEquals(ids[i], main.getResourceID(names[i]));
        }
    }
}
