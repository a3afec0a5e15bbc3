package batman.android.addressbooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.dashboard.ModifyAddress;
import batman.android.addressbooks.database.AddressBookHelper;
import batman.android.addressbooks.googlemaps.MapState;
import batman.android.addressbooks.util.AddressCache;
import batman.android.addressbooks.util.GroupStorage;
import batman.android.addressbooks.util.SyncScheduler;
import batman.android.addressbooks.util.UserPrefs;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start on the Robolectric host: launches the manifest's launcher activity, shows it,
 * writes target/screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The Play store's billing service of the device the app runs on, as on a phone with the store.
     */
    public static InAppBillingServiceStandIn billing;

    /**
     * -Dadd="Ann Lee/555-1234;Bob Stone/555-9876" first adds these through the app's own editor.
     */
    @Test
    public void start() throws Exception {
        Activity main = launch();
        for (String entry : System.getProperty("add", "").split(";")) {
            if (!entry.isEmpty()) {
                addThroughEditor(main, entry.split("/")[0], entry.split("/").length > 1 ? entry.split("/")[1] : "");
            }
        }
        View root = main.getWindow().getDecorView().getRootView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    /**
     * Starts the manifest's launcher activity, shown, on a device whose store answers billing.
     */
    public static Activity launch() throws Exception {
        return launch(new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication()));
    }

    /**
     * The same, on a device whose store answers with the products and purchases a test gave it.
     */
    public static Activity launch(InAppBillingServiceStandIn store) throws Exception {
        newProcess();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Application application = RuntimeEnvironment.getApplication();
        billing = store;
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        settle();
        return activity;
    }

    /**
     * Taps the add button, fills in the name and the first phone as a person would, and saves.
     */
    public static void addThroughEditor(Activity main, String name, String phone) {
        main.findViewById(R.id.add_address).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(ModifyAddress.class, request).setup().visible().get();
        ((EditText) editor.findViewById(R.id.modify_name)).setText(name);
        ViewGroup firstPhone = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.phones_container)).getChildAt(1);
        ((EditText) firstPhone.getChildAt(1)).setText(phone);
        shadowOf(editor).clickMenuItem(R.id.action_save_address);
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
    }

    /**
     * Forgets what the app holds in memory, as a new process would; its files stay.
     */
    public static void newProcess() throws Exception {
        for (Class<?> holder : new Class<?>[] {AddressCache.class, UserPrefs.class, GroupStorage.class,
                SyncScheduler.class, AddressBookHelper.class, MapState.class}) {
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Runs what the app has posted to the main looper, delayed posts included.
     */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
