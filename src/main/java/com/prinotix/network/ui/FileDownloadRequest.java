/*
 * A download request that saves files under a directory chosen by the caller, with the response
 * cache turned on. Both processing hooks pass their work straight to the base class, so saving
 * follows the base rules unchanged.
 */
package com.prinotix.network.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.prinotix.network.BinaryFileDownloadRequest;
import com.prinotix.network.RequestException;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class FileDownloadRequest extends BinaryFileDownloadRequest {
    Context context;
    String mDir;
    /**
     * 저장 경로로 객체 생성
     *
     * @param context
     * @param dir
     */
    public FileDownloadRequest(Context context, String dir) {
        super(context, dir);
        mDir = dir;
        // This is set after super(...) returns, so it overrides whatever the base constructor left
        // in useCache.
        this.useCache=true;
        this.context = context;
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    protected void onProcess(HttpClient httpClient, HttpResponse response) throws RequestException {
        super.onProcess(httpClient, response);
    }

    @Override
    protected void onProcess(InputStream is) throws RequestException {
        super.onProcess(is);
    }



}
