/*
 * Shows the targets of the handler's current target group as one sorted list under a header with
 * the group's name, and lets the user pick a target by tapping it or by scanning its barcode.
 * Barcodes can come from hardware keys, the soft-key scanner or a camera scan result in
 * onActivityResult. Every selection ends in targetSelectionFinished, which stores the target in
 * the handler. It then opens TargetActivity, or first tries to connect a Bluetooth probe for
 * temperature groups. Bluetooth steps that scan finish in onScanReady, which resumes the flow or
 * falls back to the probe list or a retry dialog.
 */
package com.norvolin.haccp.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import timber.log.Timber;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.norvolin.android.core.barcodescanner.BarcodeScanner;
import com.norvolin.android.core.barcodescanner.BarcodeScannerFactory;
import com.norvolin.android.core.barcodescanner.BarcodeScannerListener;
import com.norvolin.android.core.devices.ProbeManager;
import com.norvolin.android.core.devices.ProbeManagerFactory;
import com.norvolin.android.core.models.Probe;
import com.norvolin.android.core.views.widgets.NorvolinDialog;
import com.norvolin.haccp.R;
import com.norvolin.haccp.models.InHouseControlTarget;
import com.norvolin.haccp.models.InHouseControlTask;
import com.norvolin.haccp.views.adapters.recycler.SimpleDividerItemDecoration;
import com.norvolin.haccp.views.adapters.recycler.SimpleSectionedRecyclerViewAdapter;
import com.norvolin.haccp.views.adapters.recycler.TargetAdapter;

import java.util.ArrayList;
import java.util.List;

public class TargetListActivity extends AbstractInHouseActivity implements BarcodeScannerListener, ProbeManager.ScanListener {
	@BindView(R.id.rvTargets)
	RecyclerView rvTargets;

	private BarcodeScanner barcodeScanner;
	private SimpleSectionedRecyclerViewAdapter sectionedAdapter;
	/**
	 * Copy of the group's targets, sorted in place once; the adapter and the barcode lookup both
	 * read this same list and order.
	 */
	private final ArrayList<InHouseControlTarget> targetList = new ArrayList<>();

