package com.ixlavan.callreminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import java.util.ArrayList;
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
     * Lets the lists' loaders, which run on background threads, deliver to the main thread. It
     * runs the main thread's queue over a second of the host's clock (the screens post some work
     * for later), then until the loaders' threads (the support library's ModernAsyncTask pool,
     * real threads) have no load running or waiting and nothing is left to run, three checks in a
     * row.
     */
    static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20; i++) {
            main.idle();
            SystemClock.sleep(50);
        }
        ThreadPoolExecutor loads = loaderThreads();
        long giveUp = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3; ) {
            main.idle();
            boolean idle = loads.getActiveCount() == 0 && loads.getQueue().isEmpty() && main.isIdle();
            quiet = idle ? quiet + 1 : 0;
            if (System.currentTimeMillis() > giveUp) {
                throw new IllegalStateException("the loaders did not finish");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ThreadPoolExecutor loaderThreads() {
        try {
            Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            pool.setAccessible(true);
            return (ThreadPoolExecutor) pool.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first view of the class in a tree. */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
                List<CharSequence> texts = new ArrayList<>();
                texts(row, texts);
                out.append("  - ").append(TextUtils.join(" | ", texts)).append('\n');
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

    private static void texts(View view, List<CharSequence> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
