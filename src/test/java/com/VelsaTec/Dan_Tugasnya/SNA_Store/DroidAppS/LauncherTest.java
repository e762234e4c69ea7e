/*
 * Checks that the launcher, started from the package's launch intent, lists five entries. The
 * first entry opens Audio45698, and each of the other four sends a view intent for a bundled PDF
 * through the app's own content authority. A fake viewer with a content-scheme application/pdf
 * filter is registered first, so the PDF entries have an activity to resolve to.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void eachEntryStartsItsScreenOrItsPdfOpener() throws Exception {
        AppHost host = new AppHost();
        // A PDF viewer is installed.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // The component and the filter together make the shadow package manager resolve
        // content-scheme PDF view intents to the fake viewer.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        try {
            filter.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a fixed, well-formed literal, so this catch only turns the checked
            // exception into a test failure.
            throw new AssertionError(e);
        }
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // Starting from the package's launch intent also checks that MainActivity is the launcher
        // entry.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The list is taken as the first child of the content frame, so MainActivity must set a
        // ListView directly as its content.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, list.getCount());

        list.performItemClick(null, 0, 0);
        assertEquals(Audio45698.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        String[] pdfs = { "Pdf23986.pdf", "Pdf23987.pdf", "Pdf23988.pdf", "Pdf23989.pdf" };
        for (int index = 0; index < pdfs.length; index++) {
            // Positions 1 to 4 map in order to the four PDF names; performItemClick with a null
            // view needs only the position.
            list.performItemClick(null, index + 1, 0);
            Intent view = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertEquals("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS", view.getData().getAuthority());
            assertTrue(view.getData().getPath().endsWith(pdfs[index]));
        }
    }
}
