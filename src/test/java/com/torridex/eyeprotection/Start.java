/*
 * Runs the app as a scripted walkthrough and prints what is on screen after each step, for looking
 * at the app rather than for assertions. screens is a back stack of activity controllers: show()
 * pushes the app's own activities as they are started and pops finished ones, while top() picks
 * the window a step acts on. Service intents go through Host.deliver. The light sensor is added
 * before launch so that auto mode has one to follow.
 */
package com.torridex.eyeprotection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The app's start on this host: a device with a light sensor; MainActivity is launched, the
// overlay allowed when asked, the app's own screens opened when started, and the steps of -Dsteps
// run as a user would, each followed by what the screen shows. Steps, comma separated: tap:ID (a
// view in the top dialog or on the screen), drag:PERCENT (the strength slider), back, touch (the
// top window over other apps that takes touches), wait:SECONDS, light:LUX (what the light sensor
// reads), allowusage (the user allows usage access in the system's screen and comes back),
// relaunch (the app, once its screen has closed, is launched again).
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Host host = new Host();
    /**
     * Back stack of started screens, with the last on top; the first is the launched MainActivity.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void start() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Added before launch, as MainService looks the sensor up when auto mode is applied.
        shadowOf(sensors).addSensor(light);
        host.launch();
        screens.add(host.controller);
        // True only if the launch asked for the overlay permission; when it did not, no allow step
        // is run or printed.
        boolean overlayAsked = shadowOf(host.activity).getNextStartedActivityForResult() != null;
        show("launch");
        if (overlayAsked) {
            host.allowOverlay();
            show("the user allows drawing over other apps");
        }
        // With -Dsteps unset, the split gives one empty step, which the default case skips, as it
        // does any unknown step; skipped steps print nothing.
        for (String step : System.getProperty("steps", "").split(",")) {
            String[] words = step.trim().split(":");
            // Chosen before the step acts, so a tap goes to the window that was on top.
            View top = top();
            switch (words[0]) {
                case "tap":
                    // The id name is looked up in the app's package at run time, and the view is
                    // searched for only inside top's view tree.
                    top.findViewById(screen().getResources()
                            .getIdentifier(words[1], "id", screen().getPackageName())).performClick();
                    break;
                case "drag":
                    host.drag(Integer.parseInt(words[1]));
                    break;
                case "back":
                    // Down then up, as a real press sends them; handlers that act on either one
                    // see it.
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "touch":
                    top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                    break;
                case "wait":
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                    break;
                case "light":
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                            .setSensor(light).setValues(new float[]{Float.parseFloat(words[1])}).build());
                    break;
                case "relaunch":
                    // Removes the first screen, the one launched earlier, and appends the new
                    // launch at the end of the stack.
                    screens.remove(0).pause().stop().destroy();
                    host.launch();
                    screens.add(host.controller);
                    break;
                case "allowusage":
                    Host.setUsageAccess(AppOpsManager.MODE_ALLOWED);
                    // Only the top screen goes through the return, so its onResume reads usage
                    // access again.
                    screens.get(screens.size() - 1).pause().stop().restart().start().resume();
                    break;
                default:
                    continue;
            }
            show(step.trim());
        }
    }

    private Activity screen() {
        return screens.get(screens.size() - 1).get();
    }

    // A window over other apps that takes touches, else the dialog on top, else the screen.
    private View top() {
        // The filter sets FLAG_NOT_TOUCHABLE and is passed over here.
        for (View view : Host.overlays())
            if ((((WindowManager.LayoutParams) view.getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0)
                return view;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                return dialog.getWindow().getDecorView();
        return screen().getWindow().getDecorView();
    }

    // Hands on what the step started, as Android does, then prints the screen.
    private void show(String step) throws Exception {
        System.out.println("\n> " + step);
        // deliver runs the looper and the service's start commands before the started activities
        // are read.
        host.deliver();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("opened: " + intent);
            // Only intents naming a component, the app's own screens, are built and pushed;
            // others, such as system settings or the store, are only printed.
            if (intent.getComponent() != null) {
                // The screen below is paused and stopped, as when a new activity covers it.
                screens.get(screens.size() - 1).pause().stop();
                screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup());
            }
        }
        // Finished screens are popped and the one below is resumed; the last one stays even when
        // finishing and is printed as finished.
        while (screens.size() > 1 && screen().isFinishing()) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            screens.get(screens.size() - 1).restart().start().resume();
        }
        System.out.println("screen: " + screen().getClass().getSimpleName() + " \"" + screen().getTitle() + "\""
                + (screen().isFinishing() ? " (finished)" : ""));
        print(screen().findViewById(android.R.id.content), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) {
                System.out.println("dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        for (View view : Host.overlays()) {
            System.out.println("over other apps:");
            print(view, "  ");
        }
        // Prints the title of every notification the shadow NotificationManager holds.
        for (Notification notification : shadowOf((NotificationManager) screen()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("notification: \"" + notification.extras.get(Notification.EXTRA_TITLE) + "\"");
    }

    private void print(View view, String indent) {
        String line = "";
        // App resource ids carry 0x7f in their top byte; only those are looked up by name, so
        // framework and generated ids print none.
        if (view.getId() >>> 24 == 0x7f)
            line += view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof ImageView)
            line += " image=" + name(((ImageView) view).getDrawable());
        if (view.getBackground() instanceof ColorDrawable)
            line += String.format(" colour=#%08X", ((ColorDrawable) view.getBackground()).getColor());
        else if (view instanceof Button)
            line += " background=" + name(view.getBackground()) + (view.isClickable() ? "" : " (not clickable)");
        // Views with nothing to show are left out, and children print with the same indent, so the
        // tree comes out as a flat list.
        if (!line.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + line.trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }

    private String name(Drawable drawable) {
        // 0 stands for a drawable not made from a resource, or for no drawable at all.
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id == 0 ? "none" : screen().getResources().getResourceEntryName(id);
    }
}
