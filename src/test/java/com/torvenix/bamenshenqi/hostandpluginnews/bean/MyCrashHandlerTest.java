/*
 * Checks, under Robolectric, that starting the app makes the crash handler the process-wide
 * default uncaught exception handler. It also checks that an uncaught exception is saved as
 * URL-encoded text in bmlogparent.txt inside the external cache's Crash folder, and that the saved
 * report can be read back only once. Each crash swaps the handler's previous handler for a
 * recorder, so the exception is captured by the test instead of reaching the real default. The
 * original default is put back after each test.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import static org.junit.Assert.*;

import android.app.Application;

import com.torvenix.bamenshenqi.hostandpluginnews.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/** Runs under Robolectric, which starts MyApplication from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class MyCrashHandlerTest {
    private Application app;
    private MyCrashHandler handler;
    private Thread.UncaughtExceptionHandler previous;
    private File crashDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MyApplication.onCreate has already run init on this singleton, so its fields already
        // hold the app's state.
        handler = MyCrashHandler.instance;
        // The handler that init found as the default; kept so the teardown can reinstall it.
        previous = handler.previousHandler;
        crashDir = new File(app.getExternalCacheDir(), "Crash");
    }

    @After
    public void restoreDefaultHandler() {
        // each test starts the app again, and init on the same singleton would chain it to itself
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    private String crash(RuntimeException ex) throws Exception {
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // The handler passes each crash on to this field, so the exception lands in the recorder,
        // and the assertSame below proves it passed on the very same exception.
        handler.previousHandler = (t, e) -> passedOn.set(e);
        Thread thread = new Thread(() -> {
            throw ex;
        });
        // Throwing on a fresh thread routes the exception through the default handler, and join
        // returns only after that handler has finished writing.
        thread.start();
        thread.join();
        assertSame(ex, passedOn.get());
        File file = new File(crashDir, "bmlogparent.txt");
        // Returns null when no report was written, so a missing file can be told apart from an
        // empty one.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    @Test
    public void startInstallsTheHandler() {
        assertTrue(app instanceof MyApplication);
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        assertSame(app, handler.context);
        assertNotSame(handler, previous);
    }

    @Test
    public void crashIsSavedAndReadBackOnce() throws Exception {
        // Expects no Crash folder yet, so the report read below can only come from this crash.
        assertFalse(crashDir.exists());
        String saved = crash(new IllegalStateException("boom", new IllegalArgumentException("root cause")));
        // The report is stored URL-encoded, so it is decoded before matching its key:value lines.
        String log = URLDecoder.decode(saved, "UTF-8");
        assertTrue(log.matches("(?s).*TIME:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*"));
        assertTrue(log.contains("\nAPPLICATION_ID:com.torvenix.bamenshenqi.hostandpluginnews\n"));
        assertTrue(log.contains("\nVERSION_NAME:2.9.0\n"));
        assertTrue(log.contains("\nEXCEPTION:boom\n"));
        // Matching the cause's own line shows that the nested cause's stack trace is logged too.
        assertTrue(log.contains("java.lang.IllegalArgumentException: root cause\n\tat "));

        // Re-serializing the entity that was read back must reproduce the saved text exactly, and
        // a second read returns null because the first read consumes the report.
        CarshReportEntity entity = handler.deSerialization();
        assertEquals(saved, handler.serializeEntity(entity));
        assertNull(handler.deSerialization());
    }

    @Test
    public void crashWithoutMessageIsSavedAndOnlyAReportIsReadBack() throws Exception {
        assertNull(handler.deSerialization());
        String saved = crash(new NullPointerException());
        // An exception with no message is logged with the text null rather than being skipped.
        assertTrue(URLDecoder.decode(saved, "UTF-8").contains("\nEXCEPTION:null\n"));

        File report = new File(crashDir, "bmlogparent.txt");
        // Overwrites the report with a serialized Date, encoded the way real reports are, with
        // ISO-8859-1 keeping each byte as one char, and expects reading it to fail with
        // InvalidClassException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(new Date());
        Files.write(report.toPath(), URLEncoder.encode(bytes.toString("ISO-8859-1"), "UTF-8").getBytes("UTF-8"));
        assertThrows(InvalidClassException.class, handler::deSerialization);

        // Once bmlog.txt exists, reading returns null and deletes the report.
        assertTrue(new File(crashDir, "bmlog.txt").createNewFile());
        assertNull(handler.deSerialization());
        assertFalse(report.exists());
    }
}
