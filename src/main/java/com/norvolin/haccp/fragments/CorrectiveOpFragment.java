/*
 * Lists the corrective operations of the handler's current task and lets the user pick one. A tap
 * stores the chosen operation as the handler's current operation, where CommentFragment's prefill
 * reads and clears it. The tap also reports the operation's text to the hosting activity as a
 * comment result. The handler must hold a current task before the view is created.
 */
package com.norvolin.haccp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.norvolin.haccp.R;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.models.InHouseControlCorrectiveOperation;
import com.norvolin.haccp.views.adapters.CorrectiveOpAdapter;

import java.util.List;

public class CorrectiveOpFragment extends BaseFragment {

	private FragmentResult.Listener listener;

	private InHouseAppHandler inHouseAppHandler;

	@BindView(R.id.correctiveop_listview)
    ListView corrOpListView;

	private CorrectiveOpAdapter corrOpAdapter;

	private void initListAdapter() {
        List<InHouseControlCorrectiveOperation> corrOpList = inHouseAppHandler.getCurrentTask()
                .getCorrectiveOperations();
        this.corrOpAdapter = new CorrectiveOpAdapter(requireActivity(), corrOpList);

        corrOpListView.setAdapter(corrOpAdapter);
        corrOpAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.listener = (FragmentResult.Listener) getActivity();

		this.inHouseAppHandler = InHouseAppHandler.getInstance();

		View rootView = inflater.inflate(R.layout.fragment_corrective_operation_list, container, false);
		ButterKnife.bind(this, rootView);

		// Runs after binding because it sets the adapter on corrOpListView.
		initListAdapter();

		return rootView;
	}

    @OnItemClick(R.id.correctiveop_listview)
    void onListItemClicked(AdapterView<?> adapterView, View view, int index, long id) {
        InHouseControlCorrectiveOperation item = this.corrOpAdapter.getItem(index);
        // Stored in the handler so that CommentFragment.prefill can show the label and restore
        // this text.
        inHouseAppHandler.setCurrentOperation( item);
        listener.onFragmentFinished(
                FragmentResult.buildByComment(item.getText()) // PASS BACK THE COMMENT
        );
    }

}
