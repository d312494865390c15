/*
 * Common base for the flow's fragments. It creates a ToastMaker per fragment in onCreate and
 * offers a helper that asks for the soft keyboard a short time later. It also gives empty versions
 * of every FragmentNotifier callback, so subclasses override only the probe events they handle.
 */
package com.norvolin.haccp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.norvolin.android.core.views.ToastMaker;

public class BaseFragment extends Fragment implements FragmentNotifier {

    ToastMaker toastMaker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toastMaker = new ToastMaker(getActivity());
    }

    void showKeyboardDelayed(final View view) {
        // Runs 100 ms later on the view's message queue; requireContext throws
        // IllegalStateException if the fragment has been detached by then.
        view.postDelayed(() -> {
            Context context = requireContext();
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }, 100L);
    }

    @Override
    public void updateTemperature(double temperature) {
        // Place holder, may not be implemented
    }

    @Override
    public void notifyBatteryLevel(int batteryLevel) {
        // Place holder, may not be implemented
    }

    @Override
    public void notifyProbeButtonPressed(double temperature) {
        // Place holder, may not be implemented
    }

    @Override
    public void notifyUnavailableProbe() {
        // Place holder, may not be implemented
    }

}
