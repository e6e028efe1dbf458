/*
 * Saves a call reminder through CreateCallReminder, then starts the app again and reads
 * Launcher.describe's text of the first screen: MainActivity, the Reminders tab selected, and a
 * list of one row that begins with the saved name and note.
 */
package com.ixlavan.callreminder;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheReminderSavedBefore() {
        CreateCallReminder create = Screens.open(CreateCallReminder.class,
                new Intent(Screens.app(), CreateCallReminder.class));
        create.nameInput.setText("Alex Sample");
        create.numberInput.setText("5550101");
        create.noteInput.setText("Ask about the lease");
        create.save.performClick();
        Screens.idle();

        String screen = Launcher.describe(Launcher.start());

        assertTrue(screen, screen.contains("Screen: MainActivity\n"));
        assertTrue(screen, screen.contains("Tabs: [Reminders] Call notes History\n"));
        assertTrue(screen, screen.contains("List (1 rows):\n  - Alex Sample | Ask about the lease | "));
    }
}
