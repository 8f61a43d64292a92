/*
 * Checks, under Robolectric, how DataBinderMapperImpl picks a binding. A root inflated from a
 * known layout gets its typed binding. A root with no tag, or with a tag naming another layout, is
 * rejected with different exceptions. Unknown layouts, the array form and unknown tags give null
 * or zero. It also checks which binding ids have names.
 */
package android.databinding;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;

import com.dalsanor.updater.R;
import com.dalsanor.updater.databinding.FragmentLoginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {
    private final DataBinderMapperImpl mapper = new DataBinderMapperImpl();

    /**
     * Builds a bare view that carries only the given tag, for the rejection cases. Passing null
     * leaves the view untagged.
     */
    private View view(Object tag) {
        View v = new View(RuntimeEnvironment.getApplication());
        v.setTag(tag);
        return v;
    }

    @Test
    public void bindsOnlyARootWithTheLayoutsTag() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.fragment_login, null);
        // The real inflated root carries the layout tag the mapper expects. So the binding's root
        // and its name field must be the very views in that tree.
        FragmentLoginBinding binding = (FragmentLoginBinding) mapper.getDataBinder(null, root, R.layout.fragment_login);
        assertSame(root, binding.getRoot());
        assertSame(root.findViewById(R.id.login_user), binding.loginUser);

        // A missing tag must throw a RuntimeException that is not an IllegalArgumentException.
        // fail() throws an AssertionError, which neither catch takes, so a call that returns
        // normally fails the test.
        try {
            mapper.getDataBinder(null, view(null), R.layout.fragment_login);
            fail();
        } catch (IllegalArgumentException e) {
            fail("a missing tag is not a wrong tag");
        } catch (RuntimeException e) {
            assertEquals("view must have a tag", e.getMessage());
        }
        try {
            // A tag naming a different layout must throw IllegalArgumentException, and its message
            // must mention the requested layout.
            mapper.getDataBinder(null, view("layout/fragment_osig_0"), R.layout.fragment_login);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("fragment_login"));
        }
        // A layout the mapper does not know gives null. The array overload also gives null for
        // this layout, even with a correctly tagged root.
        assertNull(mapper.getDataBinder(null, root, R.layout.fragment_busy));
        assertNull(mapper.getDataBinder(null, new View[] { root }, R.layout.fragment_login));
    }

    @Test
    public void mapsTagsToLayoutsAndBindingIdsToNames() {
        // A tag of the form layout/name_0 maps to that layout's id. An unknown name or a null tag
        // gives 0 instead of throwing.
        assertEquals(R.layout.fragment_progress, mapper.getLayoutId("layout/fragment_progress_0"));
        assertEquals(0, mapper.getLayoutId("layout/fragment_busy_0"));
        assertEquals(0, mapper.getLayoutId(null));
        // Only _all and vm are named. The ids 2 and -1 give null.
        assertEquals("_all", mapper.convertBrIdToString(com.dalsanor.updater.BR._all));
        assertEquals("vm", mapper.convertBrIdToString(com.dalsanor.updater.BR.vm));
        assertNull(mapper.convertBrIdToString(2));
        assertNull(mapper.convertBrIdToString(-1));
    }
}
