/*
 * Drives the profile list, the location list and the location editor through the real launcher
 * activity, checking the rows on screen against what ProfilesDataSource reads back. Robolectric
 * does not lay views out or deliver results, so helpers do it: list() idles the main looper and
 * lays the RecyclerView out at 480x800 so rows exist; swipe() reaches the fragment's private swipe
 * manager by reflection and fakes a left swipe; edit() runs the editor from the intent the
 * activity recorded and feeds its result back. Each test gets a fresh activity in setUp, and
 * tearDown drops the database singleton.
 */
package com.rentetro.notificationprofiles.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.rentetro.notificationprofiles.LocationMapActivity;
import com.rentetro.notificationprofiles.MainActivity;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.database.ProfilesDataSource;
import com.rentetro.notificationprofiles.database.ProfilesSQLiteHelper;
import com.rentetro.notificationprofiles.service.TestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile and location lists inside the launcher activity, and the location editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ListFragmentsTest {

    private MainActivity activity;
    /**
     * Opens the same database the screens write to, so tests can check what a click actually
     * saved.
     */
    private ProfilesDataSource dataSource;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        dataSource = new ProfilesDataSource(activity);
    }

    @After
    public void tearDown() throws Exception {
        TestHelper.resetDatabase();
    }

    private RecyclerView list() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Without an explicit measure and layout the RecyclerView binds no children, and
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        // Only attached children are read, so this lists the rows laid out on screen, in layout
        // order; the few rows used here all fit in 800 pixels.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return rows;
    }

    private void swipe(int position) throws Exception {
        // swipeManager is private in SwipeableListFragment, so reflection is the only way to reach
        // it.
        Field field = SwipeableListFragment.class.getDeclaredField("swipeManager");
        field.setAccessible(true);
        RecyclerView list = list();
        // The fragment in R.id.container is whichever tab is shown, so the same helper swipes
        // profiles or locations.
        SwipeableListFragment fragment = (SwipeableListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ((RecyclerViewSwipeManager) field.get(fragment)).performFakeSwipe(
                list.findViewHolderForAdapterPosition(position), SwipeableItemConstants.RESULT_SWIPED_LEFT);
        // Runs main-looper work posted with delays of up to two seconds after the swipe, so rows
        // and the database are settled before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    private void undo() {
        // The action view only exists while the snackbar from the last swipe is still shown.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
    }

    private void showLocations() {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the editor from the given view, fills it in, saves and hands the result back.
     */
    private LocationMapActivity edit(View opener, String name, String latitude) {
        // The click calls startActivityForResult, which Robolectric records instead of launching
        // the editor.
        opener.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The editor is built from the recorded intent, so it gets the same extras, for example
        // the location being edited.
        LocationMapActivity editor = Robolectric.buildActivity(LocationMapActivity.class, intent).setup().get();
        editor.getTitleEditText().setText(name);
        ((EditText) editor.findViewById(R.id.latitude)).setText(latitude);
        ((EditText) editor.findViewById(R.id.longitude)).setText("13.4");
        ((EditText) editor.findViewById(R.id.radius)).setText("150");
        editor.findViewById(R.id.actionbar_done).performClick();
        // A result is handed back only when the save finished the editor; invalid input leaves it
        // open and nothing reaches the list.
        if (editor.isFinishing()) {
            // receiveResult matches the intent to the recorded request and calls the activity's
            // onActivityResult.
            shadowOf(activity).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        }
        return editor;
    }

    @Test
    public void locationsAreAddedEditedAndKeptWhenInvalid() {
        showLocations();
        View add = activity.findViewById(R.id.button_new_location);
        edit(add, "Home", "52.5");
        edit(add, "Office", "48.1");
        assertEquals(2, dataSource.getAllLocations().size());
        assertEquals("[Home, Office]", rows().toString());

        // Row 1 is Office; opening and saving it renames it, and it is location id 2 because ids
        // follow insertion order, Home being 1.
        edit(list().getChildAt(1).findViewById(R.id.container), "Work", "48.2");
        assertEquals("[Home, Work]", rows().toString());
        assertEquals(48.2, dataSource.getLocation(2).getLatitude(), 0);

        // An empty name or a field that is not a number saves nothing and keeps the editor open.
        assertFalse(edit(add, " ", "1").isFinishing());
        // A blank name such as " " is rejected with a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // "north" is not a number, so the latitude fails and the count stays at 2.
        assertFalse(edit(add, "Park", "north").isFinishing());
        assertEquals(2, dataSource.getAllLocations().size());
    }

    @Test
    public void locationSwipeDeletesWithUndoUnlessARuleUsesIt() throws Exception {
        showLocations();
        View add = activity.findViewById(R.id.button_new_location);
        edit(add, "Home", "52.5");
        edit(add, "Office", "48.1");
        // Inserting a rule that points at location 1 makes Home in use, so its swipe must be
        // refused.
        ProfilesSQLiteHelper.getInstance(activity).getWritableDatabase()
                .execSQL("insert into rules(name, location_id, active, priority) values ('At home', 1, 1, 1)");

        swipe(0);
        Dialog alert = ShadowDialog.getLatestDialog();
        // Swiping Home shows an alert instead of deleting, and both rows stay.
        assertTrue(alert.isShowing());
        assertEquals("[Home, Office]", rows().toString());

        // Office has no rule, so the swipe removes the row and the database entry at once, and
        // undo brings back both.
        swipe(1);
        assertEquals("[Home]", rows().toString());
        assertEquals(1, dataSource.getAllLocations().size());
        undo();
        assertEquals("[Home, Office]", rows().toString());
        assertEquals(2, dataSource.getAllLocations().size());
    }

    @Test
    public void doneButtonFollowsTitleFocus() {
        // Started with no extras, so the editor opens for a new location.
        LocationMapActivity editor = Robolectric.setupActivity(LocationMapActivity.class);
        Button done = (Button) editor.findViewById(R.id.actionbar_done);
        assertEquals("SAVE", done.getText().toString());
        editor.getTitleEditText().requestFocus();
        assertEquals("DONE", done.getText().toString());
        // The first press only leaves the title field.
        done.performClick();
        // The first press only moved focus away from the title, so the label returns to SAVE and
        // the editor stays open.
        assertEquals("SAVE", done.getText().toString());
        assertFalse(editor.isFinishing());
        editor.findViewById(R.id.actionbar_cancel).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(0, dataSource.getAllLocations().size());
    }

    @Test
    public void profileTapMoveAndSwipe() throws Exception {
        RecyclerView list = list();
        // The profile list is the tab shown at launch; row 1 is Silent, profile id 2, as later
        // assertions show.
        list.getChildAt(1).findViewById(R.id.container).performClick();
        // The tap only queues a ProfileService intent; it takes effect when the intent is handled.
        TestHelper.runStartedServices();
        assertEquals(2, dataSource.getActiveProfile().getId());
        // The list is fetched again so the row is rebound after the activation and shows the
        // active tint.
        ImageView silentIcon = (ImageView) list().getChildAt(1).findViewById(R.id.icon);
        int active = ContextCompat.getColor(activity, R.color.color_default_active_profile);
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.SRC_ATOP), silentIcon.getColorFilter());

        ((DraggableItemAdapter) ((ProfileListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container)).getRecyclerViewAdapter()).onMoveItem(0, 1);
        assertEquals("Silent", dataSource.getAllProfiles().get(0).getName());

        swipe(0);
        assertEquals("[Normal]", rows().toString());
        assertEquals(1, dataSource.getAllProfiles().size());
        // Undo restores Silent at the top, and it is still the active profile.
        undo();
        assertEquals("[Silent, Normal]", rows().toString());
        assertEquals(2, dataSource.getActiveProfile().getId());
    }
}
