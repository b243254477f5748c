/*
 * Each intent is handled on IntentService's worker thread. It makes one blocking OkHttp request,
 * reads only the first metadata block, and then closes the response. The Bus is injected from the
 * application graph in onCreate. The event is posted through a main-looper Handler because a Bus
 * built with new Bus() enforces main-thread posting.
 */
package com.galvolia.whitelabel.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galvolia.whitelabel.GalvoLia;
import com.galvolia.whitelabel.events.MetaFetcherEvent;
import com.galvolia.whitelabel.utils.LogUtils;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * Reads the live title of the stream at extra "URL_KEY" from its ICY metadata and posts it on the
 * app's bus, on the main thread, as a MetaFetcherEvent.
 */
public class MediaMetaFetcher extends IntentService {
    /**
     * The lazy group ends the title at the first "';", so an apostrophe inside a title is kept
     * unless a semicolon follows it.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    @Inject Bus mBus;
    /**
     * Bound to the main looper whatever thread builds it, so posted work always runs on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public MediaMetaFetcher() {
        super("MediaMetaFetcher");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, since mBus stays null until this injection.
        GalvoLia.instance(this).getGalvoliaGraph().inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The header asks an ICY server to interleave metadata with the audio; a server that
        // ignores it sends no icy-metaint header.
        Request request = new Request.Builder().url(intent.getStringExtra("URL_KEY"))
                .header("Icy-MetaData", "1").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // icy-metaint: the number of audio bytes before each metadata block.
            String metaInt = response.header("icy-metaint");
            // No metadata interval (for example the tests' plain /file) means nothing is posted.
            if (metaInt == null) return;
            BufferedSource body = response.body().source();
            // Blocks until that many audio bytes have arrived and discards them; with the tests'
            // metaint of 16, it skips 16 zero bytes.
            body.skip(Integer.parseInt(metaInt));
            // A block is one length byte L, then L * 16 bytes such as StreamTitle='Artist - Song';
            String block = body.readString((body.readByte() & 0xff) * 16, StandardCharsets.UTF_8);
            Matcher title = STREAM_TITLE.matcher(block);
            // Blocks without a StreamTitle, such as StreamUrl=''; from /notitle, post nothing.
            if (title.find()) {
                final MetaFetcherEvent event = new MetaFetcherEvent(title.group(1));
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBus.post(event);
                    }
                });
            }
        } catch (IOException e) {
            // Connection or read failures are only logged, and no event is posted for this intent.
            LogUtils.e("Meta fetch failed: " + e.getMessage());
        }
    }
}
