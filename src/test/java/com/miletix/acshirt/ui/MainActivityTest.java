package com.miletix.acshirt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.RadioButton;

import com.miletix.acshirt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void summerShowsTheFanOnTheSummerBackground() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.summer).performClick();
        ImageView image = activity.findViewById(R.id.image);
        assertTrue(((RadioButton) activity.findViewById(R.id.summer)).isChecked());
        assertEquals(R.drawable.fan, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg_summer, shadowOf(activity.findViewById(R.id.content_container).getBackground()).getCreatedFromResId());
    }
}
