package com.motorola.checkin.uploader;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.IMMApiWebService;
import com.motorola.blur.service.blur.IMMApiWebServiceCallback;
import com.motorola.ccc.cce.CCEUtils;
import com.motorola.checkin.api.ICheckinMetaDataBuilder;
import com.motorola.checkin.collector.CheckinMetaDataBuilder;
import com.motorola.data.gcs.protobuf.CheckinProtocol;
import com.motorola.data.gcs.protobuf.CommonProtocol;
import com.motorola.data.gcs.protobuf.GlobalCheckinService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploader implementation that uses Web Services over an AIDL interface.
 * This implementation sends an HTTP request using the MMAPI Web Services
 * over to the CCE via AIDL IPC.
 *
 */
public class BcsMMApiWSGpb implements IBcsNet
{
    public static String MY_ID;
    private static IBcsPlatform.Logger Log;

    private final Object _lock = new Object();

    private IBcsPlatform _platform;
    private IBcsConfig _config;
    private Context _context;
    private IResultHandler _rh = null;

    private byte[] _checkinDataBytes;
    
    private IMMApiWebService mService = null;  
    private boolean mIsBound = false;
   
    BroadcastReceiver _mRecv;

    /**
     * Initialize the uploader. Retrieve the configuration object and save the context for further
     * initialization. Bind to the mmapi WebService over the IBinder interface right away.
     */
    public BcsMMApiWSGpb (IBcsPlatform platform)
    {
        _platform = platform;
        _config = platform.getConfig ();
        _context = platform.getAppContext ();
        _checkinDataBytes = null;
        Log = _platform.getLogger();

        bindWebServices();
        _mRecv = new MyReceiver();
        IntentFilter filter = new IntentFilter("com.motorola.checkin.Action.CHECKIN_SERVICE_WS_RESPONSE_ACTION");
        // Only broadcasters holding this permission can deliver to the receiver. With a null
        // handler, onReceive runs on the main thread.
        _platform.getAppContext().registerReceiver(_mRecv, filter, "com.motorola.omni.permission.READ_OMNI_DATA", null);
        
        // This id keys wsRequest, registerCallback and unregisterCallback. It is static, so
        // constructing another instance replaces the id that every instance sends.
        MY_ID = _context.getPackageName() + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Bind to the WS Proxy service.
     * As soon as the binding occurs we register our AIDL callback with the AIDL interface
     * and {@link #mService} is set to the interface of the returned IBinder.
     * The bound flag is set right away.
     * 
     */
    private void bindWebServices() {
        Intent serviceIntent = CCEUtils.getWSProxyServiceIntent(_context);
        _context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        // The flag is set as soon as the bind is requested, before onServiceConnected runs. Until
        // then mService is still null and sendAidlRequest sends nothing.
        mIsBound = true;
    }
    
    @Override
    public long getCheckinPayloadSize() {
        // This is 0 when nothing has been marshalled or after cleanup().
        return (_checkinDataBytes != null) ? _checkinDataBytes.length : 0;
    }
    
    @Override
    public boolean inProgress ()
    {
        synchronized (_lock)
        {
            return _rh != null;
        }
    }


    @Override
    public boolean hasCreds()
    {
    	String id;
    	id = _config.getDeviceId();
        return (id != "" || id != null);
    }

    /**
     * Build out the 'metadata' string that will be part of the GPB message.
     * @return metadata string - JSON string
     */
    @Override
    public String getMetadataJSON () {
    	Log.d("CWCheckin", "getMetadataJSON()");
        ICheckinMetaDataBuilder metadataBuilder = null;
        String deviceInfoStr = null;
        JSONObject deviceInfo = null;

        metadataBuilder = new CheckinMetaDataBuilder( _context );
        deviceInfoStr = metadataBuilder.buildDeviceInfo();
        if (deviceInfoStr == null) return null;

        try {
            // convert deviceInfo to JSON
            deviceInfo = new JSONObject( deviceInfoStr );

            if(deviceInfo == null) {
            	Log.e("CWCheckin", "deviceInfo is NULL!");
                return null;
            }

            String prop = getDeviceProperties();
            JSONObject metadata = new JSONObject();
            // DeviceInfo is stored as a string, not a nested object, so the result looks like
            // {"DeviceInfo":"{\"k\":\"v\"}","DEVICE_PROPERTIES":"DEVICE_PROPERTIES:..."}.
            metadata.put("DeviceInfo", deviceInfo.toString());
            metadata.put("DEVICE_PROPERTIES", "DEVICE_PROPERTIES:" + prop);

            return metadata.toString();
        } catch( JSONException ex ) {
            return null;
        }
    }

    /** 
     * Retrieves a JSON formated list with many device properties. It will be sent
     * to the server to allow to the app provide devices specific content.
     *
     * @return Returns JSON formated string with device properties in a
     *     key-value fashion
     */
    @Override
    public String getDeviceProperties() {
        ICheckinMetaDataBuilder metadataBuilder = null;
        metadataBuilder = new CheckinMetaDataBuilder(_context);
        String retVal = metadataBuilder.buildDeviceProperties();

        return retVal;
    }

     
    @Override
    public boolean marshalRequestData (List<CheckinProtocol.Event> events, List<CheckinProtocol.Stat> stats,
            boolean fastTrack) {
        boolean result = false;
        // Dropping earlier bytes first means any failure below leaves _checkinDataBytes null, and
        // upload() then reports that as ERROR_FAIL.
        cleanup();

        try {
            // Get the Global Device ID
            String globalDevID = _config.getDeviceId();
            // The configured id is preferred, with CCE's device id as the fallback. If both are
            // empty, nothing is marshalled.
            if(TextUtils.isEmpty(globalDevID)) {
            	globalDevID = CCEUtils.getDeviceID(_context);
            }

            if(TextUtils.isEmpty(globalDevID)) {
                Log.e("CWCheckin", "No global device id provisioned yet... this sucks ... bailing...");
                return false;
            }
            
            GlobalCheckinService.MotoStoreDataRequest.Builder postDataBuilder = GlobalCheckinService.MotoStoreDataRequest.newBuilder();

            // build out the GPB payload
            GlobalCheckinService.MotoLogRecord.Builder recordBuilder = GlobalCheckinService.MotoLogRecord.newBuilder();
            CommonProtocol.CheckinType checkin_type = CommonProtocol.CheckinType.NORMAL;
            CommonProtocol.DeviceType type;

            CheckinProtocol.Request.Builder batchBld = CheckinProtocol.Request.newBuilder();
            
            batchBld.setVersion(1);
            // Null or empty lists leave the batch without events or stats. The batch version is
            // always 1.
            if(events != null && events.size() != 0) {
                batchBld.addAllEvents(events);
            }

            if(stats != null && stats.size() != 0) {
                batchBld.addAllStats(stats);
            }
            String metadata;
            // After a software update, the metadata stored from the last checkin is reused when it
            // is non-empty; otherwise it is rebuilt from the device.
            if (_config.softwareWasUpdated()) {
                String md = _config.lastCheckinMetadata();
                if (md != null && md.length() > 0) {
                    Log.d("CWCheckin", "BcsMMApiWSGpb.marshalRequestData() - software change detected! Using metadata from last checkin.");
                    metadata = md;
                } else {
                    metadata = getMetadataJSON();
                }
            } else {
                metadata = getMetadataJSON();
            }

            // Null metadata ends marshalling with false without throwing, so the payload stays
            // null from the earlier cleanup().
            if (metadata == null) {
                Log.e("CWCheckin", "Failed to create JSON object for getMetadataJSON");
                result = false;
            } else {
                type = _platform.getConfig().deviceType();
                // fastTrack selects FAST_TRACKED; otherwise the record is NORMAL.
                checkin_type = fastTrack ? CommonProtocol.CheckinType.FAST_TRACKED : CommonProtocol.CheckinType.NORMAL;
                recordBuilder.setCheckinType(checkin_type);
                recordBuilder.setDeviceType(type);
                recordBuilder.setLogType("handset_checkin");
                recordBuilder.setMetadata(metadata);

                postDataBuilder.setGlobalDeviceId(globalDevID);

                // pack the final bits
                // by now we've accumulated all our protobufs in the builder. Let's stream 
                // it so we can write it out to the payload in a compressed fashion.
                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                // Only the inner CheckinProtocol.Request is gzipped and carried as the record's
                // data. The outer MotoStoreDataRequest is serialized uncompressed.
                GZIPOutputStream gos = new GZIPOutputStream(boas);
                batchBld.build().writeTo(gos);
                // The GZIP stream must be closed before boas is read, because closing writes the
                // remaining deflate output and the trailer. Reading it earlier would give a
                // truncated archive.
                gos.close();
                recordBuilder.setData(ByteString.copyFrom(boas.toByteArray()));

                // finalize PB
                postDataBuilder.setRecord(recordBuilder);

                // serialize completely now.
                _checkinDataBytes = postDataBuilder.build().toByteArray();
                result = true;
            }
        } catch( Exception ex ) {
            // Any exception, including I/O from the GZIP stream, leaves no payload behind.
            cleanup();
            result = false;
        }
        return result;
    }

    private void cleanup() {
    	_checkinDataBytes = null;
        
    	Log.d("CWCheckin", "BcsMMApiWSGpb.cleanup()");
    	// Along with the in-memory payload, any checkin.gpb left in the app files directory is
    	// removed.
    	File fil = new File(_context.getFilesDir(), "checkin.gpb");
    	if (fil.exists()) {
    		fil.delete();
    		Log.d("CWCheckin", "BcsMMApiWSGpb.cleanup() found and deleted the latest GPB file.");
    	} else {
    		Log.d("CWCheckin", "BcsMMApiWSGpb.cleanup() completed ");
    	}
    }


    /**
     * upload the checkin data to the OTA Checkin URL via Web Services.
     * Here we package up the upload data into JSON metadata and send it off the CCE
     * over the AIDL binding that is already in place.
     * 
     * @return CheckinUtils.Error.ERROR_OK means we are currently on the road to upload the request.
     */
    @Override
    public CheckinUtils.Error upload (IResultHandler rh)
    {
    	// check for connectivity
    	if( !_platform.getNetworkState().isHappy() ) {
    		cleanup();
    		return CheckinUtils.Error.ERROR_RADIO;
    	}
    	
    	// check for bound status, rebind if necessary
    	if (!mIsBound) {

    		// Rebind now but fail this attempt. The binding completes asynchronously, so only a
    		// later upload() call can use it.
    		bindWebServices();
    		cleanup();
    		return CheckinUtils.Error.ERROR_NO_WS;

    	}
    	    	
        synchronized (_lock) {
            if (_rh != null) {
                // already have a request in progress
                return CheckinUtils.Error.ERROR_ALREADY;
            }

            if (_checkinDataBytes == null) {
                // something has gone wrong in marshalling data
                cleanup();
                return CheckinUtils.Error.ERROR_FAIL;
            }

            // A non-null _rh marks an upload in progress. It stays set until handleWSResponse
            // takes it, and meanwhile further upload() calls return ERROR_ALREADY.
            _rh = rh;
            try {
                String appId = _config.getConfigValue(Configuration.MMAPI_APP_ID.dbName());
            
            	// The header asks CCE for a secure POST to v1/cs/checkin with OAuth and the device
            	// id appended, sending the body as protobuf bytes. appId is the only query
            	// parameter.
            	JSONObject reqHeader = new JSONObject();
            	reqHeader.put("requestFormat", "pb");
            	reqHeader.put("baseUrl", "v1/cs/checkin");
            	reqHeader.put("isSecure", true);
	            reqHeader.put("appendDeviceId", true);
	            reqHeader.put("httpMethod", "post");
	            reqHeader.put("useOAuth", true);

	            JSONObject reqParams = new JSONObject();
            	reqParams.put("appId", appId);

            	reqHeader.put("queryParams", reqParams);

            	JSONObject tReqMetaData = new JSONObject();
            	tReqMetaData.put("request", reqHeader);
            	
                sendAidlRequest(tReqMetaData.toString(),
                        _checkinDataBytes);
            } catch (JSONException e) {
            	cleanup();
            	return CheckinUtils.Error.ERROR_FAIL;
            } catch (Exception e) {
                Log.e ("CWCheckin", "BcsMMApiWSGpb.upload() failed: " , e);
                cleanup();
                return CheckinUtils.Error.ERROR_FAIL;
            }

        }
    	
    	// ERROR_OK only means the request was handed over. The outcome reaches rh later, through
    	// status() called from handleWSResponse.
    	return CheckinUtils.Error.ERROR_OK;
    }


    /**
     * Boilerplate to make outgoing calls to the remote over the AIDL interface.  
     * This method wraps it all in a common interface.
     * 
     * @param jsonBits JSON description of the request
     * @param postBody serialized request body
     */
    private void sendAidlRequest(String jsonBits, byte[] postBody) {
        // Without a connected service nothing is sent. A false reply or a RemoteException is only
        // logged, and upload() still returns ERROR_OK.
        if(mIsBound && mService != null) {  
            try {   
                boolean res = mService.wsRequest(MY_ID, jsonBits, postBody);
                if(res == true) {
                    Log.d("CWCheckin", "BcsMMApiWSGpb.sendAidlRequest() was sent by CCE successfully!");
                } else {
                    Log.e("CWCheckin", "BcsMMApiWSGpb.sendAidlRequest() was not sent by CCE!");
                }
            } catch (RemoteException e) {   
                Log.e("CWCheckin", "BcsMMApiWSGpb.sendAidlRequest() failed: " , e);
            }  
        }
    }
    
    /**
     * Handle the response back from the AIDL binding.
     * This is meant to act as a callback for all incoming messages from the remote service defining over here.
     * Right now, has some GPB deserialization boilerplate code to unpack the response payload.
     * 
     *  INCOMING JSON FORMAT **IMPORTANT** ** IMPORTANT ** IMPORTANT **
     *
     *  {response:{ error:"none",
     *              statusCode:200,
     *              payload:"BASE64 ENCODED BLOB"}}
     *
     */
    private boolean handleWSResponse (String rsp)
    {
        boolean result=false;
        IResultHandler tResultsHandler;
        byte[] decodedPayload = null;

        synchronized (_lock) {
            if (_rh == null) {
                Log.wtf ("CWCheckin", "BcsMMApiWSGpb.handleWSResponse() - no stored response handler!");
                return false;
            }

            // Taking and clearing _rh under the lock means that if the same response arrives
            // twice, once by broadcast and once by the AIDL callback, only the first delivery
            // reports a status. The second finds _rh null and returns false.
            tResultsHandler = _rh;
            _rh = null; // we don't need this after this callback.
        }

        try {
            
            // get the response envelope
            JSONObject rsp_bundle = new JSONObject(rsp);        
            JSONObject rspEnvelope = rsp_bundle.getJSONObject("response");
        
            // get the status code, if we've gotten one.
            int statusCode = rspEnvelope.getInt("statusCode");

            // get the error, if we've gotten one
            String err = rspEnvelope.getString("error");
            String errorText = rspEnvelope.optString("errorText", "");

            // get the encoded payload
            String encodedPayload = rspEnvelope.optString("payload");

            // check status code. If it was good, we move on from there to check the payload
            if (!(ErrorTranslator.ErrorCodes.None == ErrorTranslator.toErrorCode(statusCode))) {
                tResultsHandler.status(CheckinUtils.Error.ERROR_FAIL);
                result = false;
            } else {
                // check the payload. If it doesn't decode, bail.
                if(encodedPayload != null) {
                    // Base64.DEFAULT accepts the payload with or without line breaks.
                    decodedPayload = Base64.decode(encodedPayload, Base64.DEFAULT);

                    if (decodedPayload == null) {
                        Log.e("CWCheckin", "BcsMMApiWSGpb.handleWSResponse() error with base64 decode of payload!");
                        return false;
                    }
                }
                //
                // ONLY AT THIS POINT DO WE MOVE FORWARD WITH THE GPB DECODING.
                //
                try {

                    GlobalCheckinService.MotoStoreDataResponse theResponse = GlobalCheckinService.MotoStoreDataResponse.parseFrom(decodedPayload);
                    GlobalCheckinService.MotoStoreDataResponse.Error thePBError = theResponse.getError();

                    // Inspect new error response, looking for expected value. Happiness!
                    if (thePBError == GlobalCheckinService.MotoStoreDataResponse.Error.ERROR_OK) {
                        tResultsHandler.status(CheckinUtils.Error.ERROR_OK);
                        result = true;
                    } else {
                        tResultsHandler.status(CheckinUtils.Error.ERROR_FAIL);
                        result = false;
                    }
                } catch (InvalidProtocolBufferException ex) {
                    Log.e("CWCheckin", "BcsMMApiWSGpb.handleWSResponse() has failed GPB decoding!: " + ex.toString());
                    tResultsHandler.status(CheckinUtils.Error.ERROR_FAIL);
                    result = false;
                }
            }
    
        } catch(JSONException e) {
            result = false;
        }

        return result;
    }


    /**
     * Receives mmapi WebServices responses broadcast by CCE and hands the
     * JSON response string over to {@link #handleWSResponse(String)}.
     */
    private class MyReceiver extends BroadcastReceiver
    {
    
       @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("com.motorola.checkin.Action.CHECKIN_SERVICE_WS_RESPONSE_ACTION")) {
            
                String rsp = intent.getStringExtra("wsResponse");
                handleWSResponse(rsp);
            }
        }

    }
    
