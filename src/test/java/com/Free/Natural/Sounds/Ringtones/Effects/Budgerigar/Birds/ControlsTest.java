/*
 * Robolectric tests of two controls: a grid layout manager that raises its column count to fit the
 * width it is laid out in, and a checkbox preference whose bound title view stops being
 * single-line. Each test builds a bare Activity and attaches plain views, and the grid test idles
 * the main looper so the queued layout runs before any assertion.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Test
    public void gridWiderThanScreenTakesMoreColumns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layout);

        // The grid is twice the screen width and asks for 2 columns, so the test expects 2 × 2 = 4
        // columns.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                2 * ScreenUtils.getScreenWidth(activity), 100);
        activity.setContentView(grid, params);
        // Runs the layout pass queued by setContentView so the span count is read after layout.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, layout.getSpanCount());

        // reattached, it starts again from the 2 columns asked for
        activity.setContentView(new View(activity));
        // Same width again: 4 shows the count is scaled from the requested 2, not compounded from
        // the previous 4 into 8.
        activity.setContentView(grid, params);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, layout.getSpanCount());
    }

    @Test
    public void checkboxTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout row = new FrameLayout(activity);
        TextView title = new TextView(activity);
        // The preference's bind finds its title through this framework id, and single-line is set
        // first so the assertion shows the bind turned it off.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);

        new CustomCheckboxPreference(activity)
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertFalse(title.isSingleLine());
    }
}
