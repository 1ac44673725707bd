package com.obsatro.lbs.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;

import com.obsatro.lbs.sdk.util.DownloadManager;
import com.obsatro.lbs.sdk.util.SDKContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Base class for all operation sdk objects. Internal use only.
 */
public abstract class LBSOperation implements Runnable {

    /**
     * Notification to inform that the Operation was started.
     */
    public final static int START = 0;

    /**
     * Notification to inform that the Operation went wrong.
     */
    public final static int ERROR = 1;

    /**
     * Notification to inform that the Operation was successful and the final
     * product is ready. The async result can be received via the
     * <code>Object</code> of the listener
     */
    public final static int SUCCESS = 2;

    /**
     * If the operation expects text/txt result
     */
    public final static int TYPE_TEXT = 0;

    /**
     * If the operation expects a binary result
     */
    public final static int TYPE_RAW = 1;

    /**
     * If the operation excepts an image result
     */
    public final static int TYPE_BITMAP = 2;

    /** Development key */
    private String apiKey = SDKContext.getDeveloperKey();

    /**
     * The URL to be called
     */
    public String url;

    /**
     * the original payload that will be sent back to the listener once the task
     * is completed
     */
    public Object payload;

    /**
     * the resulting data object that will hold the result
     */
    public Object data;

    private String messageLog; //to keep a log with errors and steps positions
    
    int status;
    int type;
    private LBSHandler handler;
    
    
    /**
     * Gets the data from the operation
     * 
     * @return the Object of the data or null if error
     */
    public Object getData() {
        return data;
    }

    public abstract void parseData(String response);

    /**
     * Notifies the listener of the operation.
     * 
     * @param payload
     *            the original request
     */
    public abstract void callListener(final Object payload);

    /**
     * Get the correct endpoint based on the parameters set
     * 
     * @return the url template for the endpoint
     */
    public abstract String getTemplateUrl(String key);

    /**
     * Throws when no developer key is set, so no operation ever exists without a key.
     */
    public LBSOperation(int type, Object payload) throws Exception {
        if ((apiKey == null) || (apiKey.equals(""))) {
            status = ERROR;
            Log.d("LBSOperation",
                    "You must provide a valid developer key to the SDK context."
                            + apiKey);
            throw new Exception(
                    "You must provide a valid developer key to the SDK context."
                            + apiKey);
        }
        this.payload = payload;
        this.type = type;
        // The handler binds to the looper of the constructing thread, so messages posted from
        // run() are delivered there.
        handler = new LBSHandler(this);
    }

    /**
     * Start the asynchronous operation ands adds to the pool
     * 
     */
    public void start() {
        // The URL is built at start, not in the constructor, so parameters set after construction
        // are part of the request.
        url = getTemplateUrl(apiKey);
        //Add to the download Pool.
        DownloadManager.getInstance().add(this);
    }

    /**
     * Reads the body as text. readLine drops line breaks, so a multi-line response reaches
     * parseData joined with no separators.
     */
    private void processEntity(HttpEntity entity)
            throws IllegalStateException, IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(
                entity.getContent()));
        String line;
        String response = "";
        while ((line = br.readLine()) != null) {
            response += line;
        }
        if (TTMapView.DEBUG)
            Log.d("HttpConn", response);
        // parseData runs on the pool thread before SUCCESS is posted, so the listener sees data
        // already filled in.
        parseData(response);
        Message m = Message.obtain(handler, SUCCESS, response);
        handler.sendMessage(m);
    }

    /**
     * Copies the body into an array sized by Content-Length and posts it as the SUCCESS result;
     * out-of-memory becomes an ERROR message and does not propagate.
     */
    private void processRaw(HttpEntity entity) throws IOException {
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        byte[] data = null;
        try {
            data = new byte[(int) bufHttpEntity.getContentLength()];
            bufHttpEntity.getContent().read(data);
            handler.sendMessage(Message.obtain(handler, LBSOperation.SUCCESS, data));
        } catch (OutOfMemoryError e) {
            handler.sendMessage(Message.obtain(handler, LBSOperation.ERROR, new Exception("Out of Memory Error")));
            messageLog = messageLog + "Out of Memory!:" +e.getMessage() +"\n"  ;
        } catch (Exception e) {
            handler.sendMessage(
                                Message.obtain(handler, LBSOperation.ERROR, e));
            messageLog = messageLog + "Exception Processing Binary:" +e.getMessage() +"\n"  ;
        }
    }

    /**
     * Decodes the body as a Bitmap; BitmapFactory yields null for undecodable data, and that null
     * is still posted as SUCCESS.
     */
    private void processBinary(HttpEntity entity) throws IOException {
        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        Bitmap bm = null;
            try {
                bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());
                handler.sendMessage(Message.obtain(handler,
                        LBSOperation.SUCCESS, bm));
            } catch (OutOfMemoryError e) {
                handler.sendMessage(Message.obtain(handler, LBSOperation.ERROR, new Exception("Out of Memory Error")));
                messageLog = messageLog + "Out of Memory!:" +e.getMessage() +"\n"  ;
            } catch (Exception e) {
                handler.sendMessage(
                                    Message.obtain(handler, LBSOperation.ERROR, e));
                messageLog = messageLog + "Exception Processing Binary:" +e.getMessage() +"\n"  ;
            }
    }

    /**
     * Do the actual download request
     */
    public void run() {
        // Runs on a DownloadManager pool thread. START is posted first, then the paths below post
        // SUCCESS or ERROR.
        if (TTMapView.DEBUG)
            Log.d("HttpConn", "Will call URL: " + url);
        messageLog = "Start:Will call URL: " + url +"\n";
        handler.sendMessage(Message.obtain(handler, START));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);

        HttpParams httpParameters = httpClient.getParams();
        // The 5000 ms limit covers establishing the connection only; no read timeout is set here.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);

        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpget);
            // An answer other than 200 is an error; its body is not parsed.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw new Exception(httpResponse.getStatusLine().toString());
            // Any type other than TEXT or RAW is handled as a bitmap.
            if (type == TYPE_TEXT) {
                processEntity(httpResponse.getEntity());
            } else if (type == TYPE_RAW) {
                processRaw(httpResponse.getEntity());
            } else {
                processBinary(httpResponse.getEntity());
            }
        } catch (Exception e) {
            // Exceptions from execute, an error status and the text path land here; the raw and
            // bitmap paths post their own errors.
            messageLog = messageLog + "Exception:" +e.getMessage() +"\n"  ;
            handler.sendMessage(Message.obtain(handler, ERROR, e));
        } 
        httpClient.getConnectionManager().shutdown();

        // Reached on both the success and the caught-exception paths, so the pool is told the
        // operation finished in either case.
        DownloadManager.getInstance().didComplete(this);
        messageLog = messageLog + "Complete. \n"  ;
    }
    
    
    /**
     * @return A String with the message log of this transaction. 
     */
    public String getMessageLog(){
        return messageLog;
    }
    /**
     * @return - status of the transaction, 0: START, 1: ERROR, 2: SUCCESS. 
     */
    public int getStatus(){
        return status;
    }
}
