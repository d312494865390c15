/*
 * Connects MainActivity to its layout. It looks up the user-name label and assigns it to the
 * activity, and gives the Today and All buttons debounced click listeners that call
 * onTodayButtonClicked and onAllButtonClicked. unbind clears the field and both listeners and
 * refuses to run twice.
 */
package com.norvolin.haccp.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class MainActivity_ViewBinding implements Unbinder {

    private MainActivity target;

    /**
     * Both button views are kept so unbind can remove the listeners it attached.
     */
    private View mainTodayButton;
    private View mainAllButton;

    /**
     * Uses the window's decor view, so MainActivity must set its content view before binding, as
     * its onCreate does.
     */
    public MainActivity_ViewBinding(MainActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MainActivity_ViewBinding(final MainActivity target, View source) {
        this.target = target;

        View view;
        target.labelUserName = Utils.findRequiredViewAsType(source, R.id.label_user_name, "field 'labelUserName'", TextView.class);

        view = Utils.findRequiredView(source, R.id.main_today_button, "method 'onTodayButtonClicked'");
        mainTodayButton = view;
        // The debounced listener prevents repeated quick taps from starting TaskListActivity or
        // the sync dialog more than once.
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View view) {
                target.onTodayButtonClicked();
            }

        });

        view = Utils.findRequiredView(source, R.id.main_all_button, "method 'onAllButtonClicked'");
        mainAllButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View view) {
                target.onAllButtonClicked();
            }

        });
    }

    /**
     * Setting the target to null on the first call makes a second call throw instead of clearing
     * again.
     */
    @Override
    public void unbind() {
        MainActivity target = this.target;

        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.labelUserName = null;

            mainTodayButton.setOnClickListener(null);
            mainTodayButton = null;

            mainAllButton.setOnClickListener(null);
            mainAllButton = null;
        }
    }

}