	private ProbeManager probeManager;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_task_recycler_view);

		ButterKnife.bind(this);

		// A group with null targets leaves the list empty, so only the header is shown and every
		// scan misses.
		if (inHouseAppHandler.getCurrentTargetGroup().getTargets() != null) {
			targetList.addAll(inHouseAppHandler.getCurrentTargetGroup().getTargets());
		}

		this.initRecyclerAdapter();

		this.barcodeScanner = BarcodeScannerFactory.getBarcodeScanner(this);
		// Registering the scanner as a lifecycle observer lets it follow this activity's start,
		// pause and stop without explicit calls here.
		this.getLifecycle().addObserver(this.barcodeScanner);
		this.probeManager = ProbeManagerFactory.getManager(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.inhousecontrol_instructions_menu, menu);
		inflater.inflate(R.menu.inhousecontrol_barcodescanner_menu, menu);

		MenuItem barcodeMenuItem = menu.findItem(R.id.barcodescanner_menu_item);
		barcodeMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_barcode)
				.colorRes(R.color.black)
				.actionBarSize());

		MenuItem instructionsMenuItem = menu.findItem(R.id.instructions);
		instructionsMenuItem.setIcon(new IconDrawable(this, FontAwesomeIcons.fa_info_circle)
				.colorRes(R.color.black)
				.actionBarSize());

		return true;
	}

	//override hardware button actions for barcode scanning
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scanner gets the key first; when it consumes the key, the default handling is
		// skipped.
		return barcodeScanner.onKeyDown(keyCode, event)
				|| super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return barcodeScanner.onKeyUp(keyCode, event)
				|| super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.instructions:
				showInstructionsDialog();
				break;
			case R.id.barcodescanner_menu_item:
				onBarcodeScannerSoftButtonPressed();
				break;
			default:
				break;
		}
		// The superclass still sees every item, including the two handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Stops a BLE scan started by offerBluetooth or the retry dialog, and hides its loader,
		// when the activity leaves the foreground.
		probeManager.stopBtLEScan();
		loader.dismiss();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registered on every resume so scans made while this list is visible come back to
		// onBarcodeScanResult.
		barcodeScanner.registerListener(this);
		this.initHeader();
	}

	private void initHeader() {
		List<SimpleSectionedRecyclerViewAdapter.Section> sections =
				new ArrayList<>();
		// A single section at adapter position 0 puts the group name above the first target;
		// rebuilt on each resume.
		sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, inHouseAppHandler.getCurrentTargetGroup().getName()));
		SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
		sectionedAdapter.setSections(sections.toArray(dummy));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Timber.d("req code: " + requestCode);
		// Only results for request code 1231 are handled, and only the first barcode of the
		// returned list is used.
		if (requestCode == 1231) {
			if (resultCode == RESULT_OK) {
				final List<String> barcodes = data.getStringArrayListExtra("BARCODE_SCAN_RESULT");
				if (!barcodes.isEmpty()) {
					selectTargetFromBarcode(barcodes.get(0));
				}
			}
		}
	}

	/**
	 * Called when the barcode scanner delivers a scanned barcode.
	 *
	 * @param barcode A string containing the barcode.
	 */
	@Override
	public void onBarcodeScanResult(final String barcode) {
		selectTargetFromBarcode(barcode);
	}

	/**
	 * Called when the barcode scanning soft key (via the action bar) is pressed.
	 * Activates either the EMDK or Activity-based Barcode Scanner UI,
	 * depending on availability.
	 */
	private void onBarcodeScannerSoftButtonPressed() {
		if (barcodeScanner.hasEmdkSupport()) {
			barcodeScanner.onSoftKeyScan();
		} else {
			super.startCameraScanner();
		}
	}

	private void initRecyclerAdapter() {
		sortListAlphabetically(targetList);
		rvTargets.setHasFixedSize(true);
		rvTargets.setLayoutManager(new LinearLayoutManager(this));
		// Tapping a row goes through the same targetSelectionFinished path as a matched barcode.
		TargetAdapter baseAdapter = new TargetAdapter(this, targetList, this::targetSelectionFinished);
		sectionedAdapter = new SimpleSectionedRecyclerViewAdapter(this, R.layout.layout_list_item_separator_food, R.id.header, baseAdapter);
		rvTargets.setAdapter(sectionedAdapter);
		rvTargets.addItemDecoration(new SimpleDividerItemDecoration(this));
	}

	private void selectTargetFromBarcode(String barcode) {
		InHouseControlTarget matchingTarget = null;
		boolean found = false;
		// Linear search for an exact code match; targets with a null code are skipped, and with
		// duplicate codes the first in sorted order wins.
		for (int i = 0; i < this.targetList.size(); i++) {
			InHouseControlTarget tempTarget = targetList.get(i);
			if (tempTarget.getCode() != null && tempTarget.getCode().equals(barcode)) {
				found = true;
				matchingTarget = targetList.get(i);
				break;
			}
		}
		if (found) {
			toastMaker.showSuccessToast(getString(R.string.success_barcode_target_message));
			targetSelectionFinished(matchingTarget);
		} else {
			toastMaker.showErrorToast(getString(R.string.failure_barcode_task_message));
		}
	}

	private void showInstructionsDialog() {
		InHouseControlTask inHouseTask = inHouseAppHandler.getCurrentTask();
		String message = inHouseTask.getInstructions();

		// Info dialog with only an OK button; both listener methods are empty, so the buttons just
		// close it.
		infoDialog = new NorvolinDialog(TargetListActivity.this,
				getString(R.string.subtasklist_instructionsdialog_title),
				message);
		infoDialog.setButtonPositiveText(getString(R.string.common_ok));
		infoDialog.build(new NorvolinDialog.DialogListener() {
			@Override
			public void onPositiveButtonClicked() {
			}

			@Override
			public void onNegativeButtonClicked() {
			}
		});
		infoDialog.hideNegativeButton();
		infoDialog.show();
	}

	private void startTargetActivity() {
		Intent intent = new Intent(TargetListActivity.this, TargetActivity.class);
		startActivity(intent);
	}

	private void targetSelectionFinished(InHouseControlTarget target) {
		inHouseAppHandler.setCurrentTarget(target);
		// Clearing the photo path and operation keeps data from a previously chosen target out of
		// TargetActivity.
		inHouseAppHandler.setCurrentPhotoPath(null);
		inHouseAppHandler.setCurrentOperation(null);

		// Skip if we're not using temp gauge
		String targetGroupType = inHouseAppHandler.getCurrentTargetGroup().getType().getInputType();
		if (targetGroupType.equals("temperature") && !inHouseAppHandler.isBluetoothOffered()) {
			offerBluetooth();
		} else {
			startTargetActivity();
		}
	}

	private void offerBluetooth() {
		// With a provider already connected, or no Bluetooth adapter on the device, selection
		// continues directly.
		if (!probeManager.isProviderConnected() && BluetoothAdapter.getDefaultAdapter() != null) {
			if (probeManager.pairedBTProbes(BluetoothClass.Device.HEALTH_THERMOMETER)) {
				String deviceName = probeManager.getSelectedBTDevice();
				// An empty name or the "None" saved by the retry dialog's stop button means no
				// device is chosen, so the probe list opens instead.
				if (deviceName.isEmpty() || deviceName.equals("None")) {
					startProbeListActivity();
				} else {
					int probeType = probeManager.getSelectedProbetype();
					// The saved probe type and device name are used to start the provider; this
					// branch does not open TargetActivity itself.
					probeManager.setProvider(probeType, this);
					probeManager.startProvider(probeType, deviceName);
				}
			} else {
				int btAvailable = probeManager.checkBTAvailability();
				// Status 0 starts a BLE scan whose result arrives in onScanReady; 1 opens the
				// probe list; 2 marks Bluetooth as offered, warns and continues. Any other value
				// is only logged and the user stays on this list.
				switch (btAvailable) {
					case 0:
						probeManager.scanBtLEProbes(this, getApplicationContext());
						loader.show(getString(R.string.scanning_bt_le_devices));
						break;
					case 1:
						startProbeListActivity();
						break;
					case 2:
						inHouseAppHandler.setBluetoothOffered(true);
						toastMaker.showWarningToast(getString(R.string.bluetooth_not_supported));
						startTargetActivity();
						break;
					default:
						Timber.e("Internal error, incorrect BT availability status.");
				}
			}
		} else {
			startTargetActivity();
		}
	}

	@Override
	public void onScanReady(int provider, boolean success) {
		// The scanning loader is hidden on every outcome before deciding the next step.
		loader.dismiss();
		if (success == true) {
			toastMaker.showSuccessToast(getString(R.string.connecting_bt_le_device));
			startTargetActivity();
		} else if (provider > 0) {
			startProbeListActivity();
		} else {
			infoDialog = new NorvolinDialog(this,
					getString(R.string.no_probes_found),
					getString(R.string.turn_probe_on_and_retry));
			infoDialog.setButtonNegativeText(getString(R.string.common_stop));
			infoDialog.setButtonPositiveText(getString(R.string.common_connect));
			// Captured here because inside the anonymous dialog listener "this" refers to the
			// listener, not the activity.
			ProbeManager.ScanListener listener = this;
			infoDialog.build(new NorvolinDialog.DialogListener() {
				@Override
				public void onPositiveButtonClicked() {
					loader.show(getString(R.string.scanning_bt_le_devices));
					// Retrying scans again with this activity as listener, so another failure
					// reopens the same dialog.
					probeManager.scanBtLEProbes(listener, getApplicationContext());
				}

				@Override
				public void onNegativeButtonClicked() {
					inHouseAppHandler.setBluetoothOffered(true);
					probeManager.saveSelectedBTDevice("None");
					startTargetActivity();
				}

			});
			infoDialog.show();
		}
	}

	/**
	 * Single discoveries are ignored; only scan completion in onScanReady drives navigation.
	 */
	@Override
	public void onNewDeviceFound(Probe probe) {
	}
}
