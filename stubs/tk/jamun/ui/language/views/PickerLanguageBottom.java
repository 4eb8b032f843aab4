/** Stand-in for the language picker dialog (the real library is an AAR needing the Android build): a
 *  platform DialogFragment showing a plain vertical list, a title per group and a clickable row per
 *  language; a click hands the item to the listener. */
package tk.jamun.ui.language.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import languagelisteners.PickerListener;
import languagemodels.LanguageGroup;
import languagemodels.LanguageItem;

public class PickerLanguageBottom extends DialogFragment {

    private ArrayList<LanguageGroup> groups = new ArrayList<>();
    private PickerListener listener;

    public PickerLanguageBottom() {
    }

    public PickerLanguageBottom setDataList(Activity activity, ArrayList<LanguageGroup> groups) {
        this.groups = groups != null ? groups : new ArrayList<>();
        return this;
    }

    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (LanguageGroup group : groups) {
            TextView title = new TextView(inflater.getContext());
            title.setText(group.getTitle());
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(padding, padding, padding, padding / 2);
            list.addView(title);
            if (group.getItems() == null) {
                continue;
            }
            for (final LanguageItem item : group.getItems()) {
                TextView row = new TextView(inflater.getContext());
                row.setText(item.getName());
                row.setPadding(padding, padding / 2, padding, padding / 2);
                row.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.singleModeData(item);
                    }
                });
                list.addView(row);
            }
        }
        ScrollView scrollView = new ScrollView(inflater.getContext());
        scrollView.addView(list);
        return scrollView;
    }
}
