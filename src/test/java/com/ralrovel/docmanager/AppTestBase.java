package com.ralrovel.docmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;
import com.ralrovel.docmanager.component.ApiBase;
import com.ralrovel.docmanager.component.ApiListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared set-up of the job tests: a fresh stub server reached through Ion's proxy, and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        Ion ion = Ion.getDefault(RuntimeEnvironment.getApplication());
        ion.configure().proxy("127.0.0.1", server.port());
        keepAlive(ion.getServer());
        // every scan plays the beep
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static boolean keptAlive;

    /**
     * Ion's I/O thread stops when it has nothing to do and starts again on the next request; a
     * request made across that restart is now and then never answered. A task that posts itself
     * again keeps the thread running for the whole test run.
     */
    private static void keepAlive(AsyncServer io) {
        if (keptAlive) return;
        keptAlive = true;
        io.post(new Runnable() {
            public void run() {
                io.postDelayed(this, 200);
            }
        });
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the activity to start another one and builds that one from the intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!cls.getName().equals(intent[0].getComponent().getClassName())) {
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(cls, intent[0]).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    protected static void type(Activity activity, int id, String s) {
        ((EditText) activity.findViewById(id)).setText(s);
    }

    /** Binds a user the app's way: court directory, then login. */
    protected static void bind(String fycode, String phone, String pwd) {
        boolean[] done = {false};
        ApiBase.requestHost(fycode, new ApiListener() {
            public void onSuccess(JsonObject r) {
                ApiBase.login(phone, pwd, new ApiListener() {
                    public void onSuccess(JsonObject r) {
                    }

                    public void onComplete(JsonObject r) {
                        done[0] = true;
                    }
                });
            }

            public void onComplete(JsonObject r) {
            }
        });
        waitFor(() -> done[0]);
    }

    /** Binds the user and opens the scanner. */
    protected static QrActivity boundQr(String fycode, String phone, String pwd) {
        bind(fycode, phone, pwd);
        return Robolectric.buildActivity(QrActivity.class).setup().get();
    }

    /** Waits for a shown CustomDialog with this title. */
    protected static Dialog dialog(String title) {
        Dialog[] found = {null};
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView t = d.findViewById(R.id.tv_custom_title);
                if (d.isShowing() && t != null && title.equals(t.getText().toString())) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
