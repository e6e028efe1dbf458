package com.ixlavan.callreminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app in its host the way a launcher does: the MAIN/LAUNCHER activity is resolved
 * through the PackageManager from the manifest, with the host's contacts, calendar and call-log
 * stand-ins registered, and the application object is the manifest's MyApplication.
 */
final class Launcher {

    private Launcher() {
    }

    static Activity start() {
        // Loads that an earlier start left running end first.
        settle();
        HostProviders.register();
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        Intent intent = new Intent(main).setClassName(context, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity;
        try {
            activity = Robolectric.buildActivity(
                    Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return activity;
    }

    /**
     * Lets the lists' loaders, which query on the support library's background threads, deliver
     * to the main thread: runs the main looper until it and the loaders' thread pool are both
     * quiet several times in a row. Real time passes here, since those threads are real.
     */
    static void settle() {
        ThreadPoolExecutor loaders;
        try {
            loaders = (ThreadPoolExecutor) Class.forName("android.support.v4.content.ModernAsyncTask")
                    .getField("THREAD_POOL_EXECUTOR").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, i = 0; quiet < 5 && i < 1000; i++) {
            main.idle();
            boolean busy = loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty() || !main.isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        main.idle();
    }

    /** What the screen shows: its title, its tabs, and the rows of the lists on screen. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        CharSequence title = activity instanceof AppCompatActivity
                && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        out.append("Screen: ").append(activity.getClass().getSimpleName())
                .append("\nTitle: ").append(title).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            out.append("Tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                out.append(tab.isSelected() ? " [" + tab.getText() + "]" : " " + tab.getText());
            }
            out.append('\n');
        } else if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            out.append("List (").append(list.getCount()).append(" rows):\n");
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                StringBuilder text = new StringBuilder();
                texts(row, text);
                out.append("  - ").append(text.toString().trim()).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A pager keeps its neighbouring pages laid out beside the one on screen.
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) {
                    describe(child, out);
                }
            }
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
