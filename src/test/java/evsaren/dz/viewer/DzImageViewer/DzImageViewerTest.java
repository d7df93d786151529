package evsaren.dz.viewer.DzImageViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import local.server.ConvertServer;

@RunWith(RobolectricTestRunner.class)
public class DzImageViewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    File page(String name, int width, int height, int color) throws Exception {
        File f = tmp.newFile(name);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    DzImageViewer start(Intent intent) {
        return Robolectric.buildActivity(DzImageViewer.class, intent).create().get();
    }

    @Test
    public void withoutLicenceTheViewerShowsTheLicenceToastAndFinishes() {
        Intent intent = new Intent().putExtra("viewMode", "localview")
                .putStringArrayListExtra("localImgFileList", new ArrayList<String>())
                .putExtra("baseDzcsUrl", "http://127.0.0.1:1/convert.aspx").putExtra("contextUrl", "/docs/a.pdf")
                .putExtra("licenseKey", "bm90IGEga2V5IGF0IGFsbCEh");
        DzImageViewer viewer = start(intent);
        assertTrue(viewer.isFinishing());
        assertEquals("라이센스가 유효하지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("/docs/a.pdf", viewer.contextUrl);
    }

    @Test
    public void localViewPagesThroughItsImages() throws Exception {
        ArrayList<String> files = new ArrayList<>();
        files.add(page("p1.png", 40, 60, 0xffff0000).getPath());
        files.add(page("p2.png", 40, 60, 0xff00ff00).getPath());
        files.add(page("p3.png", 40, 60, 0xff0000ff).getPath());
        DzImageViewer viewer = start(new Intent().putExtra("viewMode", "localview")
                .putStringArrayListExtra("localImgFileList", files).putExtra("contextUrl", "/x").putExtra("baseDzcsUrl", "b"));
        // behind the licence: what onCreate runs next
        viewer.preloadCount = 2;
        viewer.threadPool.execute(viewer.new ImageListThread());
        waitFor(() -> "1 / 3".contentEquals(viewer.pageText.getText()) && viewer.imageView.getDrawable() != null);
        assertEquals(3, viewer.pageKeys.size());

        assertEquals(0xffff0000, shown(viewer));
        viewer.nextButton.performClick();
        waitFor(() -> "2 / 3".contentEquals(viewer.pageText.getText()));
        assertEquals(0xff00ff00, shown(viewer));
        viewer.nextButton.performClick();
        waitFor(() -> "3 / 3".contentEquals(viewer.pageText.getText()));
        assertEquals(0xff0000ff, shown(viewer));
        viewer.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is the last page.", ShadowToast.getTextOfLatestToast());
        viewer.prevButton.performClick();
        waitFor(() -> "2 / 3".contentEquals(viewer.pageText.getText()));
        assertEquals(0xff00ff00, shown(viewer));
    }

    static int shown(DzImageViewer viewer) {
        return viewer.getDisplayedBitmap().getPixel(1, 1);
    }

    @Test
    public void serverDocumentIsListedDownloadedAndShown() throws Exception {
        File folder = tmp.newFolder("doc");
        Bitmap b = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        for (String n : new String[]{"a.png", "b.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, n))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        try (ConvertServer server = new ConvertServer(folder)) {
            DzImageViewer viewer = start(new Intent().putExtra("URL", "toiphoneapp://view?fileName=report%20one.pdf")
                    .putExtra("baseDzcsUrl", server.url() + "convert.aspx").putExtra("contextUrl", "/docs/report.pdf"));
            assertEquals("report one.pdf", viewer.titleText.getText().toString());
            viewer.threadPool.execute(viewer.new ImageListThread());
            waitFor(() -> "1 / 2".contentEquals(viewer.pageText.getText()) && viewer.imageView.getDrawable() != null);
            assertEquals(View.VISIBLE, viewer.toolBar.getVisibility());
        }
    }
}
