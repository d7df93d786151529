/*
 * Exercises the DzImageViewer activity under Robolectric. Each test builds the viewer from an
 * Intent of extras, then drives it through its package-visible fields and methods: buttons,
 * handlers, caches and the thread pool. Most tests run ImageListThread on the viewer's pool
 * themselves and then poll with waitFor. waitFor moves the paused main looper forward between
 * checks, so handler posts, toasts and timed steps land while pool threads download or decode
 * pages. Pages come from solid-colour PNGs in the per-test temporary folder, from a ConvertServer
 * serving a folder, or from a loopback HttpServer that gives one fixed reply.
 */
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import evsaren.dz.viewer.DzImageViewer.docuzen.ViewTouchImage;
import local.server.ConvertServer;

@RunWith(RobolectricTestRunner.class)
public class DzImageViewerTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so file names need only be unique
     * within one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls for up to 10 s and throws AssertionError("timed out"), so a page that never arrives
     * fails the test instead of hanging it. Between checks it runs 50 ms of the main looper's
     * clock, which fires delayed posts such as the auto-hide and the curl animation. It then
     * sleeps 10 ms of real time so pool threads can progress.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, so the simulated time passed to idleFor does not use it
        // up.
        long until = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Writes a solid PNG whose pixel (1,1) reads back as the given colour, the value shown()
     * compares against. The tests use fully opaque colours, which PNG stores losslessly, so the
     * read-back matches exactly.
     */
    File page(String name, int width, int height, int color) throws Exception {
        File f = tmp.newFile(name);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 means the system default. The
        // callers stop the server in finally.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context catches every path, so one handler answers convert.aspx and page
        // requests alike.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // The trailing slash lets callers append "convert.aspx" or "page?..." directly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent as Content-Length. For an empty body, 0 would mean chunked
        // encoding, and close() still ends the response.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Sleeps about 1.5 s whatever interrupts come, as a slow download does. */
    static void slowly() {
        // Fifteen sleeps of 100 ms. Each interrupt is swallowed inside the loop, so a pool
        // shutdown that interrupts its threads cannot cut the 1.5 s short.
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
    }

    DzImageViewer start(Intent intent) {
        // Only create() runs, not start or resume, so each test sees the state onCreate leaves.
        return Robolectric.buildActivity(DzImageViewer.class, intent).create().get();
    }

    @Test
    public void withoutLicenceTheViewerShowsTheLicenceToastAndFinishes() {
        // The licenseKey extra is a fixed string the viewer must reject. With that, the rest of
        // the extras only matter for what onCreate reads before it gives up.
        Intent intent = new Intent().putExtra("viewMode", "localview")
                .putStringArrayListExtra("localImgFileList", new ArrayList<String>())
                .putExtra("baseDzcsUrl", "http://127.0.0.1:1/convert.aspx").putExtra("contextUrl", "/docs/a.pdf")
                .putExtra("licenseKey", "bm24ZDEhj9D1KGN4HDLntKTo");
        DzImageViewer viewer = start(intent);
        assertTrue(viewer.isFinishing());
        assertEquals("라이센스가 유효하지 않습니다.", ShadowToast.getTextOfLatestToast());
        // contextUrl is still stored although the viewer finishes, so it is read from the intent
        // before the licence check ends start-up.
        assertEquals("/docs/a.pdf", viewer.contextUrl);
    }

    @Test
    public void localViewPagesThroughItsImages() throws Exception {
        ArrayList<String> files = new ArrayList<>();
        // Red, green and blue pages make each page index identifiable by its pixel colour.
        files.add(page("p1.png", 40, 60, 0xffff0000).getPath());
        files.add(page("p2.png", 40, 60, 0xff00ff00).getPath());
        files.add(page("p3.png", 40, 60, 0xff0000ff).getPath());
        DzImageViewer viewer = start(new Intent().putExtra("viewMode", "localview")
                .putStringArrayListExtra("localImgFileList", files).putExtra("contextUrl", "/x").putExtra("baseDzcsUrl", "b"));
        // behind the licence: what onCreate runs next
        viewer.preloadCount = 2;
        // preloadCount is set before the list thread starts, so the value is in place when the
        // first pages are fetched.
        viewer.threadPool.execute(viewer.new ImageListThread());
        // The label alone does not prove a bitmap is on screen, so the drawable is checked as
        // well.
        waitFor(() -> "1 / 3".contentEquals(viewer.pageText.getText()) && viewer.imageView.getDrawable() != null);
        // pageKeys holds one key per file in the list.
        assertEquals(3, viewer.pageKeys.size());

        assertEquals(0xffff0000, shown(viewer));
        viewer.nextButton.performClick();
        waitFor(() -> "2 / 3".contentEquals(viewer.pageText.getText()));
        assertEquals(0xff00ff00, shown(viewer));
        viewer.nextButton.performClick();
        waitFor(() -> "3 / 3".contentEquals(viewer.pageText.getText()));
        assertEquals(0xff0000ff, shown(viewer));
        // Paging does not wrap: on the last page, next only posts a toast. idle() runs that toast
        // without advancing time.
        viewer.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This is the last page.", ShadowToast.getTextOfLatestToast());
        // Going back from the third page shows the second page's green.
        viewer.prevButton.performClick();
        waitFor(() -> "2 / 3".contentEquals(viewer.pageText.getText()));
        assertEquals(0xff00ff00, shown(viewer));
    }

    static int shown(DzImageViewer viewer) {
        // The pages are solid, so any pixel gives the page colour. Point (1,1) lies inside even
        // the 30x50 images.
        return viewer.getDisplayedBitmap().getPixel(1, 1);
    }

    @Test
    public void serverDocumentIsListedDownloadedAndShown() throws Exception {
        File folder = tmp.newFolder("doc");
        Bitmap b = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        // One bitmap is written under two names. Only the number of files matters here, which sets
        // the expected "1 / 2".
        for (String n : new String[]{"a.png", "b.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, n))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // The try-with-resources closes the server, releasing its port even when an assertion
        // fails.
        try (ConvertServer server = new ConvertServer(folder)) {
            DzImageViewer viewer = start(new Intent().putExtra("URL", "toiphoneapp://view?fileName=report%20one.pdf")
                    .putExtra("baseDzcsUrl", server.url() + "convert.aspx").putExtra("contextUrl", "/docs/report.pdf"));
            // The fileName in the URL extra is percent-encoded, so "report%20one.pdf" appearing as
            // "report one.pdf" shows the title is decoded.
            assertEquals("report one.pdf", viewer.titleText.getText().toString());
            viewer.threadPool.execute(viewer.new ImageListThread());
            waitFor(() -> "1 / 2".contentEquals(viewer.pageText.getText()) && viewer.imageView.getDrawable() != null);
            assertEquals(View.VISIBLE, viewer.toolBar.getVisibility());
        }
    }

    /**
     * Builds a local viewer with up to four pages. The colours array has four entries, so pages
     * above 4 throw ArrayIndexOutOfBoundsException.
     */
    DzImageViewer localViewer(String effect, int pages) throws Exception {
        ArrayList<String> files = new ArrayList<>();
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00};
        for (int i = 0; i < pages; i++) files.add(page("p" + i + ".png", 40, 60, colors[i]).getPath());
        Intent intent = new Intent().putExtra("viewMode", "localview").putStringArrayListExtra("localImgFileList", files)
                .putExtra("contextUrl", "/x").putExtra("baseDzcsUrl", "b").putExtra("listCnt", "2");
        // With effect null the extra is left out, so the viewer uses its default navigation
        // effect.
        if (effect != null) intent.putExtra("pageNavigationEffect", effect);
        DzImageViewer viewer = start(intent);
        viewer.preloadCount = 2;
        // Gives the image view a 400x600 size. The touch coordinates the tests use (x 50 to 350, y
        // 300) then fall inside it.
        viewer.imageView.layout(0, 0, 400, 600);
        viewer.threadPool.execute(viewer.new ImageListThread());
        // The helper returns only after page 1 is shown and the next page is cached, so a
        // following next tap needs no download.
        waitFor(() -> viewer.imageView.getDrawable() != null && viewer.hasNextPageCached());
        return viewer;
    }

    @Test
    public void curlModeTurnsPagesThroughThePageFlipView() throws Exception {
        DzImageViewer viewer = localViewer("curl", 3);
        assertTrue(viewer.isCurlEffect());
        viewer.nextButton.performClick();
        // One second of looper time is enough for the curl animation to finish, after which the
        // second page shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(1, viewer.currentPage);
        assertEquals("2 / 3", viewer.pageText.getText().toString());
        assertEquals(0xff00ff00, shown(viewer));
        // curlActive is false again once the flip has completed.
        assertFalse(viewer.imageView.curlActive);

        viewer.prevButton.performClick();
        // Right after the tap the backward curl has not begun. It starts from a later posted step,
        // as the 300 ms check below shows.
        assertTrue(viewer.pageFlipView.flipEngine.flipFromLeft == false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue("the curl runs from the left", viewer.pageFlipView.flipEngine.flipFromLeft);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // A further second completes the backward flip to the red first page.
        assertEquals(0, viewer.currentPage);
        assertEquals(0xffff0000, shown(viewer));
        // On the first page, prev only toasts instead of flipping.
        viewer.prevButton.performClick();
        assertEquals("This is the first page.", ShadowToast.getTextOfLatestToast());
    }

    static MotionEvent touch(int action, float... xy) {
        // Pairs of x,y become pointers with ids 0..n-1. An odd-length array drops its last value,
        // because n = length / 2.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long t = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime. The remaining arguments set meta
        // state, buttons, edge flags, source and flags to 0 and both precisions to 1.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsShowsTheRatioButtonAndDoubleTapFits() throws Exception {
        DzImageViewer viewer = localViewer(null, 2);
        ViewTouchImage image = viewer.imageView;
        assertFalse(image.hasZoom());
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 300));
        // The second finger goes down at index 1, 100 px right of the first.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 300, 250, 300));
        // Each step spreads the fingers 10 px outward. At step 10 they sit at 50 and 350, 300 px
        // apart, three times the starting distance. The 20 ms idle before each move also advances
        // the uptime, so the moves carry increasing times.
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150 - 10 * step, 300, 250 + 10 * step, 300));
        }
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 300, 350, 300));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 300));
        assertTrue(image.hasZoom());
        assertEquals(View.VISIBLE, viewer.ratioButton.getVisibility());

        // The ratio button resets the zoom and hides itself with INVISIBLE, not GONE.
        viewer.ratioButton.performClick();
        assertFalse(image.hasZoom());
        assertEquals(View.INVISIBLE, viewer.ratioButton.getVisibility());
    }

    @Test
    public void swipesTurnPagesAndTheEndButtonsOpenTheSelector() throws Exception {
        DzImageViewer viewer = localViewer(null, 3);
        MotionEvent from = touch(MotionEvent.ACTION_DOWN, 300, 300);
        // A 200 px leftward move with velocity -1500 counts as a swipe to the next page.
        assertTrue(viewer.imageView.handleSwipe(from, touch(MotionEvent.ACTION_UP, 100, 300), -1500));
        waitFor(() -> viewer.currentPage == 1 && shown(viewer) == 0xff00ff00);
        // Only 10 px with the same velocity is rejected, so distance is checked as well as speed.
        assertFalse("a short move is no swipe", viewer.imageView.handleSwipe(from, touch(MotionEvent.ACTION_UP, 290, 300), -1500));
        // A 200 px rightward move with positive velocity goes back to the first page.
        assertTrue(viewer.imageView.handleSwipe(touch(MotionEvent.ACTION_DOWN, 100, 300), touch(MotionEvent.ACTION_UP, 300, 300), 1500));
        waitFor(() -> viewer.currentPage == 0 && shown(viewer) == 0xffff0000);

        viewer.endButton.performClick();
        android.app.AlertDialog selector = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The selector lists one item per page. Clicking item 2 jumps to the third, blue page.
        assertEquals(3, selector.getListView().getAdapter().getCount());
        shadowOf(selector).clickOnItem(2);
        waitFor(() -> viewer.currentPage == 2 && shown(viewer) == 0xff0000ff);
    }

    @Test
    public void barsHideAfterTheAutoHideTime() throws Exception {
        ArrayList<String> files = new ArrayList<>();
        files.add(page("only.png", 40, 60, 0xffff0000).getPath());
        DzImageViewer viewer = start(new Intent().putExtra("viewMode", "localview").putStringArrayListExtra("localImgFileList", files)
                .putExtra("contextUrl", "/x").putExtra("baseDzcsUrl", "b").putExtra("autoHideTime", "2000"));
        viewer.threadPool.execute(viewer.new ImageListThread());
        waitFor(() -> viewer.imageView.getDrawable() != null);
        assertEquals(View.VISIBLE, viewer.titleBar.getVisibility());
        // 2100 ms of looper time passes the 2000 ms limit, and both bars become INVISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertEquals(View.INVISIBLE, viewer.titleBar.getVisibility());
        assertEquals(View.INVISIBLE, viewer.toolBar.getVisibility());
    }

    @Test
    public void encryptedPagesAreDecrypted() throws Exception {
        File folder = tmp.newFolder("enc");
        Bitmap b = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff0000ff);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Sixteen ASCII characters give a 16-byte IV, the AES block size that CBC requires.
        String iv = "0123456789abcdef";
        DzImageViewer viewer = start(new Intent().putExtra("URL", "toiphoneapp://view?fileName=e.pdf")
                .putExtra("baseDzcsUrl", "http://127.0.0.1:1/convert.aspx").putExtra("contextUrl", "/e").putExtra("ivParam", iv));
        javax.crypto.Cipher enc = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The viewer is started first because the key comes from its cipherKeySeed. The ivParam
        // extra gives the matching IV.
        enc.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(viewer.cipherKeySeed.getBytes(), "AES"),
                new javax.crypto.spec.IvParameterSpec(iv.getBytes()));
        java.nio.file.Files.write(new File(folder, "page.bin").toPath(), enc.doFinal(png.toByteArray()));
        try (ConvertServer server = new ConvertServer(folder)) {
            // downloadBitmap is called directly with the ConvertServer URL. The port-1 baseDzcsUrl
            // is therefore never requested here.
            Bitmap page = viewer.downloadBitmap(server.url() + "page?fileName=page.bin");
            assertNotNull(page);
            assertEquals(0xff0000ff, page.getPixel(1, 1));
        }
    }

    @Test
    public void aFailedPageIsRetriedThenShowsTheServersMessage() throws Exception {
        File folder = tmp.newFolder("gone");
        File a = new File(folder, "a.png");
        Bitmap b = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(a)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (ConvertServer server = new ConvertServer(folder)) {
            DzImageViewer viewer = start(new Intent().putExtra("URL", "toiphoneapp://view?fileName=g.pdf")
                    .putExtra("baseDzcsUrl", server.url() + "convert.aspx").putExtra("contextUrl", "/g"));
            // The page list is loaded on the test thread instead of through ImageListThread, so
            // the lines below have a list and a total to work with.
            viewer.pageList = viewer.dataLoader.fetchRows(viewer.baseUrl);
            viewer.loadPageList();
            viewer.pageCount = viewer.dataLoader.getTotal();
            // The file is deleted after listing, so the server lists it but cannot serve it.
            assertTrue(a.delete());
            assertNull(viewer.downloadBitmap(viewer.buildPageUrl("a.png")));
            // The failed download leaves error code 999 and the server's text "no page a.png" in
            // statusHelper.
            assertEquals(999, viewer.statusHelper.getLastError());
            assertEquals("no page a.png", viewer.statusHelper.buildStatusMessage());

            // retries used up: the page update shows the error's message
            viewer.retryCount = viewer.retryLimit;
            viewer.pageUpdateHandler.sendEmptyMessage(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("no page a.png", ShadowToast.getTextOfLatestToast());
            // After the toast the retry counter is reset to 0.
            assertEquals(0, viewer.retryCount);
        }
    }

    @Test
    public void aStatusMessageFromTheServerIsToastedAndBroadcast() throws Exception {
        HttpServer server = serve(exchange -> answer(exchange, "text/xml",
                "<response><status msg=\"no right\">403</status></response>".getBytes()));
        try {
            DzImageViewer viewer = start(new Intent().putExtra("URL", "toiphoneapp://view?fileName=s.pdf")
                    .putExtra("baseDzcsUrl", url(server) + "convert.aspx").putExtra("contextUrl", "/s"));
            // A one-element array lets the anonymous receiver hand the intent to the lambda in
            // waitFor.
            final Intent[] got = new Intent[1];
            // The receiver is registered before the list thread starts, so the "HISStatus"
            // broadcast cannot be missed.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(viewer).registerReceiver(new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, Intent intent) {
                    got[0] = intent;
                }
            }, new android.content.IntentFilter("HISStatus"));
            viewer.threadPool.execute(viewer.new ImageListThread());
            waitFor(() -> got[0] != null);
            // The code arrives as the string "403", and the message is also shown as a toast.
            assertEquals("403", got[0].getStringExtra("statusCode"));
            assertEquals("no right", got[0].getStringExtra("statusMessage"));
            assertEquals("no right", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void backShutsThePoolDownAndFinishes() throws Exception {
        DzImageViewer viewer = localViewer(null, 2);
        // slowly() occupies a pool thread for about 1.5 s and ignores interrupts.
        viewer.threadPool.execute(DzImageViewerTest::slowly);
        long pressed = System.currentTimeMillis();
        viewer.onBackPressed();
        // A return in under 1 s shows that back does not join the pool on the main thread.
        assertTrue("back does not wait for the downloads on the screen's thread", System.currentTimeMillis() - pressed < 1000);
        // The pool is shut down and the page keys are cleared once the stuck task ends.
        waitFor(() -> viewer.threadPool.isShutdown() && viewer.pageKeys.isEmpty());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void anEmptyResourceIsSkippedAndWithoutAConnectLocationPagesComeFromTheBaseUrl() throws Exception {
        // The reply has total 3 and three resource elements with the middle one empty. It has no
        // connect location.
        HttpServer server = serve(exchange -> answer(exchange, "text/xml", ("<response><status>0</status><total>3</total>"
                + "<resource>a.png</resource><resource/><resource>b.png</resource></response>").getBytes()));
        try {
            DzImageViewer viewer = start(new Intent().putExtra("URL", "toiphoneapp://view?fileName=r.pdf")
                    .putExtra("baseDzcsUrl", url(server) + "convert.aspx").putExtra("contextUrl", "/r"));
            ArrayList<HashMap<String, String>> rows = viewer.dataLoader.fetchRows(viewer.baseUrl);
            // The empty resource is skipped, so two rows remain.
            assertEquals(2, rows.size());
            assertEquals("b.png", rows.get(1).get("resource"));
            // b.png keeps page "3", its position among all three elements, not its row index.
            assertEquals("3", rows.get(1).get("page"));
            // Without a connect location, page URLs are baseUrl + "/ctrl/result.aspx?fileName=" +
            // name.
            assertEquals(url(server) + "convert.aspx/ctrl/result.aspx?fileName=b.png", viewer.buildPageUrl("b.png"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anUncachedPageIsDownloadedOffTheScreensThread() throws Exception {
        byte[] png = Files.readAllBytes(page("slow.png", 30, 50, 0xff0000ff).toPath());
        // The handler waits about 1.5 s before sending the PNG.
        HttpServer server = serve(exchange -> {
            slowly();
            answer(exchange, "image/png", png);
        });
        try {
            DzImageViewer viewer = start(new Intent().putExtra("URL", "toiphoneapp://view?fileName=w.pdf")
                    .putExtra("baseDzcsUrl", url(server) + "convert.aspx").putExtra("contextUrl", "/w"));
            // connectLocation is set directly, so page URLs go to the served "page?fileName="
            // path.
            viewer.dataLoader.connectLocation = url(server) + "page?fileName=";
            // A one-page list is made by hand, so nothing has to be fetched first.
            viewer.pageKeys.add("slow.png");
            viewer.pageCount = 1;
            long asked = System.currentTimeMillis();
            viewer.showPageImage("slow.png");
            // showPageImage must return before the 1.5 s download ends, which shows the download
            // runs off the main thread.
            assertTrue("the screen's thread does not wait for the download", System.currentTimeMillis() - asked < 1000);
            waitFor(() -> viewer.imageView.getDrawable() != null && shown(viewer) == 0xff0000ff);
        } finally {
            server.stop(0);
        }
    }

    /** Waits for the downloads to end, then forgets every cached and pending page. */
    static void forgetPages(DzImageViewer viewer) throws Exception {
        // The cast assumes the pool is a ThreadPoolExecutor; any other ExecutorService throws
        // ClassCastException here.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) viewer.threadPool;
        // Waiting for idle workers keeps a running download from refilling the cache after it is
        // cleared.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        viewer.clearImageCache();
        viewer.secondCache.clear();
        viewer.pendingKeys.clear();
    }

    @Test
    public void goingBackToAnUncachedPageLoadsThePageBefore() throws Exception {
        DzImageViewer viewer = localViewer(null, 3);
        viewer.nextButton.performClick();
        waitFor(() -> viewer.currentPage == 1 && shown(viewer) == 0xff00ff00);

        forgetPages(viewer);
        // animHandler is static on ViewTouchImage. After message 5, page 1's key heads the pending
        // queue, so the page before the current one is requested first.
        ViewTouchImage.animHandler.sendEmptyMessage(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the previous page is asked for first", viewer.pageKeys.get(0), viewer.pendingKeys.peekFirst());
        waitFor(() -> viewer.getCachedBitmap(viewer.pageKeys.get(0)) != null);

        forgetPages(viewer);
        // currentPage is set to 1 again, so the move starts from the second page.
        viewer.currentPage = 1;
        // moveToPrevPage succeeds and loads page 1 even though no page is cached.
        assertTrue(viewer.moveToPrevPage());
        assertEquals(0, viewer.currentPage);
        waitFor(() -> viewer.getCachedBitmap(viewer.pageKeys.get(0)) != null);
    }
}
