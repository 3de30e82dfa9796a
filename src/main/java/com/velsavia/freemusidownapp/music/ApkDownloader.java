/*
 * Downloads a file over HTTP into the app storage directory on an AsyncTask and reports through
 * DownloadListener. onDownloadStart comes from onPreExecute, whole-percent progress comes through
 * publishProgress, and completion or failure follows from the 0 or -1 that downloadApk returns.
 * The constructor's url is used when it is non-empty; otherwise, or when the server answers 404, a
 * default address from string resources is used. The output file name is fixed, so each run
 * overwrites the previous download.
 */
package com.velsavia.freemusidownapp.music;

import android.content.Context;
import android.os.AsyncTask;

import com.velsavia.freemusidownapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader extends AsyncTask {

    private Context context;
    private String url;
    private DownloadListener listener;
    /**
     * Set only once a storage directory is found; onDownloadComplete receives it.
     */
    private File file;

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadApk(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        onDownloadResult((Integer) o);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        onDownloadProgress((Integer[]) values);
    }

    public interface DownloadListener {
        void onDownloadStart();
        void onProgressChanged(int progress);
        void onDownloadComplete(File f);
        void onDownloadFailed();
    }

    public ApkDownloader(Context context, String url, DownloadListener listener){
        this.context = context;
        this.listener = listener;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        listener.onDownloadStart();
        super.onPreExecute();
    }

    protected Integer downloadApk(Object... params){
        try {
            // A null or empty url falls back to the default resource address.
            URL url = new URL(this.url != null && !this.url.isEmpty() ? this.url :StringLoader.getDecodedString(context, R.string.amdroidapps_apk_url));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(StringLoader.getDecodedString(context, R.string.update_string_get));
            // No output, since that would turn the GET into a POST.
            c.setDoOutput(false);
            c.connect();
            int HTTP_NOT_FOUND = 404;
            // fall back to the default download location
            if(c.getResponseCode() == HTTP_NOT_FOUND){
                // The replacement connection is not connected here; getInputStream below opens it
                // implicitly.
                c = (HttpURLConnection) new URL(StringLoader.getDecodedString(context, R.string.amdroidapps_apk_url)).openConnection();
            }
            File dir = MusicMainActivity.getStorageDir(context);
            if(dir != null) {
                String PATH = dir.getAbsolutePath();
                File file = new File(PATH);
                // If the directory cannot be created, the FileOutputStream below throws and the
                // task returns -1.
                file.mkdirs();
                this.file = new File(file, StringLoader.getDecodedString(context, R.string.update_string_filename));
                FileOutputStream fos = new FileOutputStream(this.file);
                InputStream is = c.getInputStream();
                byte[] buffer = new byte[1024];
                int length;
                long total = 0;
                int progress = -1;
                long lenght = c.getContentLength();
                while ((length = is.read(buffer)) != -1) {
                    total += length;
                    // Percent of the reported content length, truncated; for example 51,200 of
                    // 204,800 bytes gives 25. Progress is published only when this integer
                    // changes, so there are at most about a hundred updates however small the
                    // reads are.
                    int progressLast = (int) (total * 100 / lenght);
                    if(progress != progressLast){
                        progress = progressLast;
                        publishProgress(new Integer[]{progress});
                    }
                    fos.write(buffer, 0, length);
                }
                fos.close();
                is.close();
            } else {
                // With no storage there is nothing to download into.
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, whether network, file or parsing, yields -1, which onDownloadResult
            // turns into onDownloadFailed.
            return -1;
        }
        return 0;
    }
    protected void onDownloadResult(Integer result){
        if(result == 0){
            listener.onDownloadComplete(file);
        }else{
            listener.onDownloadFailed();
        }
    }
    protected void onDownloadProgress(Integer... progress){
        // Only the first value of each progress batch is forwarded.
        listener.onProgressChanged(progress[0]);
        super.onProgressUpdate(progress);
    }
}
