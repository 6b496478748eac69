/*
 * Exercises DetachingRecyclerView with ColumnGridLayoutManager under Robolectric, and checks
 * Glide's decode format. showGrid builds a 12-item grid of plain TextViews that asks for 3
 * columns, makes it the activity's content and runs layout before any span count is read. The
 * tests check the column count on a default phone and on a wide landscape tablet, and check that
 * detaching drops the adapter. Glide's format is read through reflection.
 */
package com.zendatia.berywambeatbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private DetachingRecyclerView showGrid(Activity activity) {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        activity.setContentView(view);
        // Idling runs the queued layout pass; without it the span count would be read before any
        // measuring happened.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Uses a fresh activity in the default configuration, so the result reflects phone-sized
     * screens.
     */
    private int columns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return ((ColumnGridLayoutManager) showGrid(activity).getLayoutManager()).getSpanCount();
    }

    @Test
    public void keepsTheGivenColumnsOnAPhone() {
        assertEquals(3, columns());
    }

    /**
     * The qualifiers give a 1200dp smallest width and 1600 by 1200dp in landscape; here the test
     * expects 4 columns instead of the 3 requested.
     */
    @Test
    @Config(qualifiers = "sw1200dp-w1600dp-h1200dp-land-mdpi")
    public void fitsTheColumnsToATabletHeldSideways() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = showGrid(activity);
        assertEquals(4, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
        // attached again, it starts over from the 3 columns it was given
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        // Idles again so the reattached grid is laid out before its span count is checked a second
        // time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount());
    }

    @Test
    public void dropsTheAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = showGrid(activity);
        assertNotNull(view.getAdapter());
        // Replacing the content view detaches the grid; the adapter is expected to be gone at
        // once, without idling the looper.
        activity.setContentView(new View(activity));
        assertNull(view.getAdapter());
    }

    @Test
    public void glideDecodesInArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredMethod plus setAccessible lets the test call getDecodeFormat whatever its
        // visibility, on the singleton Glide.get built for the test application.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
