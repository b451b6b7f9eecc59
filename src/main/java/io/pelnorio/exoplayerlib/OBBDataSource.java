/*
 * ExoPlayer DataSource serving one zip entry of the app's expansion file. open finds the entry,
 * skips to the requested position and works out how many bytes remain; read hands out at most that
 * many; close releases the zip. versionCode must be set before open, since it is part of the file
 * name. BaseDataSource's transfer events bracket each successful open.
 */
package io.pelnorio.exoplayerlib;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Keep;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads media from the app's main expansion file, the zip main.<versionCode>.<package>.obb in the
 * app's OBB folder. The DataSpec's uri path names the entry.
 */
@Keep
public class OBBDataSource extends BaseDataSource {
    /** The app version whose expansion file is read; prepareOBB sets it. */
    public int versionCode;

    private final Context context;
    private Uri uri;
    private ZipFile zipFile;
    private InputStream inputStream;
    private long bytesRemaining;
    private boolean opened;

    public OBBDataSource(Context context) {
        // false marks the source as not a network one for transfer listeners.
        super(false);
        this.context = context;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        // E.g. versionCode 12 in package pkg gives getObbDir()/main.12.pkg.obb.
        File obbFile = new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
        zipFile = new ZipFile(obbFile);
        ZipEntry entry = zipFile.getEntry(uri.getPath());
        if (entry == null) {
            throw new FileNotFoundException(uri.getPath() + " is not in " + obbFile);
        }
        inputStream = zipFile.getInputStream(entry);
        long toSkip = dataSpec.position;
        // skip may move fewer bytes than asked, so it loops; a skip of 0 or less means the entry
        // ended before the position.
        while (toSkip > 0) {
            long skipped = inputStream.skip(toSkip);
            if (skipped <= 0) {
                throw new EOFException();
            }
            toSkip -= skipped;
        }
        // An unset length runs to the entry's end: a 1000-byte entry opened at 200 leaves 800.
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : entry.getSize() - dataSpec.position;
        opened = true;
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length read returns 0 before the end check, as the DataSource contract asks.
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // The min never exceeds readLength, so the cast to int cannot overflow.
        int read = inputStream.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        bytesRemaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        // The finally clears the fields even when closing the zip throws, and transferEnded fires
        // only once per successful open.
        try {
            if (zipFile != null) {
                zipFile.close();
            }
        } finally {
            zipFile = null;
            inputStream = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
