/*
 * Checks the state the app picks from stored preferences. With nothing stored, start ends in Demo
 * with SelectOfficeActivity in front and the demo home page loaded. The second test reruns
 * setApplicationStateInternal after each change: a URL alone gives WaitingForCode, adding a code
 * gives ReadyToUse, and the demo flag gives Demo with both still set.
 */
package pl.VALDATRO.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.VALDATRO.lib.Application.ApplicationState;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SelectOfficeActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartIsDemoAndOpensOfficeSelection() throws Exception {
        Host host = Host.start();
        MainActivity main = host.get(MainActivity.class);

        assertTrue(host.front() instanceof SelectOfficeActivity);
        assertEquals(ApplicationState.Demo, Application.getInstance().getApplicationState());
        // The demo address ends with the UUID and has no code segment.
        assertEquals("http://www.demo-site.example/en/mobilehome/" + Application.getUUID(main),
                shadowOf(main.getWebview()).getLastLoadedUrl());
    }

    @Test
    public void stateFollowsWhatIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        Application app = Application.getInstance();
        PrefManager.setURL(context, "http://localhost:8089/office/1");
        // The state is recomputed only by this call; storing a preference alone does not change
        // getApplicationState.
        app.setApplicationStateInternal(context);
        assertEquals(ApplicationState.WaitingForCode, app.getApplicationState());

        PrefManager.setCode(context, "TESTOWO-1");
        app.setApplicationStateInternal(context);
        assertEquals(ApplicationState.ReadyToUse, app.getApplicationState());

        PrefManager.setDemo(context, true);
        app.setApplicationStateInternal(context);
        assertEquals(ApplicationState.Demo, app.getApplicationState());
    }
}
