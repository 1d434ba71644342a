/*
 * Decodes captured JPEG bytes into a downsampled, rotated bitmap on a background thread and
 * reports back through DecodeCallback on the main thread. doInBackground first reads only the
 * image bounds to choose a power-of-two sample size, decodes at that size, then rotates.
 * Front-camera test cases get a vertical flip and a remapped angle. A failed decode cancels the
 * task, which routes to error() instead of finish().
 */
package com.quanonix.functiontest.testcase.camtest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * Decode and compress the images in background task.
 */
public class BitmapDecoderTask extends AsyncTask<Integer, Void, Bitmap> {
	public static final String TAG = BitmapDecoderTask.class.getSimpleName();
    /**
     * Held until the decode runs: the caller keeps no reference once the picture callback returns.
     */
    private final byte[] imageData;

    private DecodeCallback callback;
    private TestCaseManager.TEST_CASE testCase;

    public interface DecodeCallback {
        void finish(Bitmap bitmap);

        void error();
    }

    public BitmapDecoderTask(byte[] data, TestCaseManager.TEST_CASE testCase, DecodeCallback callback) {
        imageData = data;
        this.testCase = testCase;
        this.callback = callback;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
        Bitmap b = getSuitSizeImage(imageData);

        if (b == null) {
            // Cancelling makes AsyncTask skip onPostExecute and call onCancelled, which reports
            // error() instead of finish().
            cancel(true);
            return null;
        }

        // execute must be given the display orientation as its first argument, since params[0] is
        // read without a length check.
        return rotate(b, getRotation(params[0]));
    }

    // Once complete, hand the bitmap to the callback.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        callback.finish(bitmap);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback.error();
    }

    private Bitmap rotate(Bitmap src, int degrees) {
        Matrix matrix = new Matrix();

        // setScale replaces the matrix and postRotate applies after it, so front-camera images are
        // flipped vertically before being rotated.
        if (isFrontCamera())
            matrix.setScale(1, -1);
        matrix.postRotate(degrees);
        Logger.d(TAG,"rotate, size= "+src.getWidth()+" x "+src.getHeight());
        Bitmap result =
                Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        // createBitmap can hand back the source itself when no transform is needed, so the source
        // is recycled only when a new bitmap was made.
        if (result != src)
            src.recycle();
        return result;
    }

    /**
     * For front cameras 90 and 270 swap, 0 becomes 180 and any other value, including 180, becomes
     * 0; other test cases pass the angle through unchanged.
     */
    private int getRotation(int degrees) {
        if (isFrontCamera()) {
            switch (degrees) {
                case 90:
                    degrees = 270;
                    break;
                case 270:
                    degrees = 90;
                    break;
                case 0:
                    degrees = 180;
                    break;
                default:
                    degrees = 0;
                    break;
            }
        }
        return degrees;
    }

    private boolean isFrontCamera() {
        return testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST
                || testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST
                || testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST
                || testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_ADV_TEST
                || testCase == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_BALANCE_TEST;
    }


    /**
     * The first pass fills only outWidth and outHeight without allocating pixels; the second
     * decodes pixels at the computed sample size.
     */
    private Bitmap getSuitSizeImage(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;

        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // A caught decode exception yields null, which doInBackground treats as failure.
        return null;
    }

    /**
     * Example: a 4000x3000 image exceeds 1024x768, so sampling starts at 2 with halves 2000x1500;
     * 2000 / 2 = 1000 is not above 1024, so the loop stops at 2 and the image decodes at
     * 2000x1500. Images no larger than 1024x768 keep a sample size of 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        final int compressHeight = 768;
        final int compressWidth = 1024;

        int inSampleSize = 1;
        if (options.outWidth > compressWidth || options.outHeight > compressHeight) {
            inSampleSize = 2;
            final int halfWidth = options.outWidth / 2;
            final int halfHeight = options.outHeight / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfWidth / inSampleSize) > compressWidth && (halfHeight / inSampleSize) > compressHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
