/*
 * Runs as a background intent service that drains a locally stored queue of REST requests to the
 * server when the network is up. onHandleIntent loads every queued request and routes it by
 * endpoint: device info and acceptance inspections are sent one by one, measurements with a
 * picture are sent singly with an embedded image, and picture-less measurements are collected and
 * sent in one batch at the end. Successful sends remove queue rows by the ids the server returns,
 * or by a fixed id for device info. Any failure sets hasErrors, which decides whether RESULT_ERROR
 * or RESULT_OK goes to the receiver and whether the image transfer folder is emptied.
 */
package com.norvolin.haccp.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Base64;

import timber.log.Timber;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norvolin.android.core.models.AndroidDevice;
import com.norvolin.android.core.network.RestRequest;
import com.norvolin.android.core.utils.NetworkUtils;
import com.norvolin.android.core.utils.database.RequestQueueDAO;
import com.norvolin.haccp.constants.ImageConstants;
import com.norvolin.haccp.models.InHouseControlMeasurement;
import com.norvolin.haccp.network.InHouseHttpClient;
import com.norvolin.haccp.services.receivers.QueueReceiver;
import com.norvolin.haccp.utils.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Response;

public class InHouseControlPushService extends IntentService {

    /**
     * Result codes sent to the ResultReceiver; callers and the local receiver below switch on
     * these two values.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;

    private final String TAG = InHouseControlPushService.class.getSimpleName();
    private ResultReceiver receiver;
    private Gson gson;

    /**
     * Shared by every send method in one run; any failed call or caught exception sets it to true,
     * and onHandleIntent reads it after all sends finish.
     */
    private boolean hasErrors = false;

    private RequestQueueDAO requestQueueDAO;


