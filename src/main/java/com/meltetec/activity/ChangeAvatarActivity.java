/*
 * Lets the user replace their avatar with a camera photo or a gallery image, previews it, then
 * uploads it. The current avatar is loaded first, with a bundled default if loading gives no
 * bitmap. The camera writes to photoFile, whose path is kept in saved state because the activity
 * may be recreated while the camera app is open. onActivityResult routes by request code to
 * showImage, which decodes into bmp. The submit button sends bmp through SubmitTask, and
 * handleSubmitResult reports the outcome.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.meltetec.DataClient;
import com.meltetec.Global;
import com.meltetec.MyApplication;
import com.meltetec.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import bridelio.framework.components.ImageLoader;
import bridelio.framework.controls.CircleImageView;
import bridelio.framework.controls.ProgressBox;
import bridelio.framework.controls.MessageBox;
import bridelio.framework.utils.BitmapUtil;
import bridelio.framework.utils.StringUtil;

public class ChangeAvatarActivity extends Activity {
    private ProgressBox progressBox;
    /**
     * Holds the most recently decoded image and stays null until one succeeds; the submit button
     * refuses to upload while it is null.
     */
    private Bitmap bmp;
    private CircleImageView avatarImage;
    /**
     * Target file for the camera's output, saved and restored under the "photoFileName" key.
     */
    private File photoFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_avatar);

        // The path is restored here as well as in onRestoreInstanceState, so it is already set
        // before any later callback runs.
        if (savedInstanceState != null) {
            String photoFileName = savedInstanceState.getString("photoFileName");
            if (!StringUtil.isEmptyOrNull(photoFileName)) {
                photoFile = new File(photoFileName);
            }
        }

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bmp == null) {
                    MessageBox.prompt(ChangeAvatarActivity.this, "请拍照或从相册选择头像。");
                    return;
                }

                // handleSubmitResult dismisses this again, and onDestroy dismisses it if the
                // activity goes away first.
                progressBox.show("正在提交数据...");
                SubmitTask task = new SubmitTask();
                task.execute(bmp);
            }
        });

        avatarImage = (CircleImageView) findViewById(R.id.avatarImage);

        Button camraButton = (Button) findViewById(R.id.camraButton);
        camraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File dir = Environment.getExternalStorageDirectory();
                    String timeStamp = new SimpleDateFormat(
                            "yyyyMMdd_HHmmss").format(new Date());
                    // Builds the name from "IMG_", a yyyyMMdd_HHmmss timestamp and ".jpg", placed
                    // at the root of external storage.
                    photoFile = new File(dir.getPath() + File.separator
                            + "IMG_" + timeStamp + ".jpg");
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT the camera writes the photo to this file. onActivityResult
                    // then reads photoFile and ignores the returned intent for this request.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    // Request codes: 1 camera, 2 gallery.
                    startActivityForResult(intent, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        Button albumButton = (Button) findViewById(R.id.albumButton);
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();

                    intent.setType("image/*");

                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 2);

                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });

        ImageLoader loader = new ImageLoader(this);
        // Fetches the current user's avatar. If the bitmap is null, the default avatar drawable is
        // shown instead.
        loader.load(Global.getInstance().getUserAvatarUrl(MyApplication.getCurrent().getUserId(), 600), true,
                new ImageLoader.OnLoadListener() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        if (bitmap != null) {
                            avatarImage.setImageBitmap(bitmap);
                        } else {
                            avatarImage.setImageResource(R.drawable.avatar);
                        }
                    }
                });

        progressBox = new ProgressBox(this);
    }

    @Override
    protected void onDestroy() {
        progressBox.dismiss();
        super.onDestroy();
    }

    private void showImage(Uri imageUri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decode at half width and height.
            options.inSampleSize = 2;

            AssetFileDescriptor fileDescriptor = getContentResolver()
                    .openAssetFileDescriptor(imageUri, "r");
            // If opening or decoding throws IOException, bmp keeps its previous value and the
            // preview stays unchanged.
            bmp = BitmapUtil.getBitmapFromFile(
                    fileDescriptor.getFileDescriptor(), options);
            fileDescriptor.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (bmp != null) {
            avatarImage.setImageBitmap(bmp);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (photoFile != null) {
            // Only a non-null path is saved; the restore code skips a missing or empty value.
            savedInstanceState.putString("photoFileName", photoFile.getPath());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String photoFileName = savedInstanceState.getString("photoFileName");
        if (!StringUtil.isEmptyOrNull(photoFileName)) {
            photoFile = new File(photoFileName);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Cancelled or failed results are ignored, and the previous preview and bmp are kept.
        if (res == RESULT_OK) {
            if (req == 1) {
                // Relies on photoFile surviving recreation through saved state; without it a
                // camera result would have nowhere to read from.
                if (photoFile != null) {
                    showImage(Uri.fromFile(photoFile));
                }
            } else if (req == 2) {
                // The gallery result carries the chosen image's URI in the returned intent's data.
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    showImage(imageUri);
                }
            }
        }
    }

    private class SubmitTask extends AsyncTask<Bitmap, Integer, Integer> {

        @Override
        protected Integer doInBackground(Bitmap... args) {
            // Runs the upload off the UI thread; 0 means success.
            return DataClient.getInstance().changeAvatar(args[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleSubmitResult(result);
        }
    }

    private void handleSubmitResult(int result) {
        progressBox.dismiss();

        // Only 0 counts as success. On success, confirming the prompt dismisses it, sets RESULT_OK
        // and finishes; any other value leaves the screen open for another try.
        if (result == 0) {
            MessageBox.prompt(this, "提交成功。",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
        } else {
            MessageBox.prompt(this, "提交失败，请重试。");
        }
    }
}
