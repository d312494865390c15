/*
 * Shows the current target's name and lets the user answer pass or fail, reporting a
 * FragmentResult that carries only that boolean to the hosting activity. onCreateView must run
 * first: it casts the activity to FragmentResult.Listener, fetches the InHouseAppHandler singleton
 * and binds the views, and both click handlers rely on those fields.
 */
package com.norvolin.haccp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvolin.haccp.R;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;

public class AcknowledgementFragment extends BaseFragment {

    private FragmentResult.Listener listener;
    private InHouseAppHandler inHouseAppHandler;

    @BindView(R.id.acknowledgement_target_title_label)
    TextView targetTitleLabel;

    private void setTitle() {
        targetTitleLabel.setText(inHouseAppHandler.getCurrentTarget().getName());
    }

    @OnClick(R.id.fail_button)
    void fail() {
        listener.onFragmentFinished(
                FragmentResult.buildByIsOk(false) // PASS BACK NOT OK
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Throws ClassCastException if the host activity does not implement
        // FragmentResult.Listener.
        listener = (FragmentResult.Listener) getActivity();

        inHouseAppHandler = InHouseAppHandler.getInstance();

        View rootView = inflater.inflate(R.layout.fragment_acknowledgement, container, false);
        ButterKnife.bind(this, rootView);

        // Runs after binding because targetTitleLabel stays null until bind fills it.
        setTitle();

        return rootView;
    }

    @OnClick(R.id.pass_button)
    void pass() {
        listener.onFragmentFinished(
                FragmentResult.buildByIsOk(true) // PASS BACK OK
        );

    }
}
