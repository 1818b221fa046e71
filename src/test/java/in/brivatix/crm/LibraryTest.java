/*
 * Unit-checks helper classes of the app. These are ArraySearch's int and long binary searches,
 * HandlerExecutor's running of tasks on a Handler's looper, and ToolbarMenuPresenter's expanding
 * and collapsing of a menu item's action view in a Toolbar. The toolbar test wires menu, presenter
 * and toolbar by hand through their fields. It then checks which children the toolbar holds after
 * each step.
 */
package in.brivatix.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ActionProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;

import app.util.ArraySearch;
import executor.HandlerExecutor;
import toolbar.ToolbarMenuPresenter;

public class LibraryTest extends PhoneTest {
    @Test
    public void binarySearchFindsOrGivesTheInsertionPoint() {
        // The argument orders differ: the int search takes length, key and array, and the long
        // search takes array, length and key. A miss returns the complement of the insertion
        // point: 5 belongs at index 2 of {1, 3, 7, 9}, so the answer is ~2, which is -3.
        int[] ints = {1, 3, 7, 9};
        assertEquals(1, ArraySearch.binarySearchInt(4, 3, ints));
        assertEquals(~2, ArraySearch.binarySearchInt(4, 5, ints));
        // Only the first length entries are searched. With length 3, the key 9 lies past them,
        // giving ~3. With length 0, every key gives ~0.
        assertEquals(~3, ArraySearch.binarySearchInt(3, 9, ints));
        assertEquals(~0, ArraySearch.binarySearchInt(0, 3, ints));
        long[] longs = {10L, 20L, 30L};
        assertEquals(2, ArraySearch.binarySearchLong(longs, 3, 30L));
        assertEquals(~1, ArraySearch.binarySearchLong(longs, 3, 15L));
        assertEquals(~3, ArraySearch.binarySearchLong(longs, 3, 99L));
        assertEquals(~0, ArraySearch.binarySearchLong(longs, 0, 10L));
    }

    @Test
    public void handlerExecutorRunsOnTheMainThreadAndRefusesAQuitLooper() {
        List<Thread> ran = new ArrayList<>();
        WorkManagerImpl workManager = (WorkManagerImpl) WorkManager.getInstance(ctx);
        // Both tasks are expected to run on the main looper's thread, the first through
        // WorkManager's task executor and the second through an explicit main Handler. Neither
        // runs until the looper is idled.
        new HandlerExecutor(0, workManager.getWorkTaskExecutor()).execute(() -> ran.add(Thread.currentThread()));
        new HandlerExecutor(1, new Handler(Looper.getMainLooper())).execute(() -> ran.add(Thread.currentThread()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), ran);
        HandlerThread thread = new HandlerThread("done");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // A quit looper refuses new posts, and the executor is expected to report that as
        // RejectedExecutionException.
        thread.quit();
        assertThrows(RejectedExecutionException.class, () -> new HandlerExecutor(1, handler).execute(() -> { }));
    }

    @Test
    public void expandedActionViewHidesTheOtherChildrenUntilCollapsed() {
        Toolbar toolbar = new Toolbar(ctx);
        View title = new TextView(ctx);
        View subtitle = new TextView(ctx);
        // The menu view is set by hand and added last, so the test can check that it stays while
        // the title and subtitle go.
        toolbar.menuView = new View(ctx);
        toolbar.addView(title);
        toolbar.addView(subtitle);
        toolbar.addView(toolbar.menuView);
        MenuBuilder menu = new MenuBuilder();
        ToolbarMenuPresenter presenter = new ToolbarMenuPresenter(toolbar);
        menu.presenters.add(presenter);
        presenter.initForMenu(ctx, menu);
        MenuItemImpl search = new MenuItemImpl(menu, new EditText(ctx));
        menu.items.add(search);

        // After expanding, three children are expected: the collapse button, the action view and
        // the menu view. The title and subtitle are taken out.
        presenter.expandItemActionView(search);
        assertEquals(3, toolbar.getChildCount());
        assertSame(toolbar, toolbar.collapseButtonView.getParent());
        assertSame(toolbar, search.actionView.getParent());
        assertSame(toolbar, toolbar.menuView.getParent());
        assertNull(title.getParent());
        assertTrue(search.actionViewExpanded);

        presenter.collapseItemActionView(search);
        assertEquals(3, toolbar.getChildCount());
        // Collapsing puts the title and subtitle back in their earlier order and detaches the
        // action view.
        assertTrue(toolbar.indexOfChild(title) >= 0 && toolbar.indexOfChild(title) < toolbar.indexOfChild(subtitle));
        assertNull(search.actionView.getParent());
        assertFalse(search.actionViewExpanded);
        assertNull(presenter.currentExpandedItem);

        // An item that left the menu is collapsed when the menu view updates
        presenter.expandItemActionView(search);
        // The item leaves the menu before updateMenuView, which should collapse it and bring the
        // title back.
        menu.items.remove(search);
        presenter.updateMenuView();
        assertNull(toolbar.expandedActionView);
        assertSame(toolbar, title.getParent());

        // An item without a view yet takes the one its action provider makes
        View made = new EditText(ctx);
        MenuItemImpl provided = new MenuItemImpl(menu, null);
        menu.items.add(provided);
        // The item has no action view, so expanding is expected to ask the provider's
        // onCreateActionView and keep that view on the item.
        provided.actionProvider = new ActionProvider(ctx) {
            @Override public View onCreateActionView() { return made; }
        };
        presenter.expandItemActionView(provided);
        assertSame(toolbar, made.getParent());
        assertSame(made, provided.actionView);
    }
}
