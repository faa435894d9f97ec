/*
 * Stand-in for the Android device (host code, not part of the app): it runs the app under
 * Robolectric. It does what the device and a person would do and no more: the device creates the
 * Application (CASCManager) and runs the manifest's ProcessLifecycleOwnerInitializer provider, then
 * starts the launcher activity (LoginActivity); the person sets the server address in the login
 * screen's server-settings dialog, types the login and the password and presses Connect. Each screen
 * reached (the login form, then the rigs list) is drawn to a PNG.
 *
 * Start (with the stand-in server or another server listening):
 *   mvn -q test -Dtest=AppStart -Dserver=localhost:1336 -Dlogin=demo -Dpassword=demo [-Dscreens=target/screens]
 */
package host;

import android.app.Activity;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.CRigsListActivity;
import ru.jaldarel.ascmanager.vv.views.LoginActivity;
import testsupport.AppHarness;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AppStart {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "localhost:1336");
        String login = System.getProperty("login", "demo");
        String password = System.getProperty("password", "demo");
        File screens = new File(System.getProperty("screens", "target/screens"));
        screens.mkdirs();

        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppHarness.idle();
        AppHarness.setServerAddress(loginScreen, server);
        AppHarness.connect(loginScreen, login, password);
        Intent rigs;
        try {
            rigs = AppHarness.awaitStarted(loginScreen, CRigsListActivity.class);
        } finally {
            AppHarness.idleFor(500);
            draw(loginScreen, new File(screens, "1-login.png"));
            System.out.println("login screen status: " + AppHarness.status(loginScreen));
        }

        // Robolectric does not launch an activity that another activity starts, as a device would;
        // it only records the intent, so the rigs list is built here from the intent LoginActivity
        // sent.
        Activity rigsList = Robolectric.buildActivity(CRigsListActivity.class, rigs).setup().get();
        // the rigs arrive from the server after the screen opens: give them up to 20 s
        long deadline = System.currentTimeMillis() + 20000;
        while (!hasRows(rigsList, R.id.rigs_list_listViewRigs) && !hasRows(rigsList, R.id.rigs_list_gridViewRigs)
                && System.currentTimeMillis() < deadline)
            AppHarness.pass(200);
        AppHarness.pass(2000);
        draw(rigsList, new File(screens, "2-rigs-list.png"));
        System.out.println("screens written to " + screens.getAbsolutePath());
    }

    private static boolean hasRows(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null || v.getVisibility() != View.VISIBLE)
            return false;
        if (v instanceof RecyclerView)
            return ((RecyclerView) v).getAdapter() != null && ((RecyclerView) v).getAdapter().getItemCount() > 0;
        return v instanceof AbsListView && ((AbsListView) v).getAdapter() != null && ((AbsListView) v).getAdapter().getCount() > 0;
    }

    private static void draw(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
