/*
 * Checks view and pool helpers against real Android and androidx widgets under Robolectric. It
 * covers ViewSnapshot recording item bounds from a grid RecyclerView and a ListView,
 * ViewLayoutWrapper resizing a child of a LinearLayout, StyleConfig's default animations, and
 * FactoryPools' bounded and list pools. Views are laid out through show, which sets the content
 * view and idles the main looper, so measure and layout have run before any bounds are read.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.core.util.Pools;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.options.AnimationPair;
import app.options.StyleConfig;
import app.pool.FactoryPools;
import app.pool.StateVerifier;
import app.view.ViewLayoutWrapper;
import app.view.ViewSnapshot;
import com.luck.picture.lib.magical.ViewParams;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * JUnit creates a new test instance per method, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void show(View v) {
        activity.setContentView(v);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The recorded left and top must equal the on-screen location with 25 taken off y, 25 being
     * the value every test passes to captureViewParams; width and height must match the view.
     */
    private static void assertBounds(View v, int position) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        ViewParams p = ViewSnapshot.getViewParams(position);
        assertArrayEquals(new int[] {at[0], at[1] - 25, v.getWidth(), v.getHeight()},
                new int[] {p.left, p.top, p.width, p.height});
    }

    /**
     * A position outside the visible range must hold an entry whose four values are all zero, not
     * null.
     */
    private static void assertZeros(int position) {
        ViewParams p = ViewSnapshot.getViewParams(position);
        assertArrayEquals(new int[4], new int[] {p.left, p.top, p.width, p.height});
    }

    @Test
    public void snapshotOfGridRecyclerView() {
        RecyclerView rv = new RecyclerView(activity);
        GridLayoutManager glm = new GridLayoutManager(activity, 2);
        rv.setLayoutManager(glm);
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(parent.getContext());
                // Each item fills its cell's width and is 100 px tall, so 40 items in 2 columns
                // make 20 rows.
                v.setLayoutParams(new RecyclerView.LayoutParams(-1, 100));
                return new RecyclerView.ViewHolder(v) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {}

            @Override
            public int getItemCount() {
                return 40;
            }
        });
        show(rv);
        // The assertion below checks that neither end is on screen after the scroll, so the zero
        // cases test off-screen items.
        rv.scrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idle();
        int first = glm.findFirstVisibleItemPosition();
        int last = glm.findLastVisibleItemPosition();
        assertTrue(first > 0 && last < 39);

        ViewSnapshot.captureViewParams(rv, 25);

        View second = rv.findViewHolderForAdapterPosition(first + 1).itemView;
        // The first visible position starts a row, so first + 1 is in the right column at half the
        // width; this shows bounds come from each item's own position.
        assertEquals(rv.getWidth() / 2, second.getLeft());
        assertBounds(second, first + 1);
        assertBounds(rv.findViewHolderForAdapterPosition(last).itemView, last);
        // first - 1 is above the screen and 39 below it, so both read as zeros, while 40 is past
        // the 40 items and reads null.
        assertZeros(first - 1);
        assertZeros(39);
        assertNull(ViewSnapshot.getViewParams(40));

        // A plain FrameLayout is neither list type, so the capture is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> ViewSnapshot.captureViewParams(new FrameLayout(activity), 25));
    }

    @Test
    public void snapshotOfListView() {
        ListView lv = new ListView(activity);
        List<String> items = new ArrayList<>(Collections.nCopies(60, "item"));
        // 60 one-line rows, more than the screen shows.
        lv.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        show(lv);
        lv.setSelection(30);
        shadowOf(Looper.getMainLooper()).idle();
        int first = lv.getFirstVisiblePosition();
        int last = lv.getLastVisiblePosition();
        assertTrue(first > 0 && last < 59);

        ViewSnapshot.captureViewParams(lv, 25);

        assertBounds(lv.getChildAt(1), first + 1);
        // getChildAt counts from the first visible row, so child last - first is the last visible
        // one.
        assertBounds(lv.getChildAt(last - first), last);
        // Position 0 is above the selection at 30 and last + 1 is below the screen, so both read
        // zeros; 60 is past the end and reads null.
        assertZeros(0);
        assertZeros(last + 1);
        assertNull(ViewSnapshot.getViewParams(60));
    }

    @Test
    public void layoutWrapperInLinearLayout() {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        View v = new View(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, 1);
        // Starts at 1x1 and centred, so the wrapper's effect on size, position and gravity shows
        // in the asserts.
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        ll.addView(v, lp);
        show(ll);

        ViewLayoutWrapper w = new ViewLayoutWrapper(v);
        // 10.5 becomes 11 and 10.4 becomes 10, as the asserted width and height show.
        w.setWidth(10.5f);
        w.setHeight(10.4f);
        w.setLeftMargin(5);
        w.setTopMargin(7);
        shadowOf(Looper.getMainLooper()).idle();

        // Gravity ends as START, so the view sits at its left margin of 5 instead of being
        // centred.
        assertEquals(Gravity.START, lp.gravity);
        assertArrayEquals(new int[] {5, 7, 11, 10},
                new int[] {v.getLeft(), v.getTop(), v.getWidth(), v.getHeight()});
    }

    @Test
    public void styleConfigDefaultAnimation() {
        // All four default to the library's enter and exit animations; the enter animation loads
        // as an AnimationSet whose first child lasts 200 ms.
        AnimationPair a = new StyleConfig().getAnimation();
        assertArrayEquals(new int[] {com.luck.picture.lib.R.anim.ps_anim_enter,
                        com.luck.picture.lib.R.anim.ps_anim_exit,
                        com.luck.picture.lib.R.anim.ps_anim_enter,
                        com.luck.picture.lib.R.anim.ps_anim_exit},
                new int[] {a.enterAnim, a.exitAnim, a.activeEnterAnim, a.activeExitAnim});
        assertEquals("ps_anim_enter", activity.getResources().getResourceEntryName(a.enterAnim));
        assertEquals("ps_anim_exit", activity.getResources().getResourceEntryName(a.exitAnim));
        Animation enter = AnimationUtils.loadAnimation(activity, a.enterAnim);
        assertTrue(enter instanceof AnimationSet);
        assertEquals(200, ((AnimationSet) enter).getAnimations().get(0).getDuration());
    }

    /**
     * Records each setInUse value in order, so the test can see how the pool marks an item on
     * acquire and on release.
     */
    static class Item implements FactoryPools.Poolable {
        final List<Boolean> calls = new ArrayList<>();
        final StateVerifier verifier = new StateVerifier() {
            @Override
            public void setInUse(boolean inUse) {
                calls.add(inUse);
            }
        };

        @Override
        public StateVerifier getStateVerifier() {
            return verifier;
        }
    }

    @Test
    public void pools() {
        // Capacity 2; when the pool is empty, acquire creates a new item with Item::new.
        Pools.Pool<Item> pool = FactoryPools.createBoundedPool(2, Item::new);
        // The pool starts empty, so all three items come from the factory.
        Item a = pool.acquire(), b = pool.acquire(), c = pool.acquire();
        assertTrue(a != b && b != c);
        assertTrue(pool.release(a));
        assertTrue(pool.release(b));
        // The pool is full after two releases, so c is refused.
        assertFalse(pool.release(c));
        // Acquire hands back the item released last first: b, then a, then a new item because c
        // was never kept.
        assertSame(b, pool.acquire());
        assertSame(a, pool.acquire());
        assertNotSame(c, pool.acquire());
        // a went in use, was released and went in use again, giving true, false, true; c still got
        // false on its refused release, so the pool marks an item before it checks capacity.
        assertEquals(List.of(true, false, true), a.calls);
        assertEquals(List.of(true, false), c.calls);

        // The reused list comes back empty, so the list pool clears lists between uses.
        Pools.Pool<List<String>> lists = FactoryPools.createListPool(1);
        List<String> l = lists.acquire();
        l.add("x");
        assertTrue(lists.release(l));
        assertSame(l, lists.acquire());
        assertTrue(l.isEmpty());
    }
}
