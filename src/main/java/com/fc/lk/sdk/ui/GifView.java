package com.fc.lk.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

/**
 * Plays a GIF given as bytes, scaled to fill the view, looping for as long as it is shown.
 */
public class GifView extends View {
    private Movie movie;

    private long movieStart;

    public GifView(Context context) {
        super(context);
        // Movie draws only on a software canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovie(byte[] data) {
        // movie is null when the bytes cannot be decoded, and onDraw then draws nothing.
        movie = Movie.decodeByteArray(data, 0, data.length);
        // 0 makes the next draw restart the GIF from its first frame.
        movieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A duration of 0, as with a single frame, is taken as 1000 ms so the modulo never divides
        // by zero.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        canvas.save();
        // Width and height are scaled separately, so the GIF's aspect ratio is not kept.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Asking for the next frame on every draw keeps the animation running for as long as the
        // view draws.
        invalidate();
    }
}
