/*
 * OkHttp callback for in-memory downloads; both outcomes end in the downloader's onFinish with
 * errCode 0.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class DataTaskCall implements Callback{
    private Cocos2dxOkHttpDownloader _downloader;
    int _id;

    void LogD(final String msg) {
        Log.d("Cocos2dxOkDownloader", msg);
    }

    public DataTaskCall(Cocos2dxOkHttpDownloader downloader, int id) {
        _downloader = downloader;
        _id = id;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Without an exception, the error string stays empty rather than null.
        String err = "";
        if(e != null) {
            err = e.toString();
            LogD(err);
        }

        _downloader.onFinish(_id, 0, err, null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The whole body is read into memory, whatever the HTTP status.
        byte[] data = response.body().bytes();

        _downloader.onFinish(_id, 0, null, data);
    }
}
