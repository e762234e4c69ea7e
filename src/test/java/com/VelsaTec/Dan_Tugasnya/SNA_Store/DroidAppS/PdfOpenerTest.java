/*
 * Tests how the launcher's PDF entries open their bundled files. An entry copies its asset over
 * any older copy in internal storage and sends a content-uri view intent with read permission. It
 * can also go to a known reader package. When nothing can show the file, a dialog appears whose
 * Yes tries a store app, then a web page, then shows a toast. openLauncher builds a fresh
 * MainActivity and turns on checkActivities, so intents that nothing answers fail. install
 * registers fake activities with VIEW filters for a scheme and an optional type, and these choose
 * which branch a click takes.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfOpenerTest {

    private Activity launcher;
    private ListView list;

    @Before
    public void openLauncher() throws Exception {
        // The AppHost instance is not kept; only its construction is needed before the launcher is
        // built.
        new AppHost();
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Starting an intent that nothing answers fails, as on a device.
        shadowOf(launcher.getApplication()).checkActivities(true);
    }

    /**
     * Registers a fake activity whose package comes from name and which answers ACTION_VIEW with
     * CATEGORY_DEFAULT for the scheme; with a null type the filter matches only data that has no
     * MIME type, such as the store and web links.
     */
    private void install(String name, String scheme, String type) throws Exception {
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
        shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void eachEntryCopiesItsPdfAndOpensItInTheViewer() throws Exception {
        install("viewer", "content", "application/pdf");
        String[] pdfs = { "Pdf23986.pdf", "Pdf23987.pdf", "Pdf23988.pdf", "Pdf23989.pdf" };
        for (int index = 0; index < pdfs.length; index++) {
            File copy = new File(launcher.getFilesDir(), pdfs[index]);
            // Writing a stale file first shows that clicking the entry replaces an existing copy
            // instead of keeping it.
            Files.write(copy.toPath(), "an older copy".getBytes());
            list.performItemClick(null, index + 1, 0);

            InputStream asset = launcher.getAssets().open(pdfs[index]);
            // The expected bytes come from the same asset, read once into an array sized by
            // available(), and the copy must match them byte for byte.
            byte[] expected = new byte[asset.available()];
            asset.read(expected);
            asset.close();
            assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));

            Intent view = shadowOf(launcher).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertEquals("content", view.getData().getScheme());
            assertEquals("com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS", view.getData().getAuthority());
            // The read-grant flag gives the viewer access to a file in the app's private files
            // directory.
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void theReaderRouteGrantsReadAccess() throws Exception {
        // runIntent takes this route when no viewer resolves, and falls back to it when the viewer fails.
        ComponentName reader = new ComponentName("com.adobe.reader", "com.adobe.reader.Main");
        shadowOf(launcher.getPackageManager()).addActivityIfNotPresent(reader);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/pdf");
        shadowOf(launcher.getPackageManager()).addIntentFilterForActivity(reader, filter);
        // The reader route is called directly on a new Pdf23986, outside any list click; the
        // intent it starts must target the reader's package and keep the read grant.
        new Pdf23986().openUsingAdobe(launcher, android.net.Uri.parse("content://com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS/Pdf23986.pdf"));
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.adobe.reader", view.getPackage());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void withoutViewerOrReaderYesOpensTheStoreAndNoCloses() throws Exception {
        // Only an app answering store links is installed, so position 2 finds no PDF viewer and no
        // reader, and the dialog is shown.
        install("store", "market", null);
        list.performItemClick(null, 2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs after each button click so that posted work has finished before the checks.
        AppHost.idle();
        // Yes sends a store details link naming the reader's package.
        assertEquals("market://details?id=com.adobe.reader", shadowOf(launcher).getNextStartedActivity().getDataString());

        list.performItemClick(null, 2, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // No dismisses the dialog and starts nothing, so the started-activity queue is empty.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void withoutAStoreAppTheWebPageOpensAndWithoutABrowserAToastTells() throws Exception {
        // With nothing installed, neither a store app nor a browser answers, so Yes ends in the
        // market_not_installed toast.
        list.performItemClick(null, 3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(launcher.getString(R.string.market_not_installed), ShadowToast.getTextOfLatestToast());

        // Once an https handler exists, the same Yes falls back to the store's web page for the
        // reader's package.
        install("browser", "https", null);
        list.performItemClick(null, 3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.adobe.reader",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }
}
