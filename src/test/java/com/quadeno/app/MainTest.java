package com.quadeno.app;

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
        assertSame(main.app.controlView, ((android.view.ViewGroup) content).getChildAt(0));
        assertTrue(main.app.controlView.isShown());
    }
}
