/*
 * Fetches and caches comment avatars. load normalises the URL through TwikooApi.avatarUrl and
 * returns the cached Bitmap when present; otherwise it downloads over HTTPS, checks the size and
 * dimensions, downsamples, and stores the result. cached reads the cache without network access,
 * and since keys are normalised URLs, it must be given that same form to get a hit.
 */
package cyou.guojiale.blog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class CommentAvatars {
    /**
     * The budget is 2 MiB counted in bitmap bytes, so about eight 256x256 four-byte-per-pixel
     * avatars fit before eviction.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(2 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    Bitmap cached(String url) { return cache.get(url); }

    Bitmap load(String url) throws IOException {
        String safeUrl = TwikooApi.avatarUrl(url);
        // An empty result from avatarUrl means the URL was rejected, so null is returned without
        // any network access.
        if (safeUrl.isEmpty()) return null;
        Bitmap cached = cached(safeUrl);
        if (cached != null) return cached;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(safeUrl).openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(8_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "image/*");
        try {
            int response = connection.getResponseCode();
            String contentType = connection.getContentType();
            // A non-200 status, including an unfollowed redirect, or a non-image type yields null
            // rather than an exception.
            if (response != HttpsURLConnection.HTTP_OK || contentType == null
                    || !contentType.startsWith("image/")) return null;
            byte[] bytes;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4_096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Downloads over 384 KiB are abandoned with null.
                    if (output.size() + count > 384 * 1_024) return null;
                    output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass reads only the dimensions; undecodable images, or ones longer than
            // 2048 px, are refused before any pixels are allocated.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || longSide > 2_048) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (longSide / options.inSampleSize > 256) options.inSampleSize *= 2;
            Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // A failed decode is not cached, so the next call tries the download again.
            if (avatar != null) cache.put(safeUrl, avatar);
            return avatar;
        } finally {
            connection.disconnect();
        }
    }
}
