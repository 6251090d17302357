/*
 * Runs NotificationStore against Robolectric's SQLite, covering insert order, the newest row,
 * deleting by id, title use and clearing.
 */
package me.pelmevex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import me.pelmevex.notificationbox.NotificationItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {

  @Test
  public void keepsRowsInOrderUntilDeleted() {
    NotificationStore store = new NotificationStore(RuntimeEnvironment.getApplication());
    store.insert("Ann", "one", "1-2 03:04", "a.pkg");
    // The apostrophe checks that text is stored as a bound value.
    store.insert("Bob", "two's", "1-2 03:05", "b.pkg");
    store.insert("Ann", "three", "1-2 03:06", "a.pkg");
    List<NotificationItem> rows = store.loadAll();
    assertEquals(3, rows.size());
    NotificationItem first = rows.get(0);
    assertEquals("Ann|one|1-2 03:04|a.pkg",
        first.getTitle() + "|" + first.getText() + "|" + first.getTime() + "|" + first.getPackage());
    assertEquals("two's", rows.get(1).getText());
    assertEquals("three", store.loadLatest().getText());

    // Deleting id 1 leaves Bob first, while the third Ann row keeps the title in use.
    store.delete(first.getId());
    assertEquals("two's", store.loadAll().get(0).getText());
    assertTrue(store.isTitleInUse("Ann"));
    // rows was read before the delete, so index 2 still holds the third Ann row's id; afterwards
    // Bob's id 2 is the highest.
    store.delete(rows.get(2).getId());
    assertFalse(store.isTitleInUse("Ann"));
    assertEquals("Bob", store.loadLatest().getTitle());

    store.clearAll();
    assertTrue(store.loadAll().isEmpty());
  }
}
