/*
 * Launches MainActivity through Robolectric with native graphics and runs the services it starts.
 * It checks the profile list and the single notification, draws the whole window into
 * target/screen.png, and then switches tabs. tearDown resets the database so the next test starts
 * from the default data.
 */
package com.rentetro.notificationprofiles;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rentetro.notificationprofiles.fragment.BackupFragment;
import com.rentetro.notificationprofiles.fragment.LocationListFragment;
import com.rentetro.notificationprofiles.service.TestHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does and saves a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        TestHelper.resetDatabase();
    }

    @Test
    public void startsWithProfileListAndNotification() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Services started during the launch run only when TestHelper runs them. The notification
        // count below is read after they have run.
        TestHelper.runStartedServices();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The two rows are the two default profiles of a fresh database, in their stored order.
        assertEquals(2, list.getChildCount());
        assertEquals("Normal", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Silent", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the size the decor view has after layout. The class's NATIVE graphics
        // mode is what makes draw write real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        // Tab selection only schedules the fragment transaction. Running it here makes
        // findFragmentById see the new fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LocationListFragment);
        tabs.getTabAt(2).select();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BackupFragment);
    }
}
