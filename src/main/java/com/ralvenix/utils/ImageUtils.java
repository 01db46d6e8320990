/*
 * Masks images by drawing a shape in grey and then drawing the image with the SRC_IN transfer
 * mode, so the image shows only inside the shape. One method clips a decoded image to a circular
 * arc and returns raw ARGB_8888 bytes, recording the side length for getImageWidth. The other
 * rounds the corners of a bitmap.
 */
package com.ralvenix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.ByteBuffer;

public class ImageUtils {

    /**
     * Side length of the last image made by getArcedImage, since its byte output carries no
     * dimensions.
     */
    static int _currentImageWidth = 0;

    static int getImageWidth() {
        return _currentImageWidth;
    }

    /** Draws the given image clipped to an arc of the given degrees and returns the raw pixel bytes of the result. */
    static byte[] getArcedImage(byte[] rawImage, int length, int degree, int sideLength) {
        Bitmap sourceImage = BitmapFactory.decodeByteArray(rawImage, 0, length);
        Bitmap output = Bitmap.createBitmap(sideLength, sideLength,
                Bitmap.Config.ARGB_8888);
        _currentImageWidth = sideLength;

        // Sizes scale from a 220 pixel reference: with sideLength 440, the scale is 2, the stroke
        // is 20 and the radius is 208. The arc's rectangle is inset by half the stroke, so for 220
        // it spans 11 to 209 and the stroke's outer edge reaches 214, inside the square.
        float scaleFact = (float)(sideLength / 220.0);
        float center = (float)(sideLength / 2.0);

        float strokeWidth = 10f * scaleFact;
        float radius = 104f * scaleFact;

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, sideLength, sideLength);
        RectF rectF = new RectF(new Rect((int)(center - radius + strokeWidth/2f), (int)(center - radius + strokeWidth/2f), (int)(center + radius  - strokeWidth/2f), (int)(center + radius  - strokeWidth/2f)));

        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);

        paint.setStrokeWidth(strokeWidth);
        // In canvas angles 270 is the top of the circle, and the sweep runs clockwise for degree
        // degrees.
        canvas.drawArc (rectF, 270, degree, false, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // SRC_IN keeps source pixels only where the arc was painted; everywhere else the output
        // stays transparent.
        canvas.drawBitmap(sourceImage, rect, rect, paint);
        int bytes = output.getWidth()*output.getHeight()*4; //calculate how many bytes our image consists of
        ByteBuffer buffer = ByteBuffer.allocate(bytes); //Create a new buffer
        output.copyPixelsToBuffer(buffer); //Move the byte data to the buffer
        return buffer.array();
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        // The corner radius is a fixed 6 pixels, whatever the size of the bitmap.
        float roundPx = 6f;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
