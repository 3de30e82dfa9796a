/*
 * Resolves a track with a single GET request whose address carries the video id, the id encrypted
 * by Crypto in hex, the package name and the schema version; a nonblank response body is the
 * result. Otherwise the result is "1" for an empty reply, "3" for an HttpException and "2" for any
 * other failure. None of these codes parse as a URL, so SourceTask reports them through
 * onTrackResolvedWithUrl, with weight 10 and position 0.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;

import com.velsavia.freemusidownapp.R;

import org.jsoup.helper.StringUtil;

public class GigaSource extends SourceTask {

    public GigaSource(Track source, Context context, boolean enabled, TrackCallback listener) {
        super(source, context, enabled, listener);
    }

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    protected int getPosition() {
        return 0;
    }

    @Override
    protected String getLabel() {
        return "Giga";
    }

    @Override
    protected String fetchSource() {
        String url = null;
        try {
            Crypto crypto = new Crypto();
            byte[] encrypted = crypto.encrypt(source.videoId);
            String requestUrl = StringLoader.getDecodedString(context, R.string.giga_1) + source.videoId + StringLoader.getDecodedString(context, R.string.giga_2) + Crypto.toHex(encrypted) + StringLoader.getDecodedString(context, R.string.giga_3) + context.getPackageName() + StringLoader.getDecodedString(context, R.string.url_offstore_param) + StringLoader.getSchemaVersion();
            String response = HttpHelper.get(requestUrl);
            // StringUtil.isBlank also treats a whitespace-only body as empty.
            if(response != null && !StringUtil.isBlank(response)){
                url = response;
            }else{
                url = "1";//false url, but not null
            }
        }catch (HttpHelper.HttpException e) {
            e.printStackTrace();
            url = "3";
        } catch (Exception e){
            e.printStackTrace();
            url = "2";
        }
        return url;
    }
}
