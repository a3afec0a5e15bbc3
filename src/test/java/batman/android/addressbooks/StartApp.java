/*
 * Starts the app the way a launcher would, on a Robolectric device. launch clears the app's
 * in-memory singletons with newProcess, makes AsyncTasks run inline and registers a billing
 * service and a media provider. It then builds the manifest's launcher activity and drains the
 * main looper with settle. The other helpers act on that activity as a user would: adding an
 * address through the editor, tapping views and drawer rows, and reading shown names or visible
 * texts. Each one calls settle afterwards so posted work has run before the caller checks
 * anything. The start test chains these steps, saves a PNG of the screen and prints its texts.
 */
package batman.android.addressbooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import batman.android.addressbook.R;
import batman.android.addressbooks.adapters.Address;
import batman.android.addressbooks.cloud.CloudApiProvider;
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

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
     * The media store of the device the app runs on, as on a phone of the app's target API 23.
     */
    public static DeviceMediaStore media;

    /**
     * A media store that takes an image's file path (MediaStore.Images.Media.DATA), as the store
     * of API 23 takes it from the app; the host's own (SDK 35) refuses that column.
     */
    public static class DeviceMediaStore extends ContentProvider {
        /** The inserted images, in order; the uri of the n-th ends in n. */
        public final List<ContentValues> images = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            images.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(images.size()));
        }

        /**
         * All other provider calls are inert: query and getType answer null, and delete and update
         * report 0 rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * -Dadd="Ann Lee/555-1234;Bob Stone/555-9876" first adds these through the app's own editor.
     */
    @Test
    public void start() throws Exception {
        Activity main = launch();
        // The property "Ann Lee/555-1234;Bob Stone/555-9876" gives two entries. With no property,
        // split yields a single empty string, which the next check skips.
        for (String entry : System.getProperty("add", "").split(";")) {
            if (!entry.isEmpty()) {
                // "Ann Lee/555-1234" gives name "Ann Lee" and phone "555-1234". An entry without
                // "/" keeps the whole text as the name and uses an empty phone.
                addThroughEditor(main, entry.split("/")[0], entry.split("/").length > 1 ? entry.split("/")[1] : "");
            }
        }
        View root = main.getWindow().getDecorView().getRootView();
        // The bitmap has the decor view's measured size, so the activity must already be laid out,
        // which launch's visible() provides.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative to the working directory, so target/ must exist there or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Runs of "|" collapse into one newline, so empty text views leave no blank lines. For
        // example, "Title||Ann|" becomes "Title\nAnn".
        System.out.println(texts(root).replaceAll("\\|+", "\n").trim());
    }

    /**
     * Starts the manifest's launcher activity, shown, on a device whose store answers billing.
     */
    public static Activity launch() throws Exception {
        return launch(new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication()));
    }

    /**
     * The same, on a device whose store answers with the products and purchases a test gave it, and
     * whose media store takes images by file path.
     */
    public static Activity launch(InAppBillingServiceStandIn store) throws Exception {
        // Runs before anything is built, so no singleton from an earlier launch in the same JVM
        // survives into this one.
        newProcess();
        // AsyncTasks then run their background work on the calling thread, so a sync started by a
        // click is complete when the click returns, apart from what it posts to the looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Application application = RuntimeEnvironment.getApplication();
        // Kept in a static so tests can inspect or change what the billing store holds after
        // launching.
        billing = store;
        // Any bind to this component is answered with the given service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        media = new DeviceMediaStore();
        // Registered under the authority "media", so the app's inserts through its ContentResolver
        // land in images.
        ShadowContentResolver.registerProviderInternal("media", media);
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The class comes from the launch intent's component, so whichever activity the manifest
        // marks as launcher is started, without naming it here.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the creation and resume callbacks, and visible() attaches the window so
        // views get measured and laid out.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        settle();
        return activity;
    }

    /**
     * Taps the add button, fills in the name and the first phone as a person would, and saves.
     */
    public static void addThroughEditor(Activity main, String name, String phone) {
        main.findViewById(R.id.add_address).performClick();
        // Robolectric only records the started intent. This takes it so the editor can be built
        // from exactly what the app asked for.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(ModifyAddress.class, request).setup().visible().get();
        ((EditText) editor.findViewById(R.id.modify_name)).setText(name);
        // Child 1 of phones_container is taken as the first phone row, and child 1 of that row as
        // its text field. A change to that layout's order breaks these casts or fills the wrong
        // field.
        ViewGroup firstPhone = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.phones_container)).getChildAt(1);
        ((EditText) firstPhone.getChildAt(1)).setText(phone);
        shadowOf(editor).clickMenuItem(R.id.action_save_address);
        // Feeds the editor's result code and intent back to main's onActivityResult, because
        // Robolectric does not deliver results between built activities.
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
    }

    /**
     * Touches this view and lifts the finger, as a tap would.
     */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The point (1, 1) is in the view's own coordinates, just inside its top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The UP comes 10 ms after the DOWN, far below the long-press timeout, so it counts as a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /**
     * Taps the row at this position of the main screen's drawer, as a finger would.
     */
    public static void tapDrawer(Activity main, int position) {
        RecyclerView drawer = main.findViewById(R.id.address_screen_left_drawer_list);
        // Returns null for a position that is not laid out, so a caller must scroll the drawer to
        // it first.
        View row = drawer.getLayoutManager().findViewByPosition(position);
        // getX and getY are the row's offset inside the drawer, which is the coordinate space
        // drawer.dispatchTouchEvent expects. The +1 keeps the touch inside the row.
        float x = row.getX() + 1, y = row.getY() + 1;
        long now = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * The names the main screen shows, in order, in its list or grid (R.id.addresseslist, R.id.addressesgrid).
     */
    public static List<String> shownNames(Activity main, int listId) {
        // Every adapter item is cast to Address, so a list whose adapter holds other items throws
        // ClassCastException.
        Adapter adapter = ((AbsListView) main.findViewById(listId)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((Address) adapter.getItem(i)).getDisplayName());
        }
        return names;
    }

    /**
     * The texts of the visible text views in the view tree, in order, each followed by "|" (empty ones too).
     */
    public static String texts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons and EditTexts are TextViews too, so their texts are included.
        String text = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, in child order, so the result follows the view tree from top to
                // bottom.
                text += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }

    /**
     * Forgets what the app holds in memory, as a new process would; its files stay.
     */
    public static void newProcess() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException.
        for (Class<?> holder : new Class<?>[] {AddressCache.class, UserPrefs.class, GroupStorage.class,
                SyncScheduler.class, AddressBookHelper.class, MapState.class}) {
            Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            // Setting a static field passes null as the target object. The holder's cached
            // instance is simply dropped.
            instance.set(null, null);
        }
        CloudApiProvider.reset();
        // Also drops the app's local broadcast receivers, which would otherwise outlive the
        // activities that registered them.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Runs what the app has posted to the main looper, delayed posts included.
     */
    public static void settle() {
        // Five rounds of 200 ms move the looper clock forward one second in total. Each round runs
        // whatever is due, including work posted by an earlier round.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