    public InHouseControlPushService() {
        super("InHouseControlPushService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        requestQueueDAO = new RequestQueueDAO(getApplicationContext());

        gson = new Gson();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final List<InHouseControlMeasurement> listOfMeasurements = new ArrayList<>();
        InHouseControlMeasurement measurement;
        // Each run reports only its own sends.
        hasErrors = false;

        if (intent != null) {
            // Without a caller-supplied receiver, a local one that only logs is installed, so the
            // receiver.send calls below always have a target.
            if (intent.getParcelableExtra("receiver") != null) {
                receiver = intent.getParcelableExtra("receiver");
            } else {
                // setup a local receiver
                setLocalReceiver();
            }

            final Bundle bundle = new Bundle();

            // Without a connection the queue is not read at all and RESULT_ERROR is reported,
            // leaving every queued request for a later run.
            boolean networkConnected = NetworkUtils.isNetworkConnected(getApplicationContext());
            if (networkConnected) {
                final List<RestRequest> savedQueueList = requestQueueDAO.findAll();

                // An empty queue has nothing left to send, so it reports RESULT_OK.
                if (savedQueueList.isEmpty()) {
                    Timber.e("List was empty");
                    receiver.send(RESULT_OK, bundle);
                } else {
                    for (RestRequest restRequest : savedQueueList) {

                        // Requests whose endpoint matches none of these cases are skipped and stay
                        // in the queue, since nothing removes their rows.
                        switch (restRequest.getEndpoint()) {

                            case "rest/v2/mobile/devices":
                                AndroidDevice device = gson.fromJson(restRequest.getBody(), AndroidDevice.class);
                                sendDeviceInfo(device);
                                break;
                            case "rest/v2/mobile/haccp/measurements/acceptance-inspections":
                                measurement = gson.fromJson(restRequest.getBody(), InHouseControlMeasurement.class);
                                sendSingleMeasurement(measurement, restRequest.getEndpoint());
                                break;
                            case "rest/v2/mobile/haccp/measurements":
                                measurement = gson.fromJson(restRequest.getBody(), InHouseControlMeasurement.class);
                                if (measurement.getPicturePath() != null) {
                                    sendSingleMeasurement(measurement, restRequest.getEndpoint());
                                } else {
                                    // Picture-less measurements are only collected here and are
                                    // sent as a single batch after the loop.
                                    listOfMeasurements.add(measurement);
                                }
                        }
                    }
                    savedQueueList.clear();

                    if (listOfMeasurements.size() > 0) {
                        sendMeasurements(listOfMeasurements);
                        Timber.d("Measurement list: %s", gson.toJson(listOfMeasurements));
                    }
                    listOfMeasurements.clear();

                    // The transfer folder is cleared only after a run with no failures, so images
                    // of measurements that failed to send are kept.
                    if (hasErrors) {
                        receiver.send(RESULT_ERROR, bundle);
                    } else {
                        clearTransferFolder();
                        receiver.send(RESULT_OK, bundle);
                    }
                }
            } else {
                receiver.send(RESULT_ERROR, bundle);
            }
        }
    }

    /**
     * Posts all collected measurements in one call; the server's response list holds the ids of
     * the queue rows to delete, so rows the server does not return stay queued.
     */
    private void sendMeasurements(List<InHouseControlMeasurement> list) {
        final Call<List<String>> call = InHouseHttpClient.INSTANCE.postMeasurement(list);

        try {
            Response<List<String>> response = call.execute();

            if (response.isSuccessful()) {
                List<String> responseList = Objects.requireNonNull(response.body());
                Timber.d("Response: %d", responseList.size());

                removeItemFromQueue(responseList);
            } else {
                Timber.e(Objects.requireNonNull(response.errorBody()).string());
                hasErrors = true;
            }
        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
            hasErrors = true;
        }
    }

    /**
     * Attaches the picture as a prefixed Base64 string when it can be encoded. If encoding fails
     * the picture path is cleared, so the measurement is sent without an image and no file is
     * moved afterwards.
     */
    private void sendSingleMeasurement(InHouseControlMeasurement measurement, String endPoint) {

        String base64 = null;
        if (measurement.getPicturePath() != null) {
            String preBase64 = convertPathToBase64(measurement.getPicturePath());
            if (preBase64 != null) {
                base64 = "/png;base64," + preBase64;
            } else {
                measurement.setPicturePath(null);
            }
        }
        measurement.setBase64Image(base64);

        List<InHouseControlMeasurement> singleList = new ArrayList<>();
        singleList.add(measurement);

        final Call<List<String>> call;

        // The default case routes any other endpoint to the plain measurements call.
        switch (endPoint) {

            case "rest/v2/mobile/haccp/measurements/acceptance-inspections":
                call = InHouseHttpClient.INSTANCE.postInspectionAcceptanceMeasurement(singleList);
                break;
            case "rest/v2/mobile/haccp/measurements":
            default:
                call = InHouseHttpClient.INSTANCE.postMeasurement(singleList);
                break;
        }

        try {
            Response<List<String>> response = call.execute();

            if (response.isSuccessful()) {
                Timber.d(Objects.requireNonNull(response.body()).toString());
                List<String> responseList = Objects.requireNonNull(response.body());
                Timber.d("Response: %d", responseList.size());

                removeItemFromQueue(responseList);

                // The image is moved to the gallery only after a successful send, so a failed send
                // keeps the file in the transfer folder.
                if (measurement.getPicturePath() != null) {
                    moveImageToGallery(measurement.getPicturePath());
                }

            } else {
                Timber.e(Objects.requireNonNull(response.errorBody()).string());
                hasErrors = true;
            }
        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
            hasErrors = true;
        }
    }

    /**
     * Decodes the file scaled to the configured width and height, compresses it as JPEG at the
     * configured quality and encodes it with Base64.DEFAULT, which inserts line breaks. Returns
     * null when the bitmap cannot be decoded.
     */
    private String convertPathToBase64(String picturePath) {
        final Bitmap bitmap = BitmapHelper.decodeFile(picturePath, ImageConstants.SCALING_WIDTH, ImageConstants.SCALING_HEIGHT);
        if (bitmap != null) {
            // ---- converting to base 64
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, ImageConstants.COMPRESSION_QUALITY, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }

        return null;
    }

    private void sendDeviceInfo(AndroidDevice device) {
        final Call<String> call = InHouseHttpClient.INSTANCE.postDevice(device);

        try {
            Response<String> response = call.execute();

            if (response.isSuccessful()) {

                // The device request is queued under the fixed id "DEVICE_RQ", so it is removed by
                // that id rather than by ids from the response.
                requestQueueDAO.deleteById("DEVICE_RQ");
            } else {
                Timber.e(Objects.requireNonNull(response.errorBody()).string());
                hasErrors = true;
            }
        } catch (IOException | JsonSyntaxException | NullPointerException e) {
            Timber.e(e.toString());
            hasErrors = true;
        }
    }

    /**
     * Each returned string is treated as a queue row id; ids with no matching row are passed to
     * deleteById as they are.
     */
    private void removeItemFromQueue(List<String> list) {
        for (String targetId : list) {
            requestQueueDAO.deleteById(targetId);
        }
    }

    /**
     * Deletes the files directly inside the transfer folder under external storage. listFiles
     * returns null when the folder is missing, so nothing happens then; the loop stops at the
     * first file that cannot be deleted, such as a non-empty subfolder.
     */
    private void clearTransferFolder() {
        String base = Environment.getExternalStorageDirectory() + File.separator + ImageConstants.TRANSFER_FOLDER + File.separator;

        try {
            File transferFolder = new File(base);
            if (transferFolder.listFiles() != null) {
                for (File fileToDelete : transferFolder.listFiles()) {
                    boolean result = fileToDelete.delete();
                    if (!result) {
                        Timber.e("Can't delete file: " + fileToDelete.getName());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Timber.e("Can't delete transfer files: " + e.toString());
        }
    }

    private void moveImageToGallery(String pathFrom) {
        try {
            File fileFrom = new File(pathFrom);
            // Only files under the transfer folder are moved; the part of the path after the
            // folder name is kept, so a subfolder below the transfer folder reappears below the
            // public Pictures directory.
            if (fileFrom.exists() && fileFrom.getAbsolutePath().contains(ImageConstants.TRANSFER_FOLDER)) {
                String relativePath = fileFrom.getAbsolutePath();
                relativePath = relativePath.substring(relativePath.indexOf(ImageConstants.TRANSFER_FOLDER) + ImageConstants.TRANSFER_FOLDER.length());
                String picturesDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
                File fileTo = new File(picturesDir + relativePath);
                boolean result = fileFrom.renameTo(fileTo);
                if (result) {
                    Uri uri = Uri.fromFile(fileTo);
                    // The media scanner broadcast makes the moved file visible to gallery apps.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                } else {
                    Timber.e("Can't move file to gallery");
                }
            }
        } catch (Exception e) {
            Timber.e("Can't move file to gallery:" + e.toString());
        }
    }

    /**
     * Fallback receiver for intents without one; it only logs the result code and does not act on
     * it.
     */
    private void setLocalReceiver() {
        QueueReceiver resultReceiver = new QueueReceiver(new Handler());
        resultReceiver.setReceiver((resultCode, resultData) -> {
            Timber.d("Local receiver");
            switch (resultCode) {
                case RESULT_OK:
                    Timber.d("Local receiver: RESULT_OK");
                    break;
                case RESULT_ERROR:
                    Timber.d("Local receiver: RESULT_ERROR");
                    break;
            }
        });
        this.receiver = resultReceiver;
    }

}
