/*
 * Lets the user attach a photo. The take button launches the system camera with an output file,
 * and the result is previewed after being rotated by its EXIF orientation. The add button hands
 * the stored photo path to the hosting activity, while skip clears it. The path lives in the
 * shared InHouseAppHandler singleton, not in the fragment, and onCreateView must run first because
 * it binds the views and fetches the listener and handler.
 */
package com.norvolin.haccp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvolin.haccp.R;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;
import com.norvolin.haccp.constants.ImageConstants;
import com.norvolin.haccp.utils.ImageHandler;

import java.io.File;
import java.io.IOException;

import app.util.logging.Logger;

public class TakePictureFragment extends BaseFragment {
  /**
   * Matched in onActivityResult to recognise this camera request.
   */
  private static final int REQUEST_IMAGE_CAPTURE = 1;

  @BindView(R.id.add_picture_btn) Button okButton;
  @BindView(R.id.imageView) ImageView imageView;
  private InHouseAppHandler inHouseAppHandler;
  private FragmentResult.Listener listener;

  /**
   * Does nothing when no app handles ACTION_IMAGE_CAPTURE. Otherwise it clears the preview and
   * hides the add button before launching, so an old picture cannot be confirmed while a new one
   * is pending. If the file or URI cannot be made, the camera is not started and the button stays
   * hidden.
   */
  private void dispatchTakePictureIntent() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (takePictureIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
      File photoFile = null;
      imageView.setImageResource(android.R.color.transparent);
      setOkButtonVisibility(false);
      try {
        // The file goes under the TRANSFER_FOLDER directory of external storage; on IOException an
        // error toast is shown and photoFile stays null.
        photoFile = ImageHandler.createImageFile(new File(Environment.getExternalStorageDirectory() + File.separator + ImageConstants.TRANSFER_FOLDER + File.separator));
      } catch (IOException ex) {
        toastMaker.showErrorToast(getString(R.string.image_save_exception));
        Logger.logFormat("Error while saving image! :: %s", ex.toString());
      }
      if (photoFile != null) {
        Uri photoURI = getPhotoURI(photoFile);
        if (getPhotoURI(photoFile) != null) {
          // With EXTRA_OUTPUT set, the camera writes the full image to this URI rather than
          // returning a thumbnail in the result intent.
          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
          startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
      }
    }
  }

  private Uri getPhotoURI(File photoFile) {
    Uri photoURI = null;
    // Below Android N a plain file URI works. From N on, handing a file URI to another app throws
    // FileUriExposedException, so a FileProvider content URI is built instead. Returns null after
    // a toast if the package lookup fails.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      photoURI = Uri.fromFile(photoFile);
    } else {
      try {
        PackageInfo packageInfo = requireActivity().getPackageManager()
                                                   .getPackageInfo(requireActivity().getPackageName(), 0);
        // Only the last package segment is used, e.g. package "a.b.c" gives authority
        // "com.norvolin.c.fileprovider". It must match a declared provider, or getUriForFile
        // throws.
        String packageNameForFileProvider = packageInfo.packageName.substring(packageInfo.packageName.lastIndexOf(".") + 1);
        photoURI = FileProvider.getUriForFile(requireActivity(), "com.norvolin." + packageNameForFileProvider +".fileprovider",
                new File(photoFile.getPath()));
      } catch (PackageManager.NameNotFoundException e) {
        Logger.log(e.toString());
        toastMaker.showErrorToast(getString(R.string.image_save_exception));
        Logger.logFormat("Error while saving image! :: %s", e.toString());
      }
    }
    return photoURI;
  }

  private void setOkButtonVisibility(boolean value) {
    // GONE rather than INVISIBLE, so the hidden button takes no layout space.
    okButton.setVisibility(value ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled captures and other request codes are ignored, leaving the preview empty and the
    // add button hidden.
    if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
      try {
        // Any failure reading EXIF data or decoding is only logged, and the add button then stays
        // hidden.
        ExifInterface exif = new ExifInterface(inHouseAppHandler.getCurrentPhotoPath());

        int orientation = ImageHandler.getExifOrientation(exif);
        Bitmap decodedBitmap = ImageHandler.getDecodedBitmap(imageView.getMaxWidth(), imageView.getHeight());
        Bitmap bitmap = ImageHandler.rotateBitmap(decodedBitmap, orientation);
        imageView.setImageBitmap(bitmap);
        setOkButtonVisibility(true);
      } catch (IOException e) {
        Logger.log("Exception caught while trying to get orientation from exif!");
        Logger.log(e.toString());
      } catch (Exception e) {
        Logger.log("Caught an exception while trying to decode bitmap!");
        Logger.log(e.toString());
      }
    }
  }

  @OnClick(R.id.add_picture_btn)
  void onAddPictureClicked() {
    // Sends the stored path, not the bitmap; with no path an error toast is shown and the fragment
    // stays open.
    if (inHouseAppHandler.getCurrentPhotoPath() != null) {
      listener.onFragmentFinished(FragmentResult.buildByPhotoPath(inHouseAppHandler.getCurrentPhotoPath()));
    } else {
      toastMaker.showErrorToast(getString(R.string.no_image_path));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // An activity that does not implement FragmentResult.Listener makes this cast throw
    // ClassCastException.
    listener = ((FragmentResult.Listener) getActivity());
    inHouseAppHandler = InHouseAppHandler.getInstance();

    //Init interface
    View view = inflater.inflate(R.layout.fragment_take_picture, container, false);
    ButterKnife.bind(this, view);
    setOkButtonVisibility(false);
    return view;
  }

  @OnClick(R.id.skip_picture_btn)
  void onSkipPictureClicked() {
    // Clears the shared path so no earlier capture stays in the handler; the empty FragmentResult
    // reports that no picture was taken.
    inHouseAppHandler.setCurrentPhotoPath(null);
    //Skip Picture
    listener.onFragmentFinished(new FragmentResult());
  }

  @OnClick(R.id.take_picture_btn)
  void onTakePictureClicked() {
    dispatchTakePictureIntent();
  }
}