    /**
     * AIDL callback through which the WS proxy service delivers the JSON
     * response body of an outgoing request.
     */
    private IMMApiWebServiceCallback mCallback = new IMMApiWebServiceCallback.Stub() {
        
        @Override
        public void wsResponse(String jsonResponseBody) {  
            handleWSResponse(jsonResponseBody);
        }
    
    };

    /**
     * Tracks the binding to the WS proxy service and registers our callback
     * with it once connected.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {
            
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {                  
            Log.d("CWCheckin", "BcsMMApiWSGpb.onServiceConnection()");
            mService = IMMApiWebService.Stub.asInterface(service);
            
            // register our callback so we can unpack incoming messages from the CCE services.
            try {
                mService.registerCallback(MY_ID, mCallback);
                Log.d("CWCheckin", "Registered for remote service callbacks...");
            } catch (RemoteException e) {
                Log.e("CWCheckin", "BcsMMApiWSGpb error registering our AIDL callback: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // remove ourselves to prevent service from crashing and continuing to send response callbacks.
            try {
                mService.unregisterCallback(MY_ID);
                Log.d("CWCheckin", "Unregistered for remote service callbacks");
            } catch (RemoteException e) {
                Log.e("CWCheckin", "Error un-registering our callback with CCE: " + e); 
            } 

            mService = null;
            // Clearing mIsBound makes the next upload() rebind and return ERROR_NO_WS for that
            // attempt.
            mIsBound = false;
            
        }
    };

}
