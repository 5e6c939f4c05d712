/*
 * Turns a category string into a new IntentFilter whose only category is the control-category form
 * from MediaRouter2Utils.toControlCategory.
 */
package unnamed;

import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouter2Utils;

import java.util.function.Function;

public final class ControlCategoryFilterFactory implements Function {
    public static final ControlCategoryFilterFactory INSTANCE = new ControlCategoryFilterFactory();

    @Override
    public final Object apply(Object obj) {
        String category = (String) obj;
        // A fresh filter is built per call, so no two results share state.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaRouter2Utils.toControlCategory(category));
        return filter;
    }
}
