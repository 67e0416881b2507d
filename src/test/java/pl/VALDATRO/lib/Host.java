package pl.VALDATRO.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import officeserver.OfficeServer;
import pl.VALDATRO.lib.activity.MainActivity;

/**
 * The host's part, that Android does for the app, under Robolectric: it starts the office server
 * replacement, builds the activities that the app starts (as the system would, with their request
 * codes), hands each result back when its caller is in front again, and drives the main looper
 * until the app's tasks end. As a class of its own run it is the app's start (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    /**
     * Test addresses spell 8089 out, so they change together with this.
     */
    public static final int PORT = 8089;
    /**
     * One server per JVM, since the port can be bound only once. Its devices and reports stay from
     * one test to the next.
     */
    private static OfficeServer server;
    /** The app's AsyncTasks that have not ended yet. */
    private static final AtomicInteger tasks = new AtomicInteger();

    /**
     * caller is the entry that was in front when this one started. The results wait here until
     * this entry is in front again.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        int requestCode;
        final List<Runnable> results = new ArrayList<>();
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Intents the app started that no activity of its own answers (a viewer). */
    public final List<Intent> viewed = new ArrayList<>();

    public static OfficeServer server() throws IOException {
        if (server == null)
            server = new OfficeServer(PORT, Paths.get("stubs/server/officeserver/offices.txt"));
        return server;
    }

    /** Starts the app from an Intent for MainActivity and waits until it settles. */
    public static Host start(Intent intent) throws IOException {
        server();
        // Counting tasks lets settle wait for background work. The decrement sits in finally, so a
        // task that throws cannot keep settle waiting for 30 s.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        Host host = new Host();
        // -1 asks for no result, as startActivity does.
        host.open(intent, -1);
        return host.settle();
    }

    public static Host start() throws IOException {
        return start(new Intent(Intent.ACTION_MAIN).setClassName("pl.VALDATRO.lib", MainActivity.class.getName()));
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        // An Intent with no component is not built as an activity. It is kept for the asserts.
        if (intent.getComponent() == null) {
            viewed.add(intent);
            return;
        }
        Entry entry = new Entry();
        entry.caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        entry.requestCode = requestCode;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume.
            entry.controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(entry);
    }

    /** Drives the main looper, starts and finishes activities, until no task is left (30 s at most). */
    public Host settle() {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // A pass returns only when it started and finished nothing, no task is left, and the
            // looper is still idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (!startAndFinish() && tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
                return this;
            try {
                // The pause gives the executor's thread time to run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("the app did not settle within 30 s");
    }

    private boolean startAndFinish() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        // Only the front activity's starts are read. Each opened activity becomes the front, so
        // its own starts follow in this loop.
        while (!stack.isEmpty() && (started = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            open(started.intent, started.requestCode);
            changed = true;
        }
        // Walking backwards keeps remove(i) from shifting entries not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            final Entry entry = stack.get(i);
            if (!entry.controller.get().isFinishing())
                continue;
            stack.remove(i);
            entry.controller.pause().stop().destroy();
            // A result goes back only when it was asked for and its caller is still open.
            if (entry.requestCode >= 0 && stack.contains(entry.caller)) {
                final ShadowActivity finished = shadowOf(entry.controller.get());
                entry.caller.results.add(() -> shadowOf(entry.caller.controller.get())
                        .callOnActivityResult(entry.requestCode, finished.getResultCode(), finished.getResultIntent()));
            }
            changed = true;
        }
        if (!stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            // Results reach only the top entry. A caller below gets its result once it is in
            // front, as in Android.
            for (Runnable result : top.results)
                result.run();
            // Delivering results counts as a change, so another pass runs for what they trigger.
            changed |= !top.results.isEmpty();
            top.results.clear();
        }
        return changed;
    }

    /** The activity in front, null when the app is closed. */
    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /**
     * This returns the lowest matching activity, or null.
     */
    public <T extends Activity> T get(Class<T> type) {
        for (Entry entry : stack)
            if (type.isInstance(entry.controller.get()))
                return type.cast(entry.controller.get());
        return null;
    }

    /** What the screen shows: the activities, front last, the WebView's page and the dialog. */
    public String screen() {
        StringBuilder text = new StringBuilder("activities (front last):");
        for (Entry entry : stack)
            text.append(' ').append(entry.controller.get().getClass().getSimpleName());
        MainActivity main = get(MainActivity.class);
        if (main != null) {
            WebView web = main.getWebview();
            text.append("\nWebView: ").append(shadowOf(web).getLastLoadedUrl());
            if (shadowOf(web).getLastLoadData() != null)
                text.append("\nWebView data: ").append(shadowOf(web).getLastLoadData().data);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            text.append("\ndialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage());
        for (Intent intent : viewed)
            text.append("\nviewer: ").append(intent.getData());
        return text.toString();
    }

    @Test
    public void start_app() throws IOException {
        System.out.println(start().screen());
    }
}
