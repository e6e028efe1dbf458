/*
 * Places one LauncherWidget with Robolectric's widget manager, clicks each button of its view and
 * checks which activity each click starts. The HostWidgets shadow forwards updates the provider
 * sends by component name to the placed widget, so its view gets the provider's content.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget's buttons. */
@RunWith(AppTestRunner.class)
@Config(shadows = WidgetTest.HostWidgets.class)
public class WidgetTest {

    /**
     * Stand-in for the host's widget service: an update by provider name goes to every placed
     * widget of that provider (Robolectric's AppWidgetManager drops it).
     */
    @Implements(AppWidgetManager.class)
    public static class HostWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up every widget id placed for the provider and applies the views to each
            // through the id-based update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void widgetButtonsOpenTheCreateScreensAndTheBackgroundTheApp() {
        MyApplication app = SystemJobs.app();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget places the widget and returns its id; getViewFor gives the view that
        // updates are applied to.
        View widget = widgets.getViewFor(widgets.createWidget(LauncherWidget.class, R.layout.activity_launcher_widget));

        int[] buttons = {R.id.call_reminder, R.id.sms_reminder, R.id.misc_reminder, R.id.call_note, R.id.background};
        Class<?>[] screens = {CreateCallReminder.class, CreateSmsReminder.class, CreateMiscReminder.class,
                CreateCallNote.class, MainActivity.class};
        // buttons and screens pair by index: the background opens MainActivity, each other button
        // its create screen.
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
