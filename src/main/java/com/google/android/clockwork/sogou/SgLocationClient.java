/*
 * Binds to a location service in the wear companion package and manages registrations with it over
 * a Messenger. addListener either queues a ListenerHandler until the binder arrives or, when
 * already connected, subscribes it at once; onServiceConnected later drains the queue in insertion
 * order. Each registration has its own ListenerHandler, whose Messenger is the reply address for
 * updates and the handle used to unsubscribe. The binder, bound flag and both handler collections
 * are guarded by mLock, and close() unsubscribes active handlers, clears everything and unbinds.
 */
package com.google.android.clockwork.sogou;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * A simple client for Sogou location.
 */
public class SgLocationClient {
  /**
   * The same connection object is passed to bindService and unbindService, so the unbind matches
   * the earlier bind.
   */
  private final ServiceConnection mServiceConnection = new Connection();
  private final Object mLock = new Object();

      /** Use mLock to control access. */
  private Messenger mService = null;

      /** Use mLock to control access. */
  private boolean mBound = false;

      /** Use mLock to control access. */
  private final Queue<ListenerHandler> mPendingListenerHandlers = new ArrayDeque<>();

      /** Use mLock to control access. */
  private final List<ListenerHandler> mListenerHandlers = new ArrayList<>();

      /** Create a new instance of the client. */
  public static SgLocationClient create(Context context) {
    return new SgLocationClient(context);
  }

  private final Context mContext;

  private SgLocationClient(Context context) {
    mContext = context;
  }

  /**
   * Connects to the location service, if not already connected,
   * and adds a new registration for location updates.
   */
  public void addListener(LocationRequest locationRequest, SgLocationListener locationListener) {
    // Handler's no-argument constructor attaches to the calling thread's Looper, so addListener
    // must be called on a Looper thread, and that thread receives this listener's callbacks.
    ListenerHandler handler = new ListenerHandler(locationRequest, locationListener);
    synchronized (mLock) {
      // While no binder is held, connect() is called and the handler waits in the pending queue;
      // onServiceConnected later moves it to the active list and subscribes it.
      if (mService == null) {
        // Defer until connected
        connect();
        mPendingListenerHandlers.add(handler);
      } else {
        mListenerHandlers.add(handler);
        subscribeListenerHandler(handler);
      }
    }
  }

  /** Removes an active location listener. */
  public void removeListener(SgLocationListener locationListener) {
    synchronized (mLock) {
      // Listeners are matched by reference, pending queue first, so the same object registered
      // twice is found at its first registration.
      ListenerHandler handler = findHandler(locationListener);
      if (handler == null) {
        // In this case, we cannot know the location request to disconnect.
        Log.d("SGLocation", "Request to remove unknown listener: " + locationListener);
        return;
      }

      // A pending handler never sent a subscribe message, so dropping it from the queue is all
      // that is needed.
      if (mPendingListenerHandlers.remove(handler)) {
        // We can safely short-circuit here, since no call to subscribe() has been made.
        return;
      }

      if (!mListenerHandlers.remove(handler)) {
        // Already removed. Continue.
        return;
      }

      if (mService == null) {
        // Not connected, nothing to unsubscribe from.
        return;
      }

      disconnectListener(handler);
    }
  }

      /** Use mLock to control access. */
  private void disconnectListener(ListenerHandler handler) {
    if (Log.isLoggable("SGLocation", Log.DEBUG)) {
      Log.d("SGLocation", "Disconnecting listener: " + handler.mListener);
    }
    try {
      // The handler is already out of the active list, so a failed send is only logged and the
      // registration is still forgotten locally.
      mService.send(handler.createUnsubscribeRequest());
    } catch (RemoteException e) {
      Log.d("SGLocation", "Error unsubscribing listener.", e);
    }
  }

      /** Use mLock to control access. */
  private ListenerHandler findHandler(SgLocationListener locationListener) {
    // Compares with ==, not equals, and returns null when the listener is in neither collection.
    for (ListenerHandler handler : mPendingListenerHandlers) {
      if (handler.mListener == locationListener) {
        return handler;
      }
    }

    for (ListenerHandler handler : mListenerHandlers) {
      if (handler.mListener == locationListener) {
        return handler;
      }
    }

    return null;
  }

  /**
   * Active handlers exist only while mService is set, because every path that clears mService also
   * clears the list, so each unsubscribe here has a service to send to; pending handlers were
   * never subscribed and are just dropped.
   */
  public void close() {
    synchronized (mLock) {
      for (ListenerHandler handler : mListenerHandlers) {
        disconnectListener(handler);
      }
      mListenerHandlers.clear();
      mPendingListenerHandlers.clear();
      mService = null;
      // The binding is tracked separately from mService, so it is undone even if the service
      // never connected or has disconnected.
      if (mBound) {
        mBound = false;
        mContext.unbindService(mServiceConnection);
      }
    }
  }

  /**
   * On connect, wraps the binder and subscribes queued handlers in FIFO order. On disconnect,
   * every registration is forgotten, so listeners are not resubscribed if the binding reconnects;
   * callers must add them again.
   */
  private class Connection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      if (Log.isLoggable("SGLocation", Log.DEBUG)) {
        Log.d("SGLocation", "Service connected: " + componentName);
      }
      synchronized (mLock) {
        mService = new Messenger(iBinder);
        while (!mPendingListenerHandlers.isEmpty()) {
          ListenerHandler handler = mPendingListenerHandlers.remove();
          mListenerHandlers.add(handler);
          subscribeListenerHandler(handler);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      if (Log.isLoggable("SGLocation", Log.DEBUG)) {
        Log.d("SGLocation", "Disconnected from: " + componentName);
      }
      synchronized (mLock) {
        mService = null;
        mListenerHandlers.clear();
        mPendingListenerHandlers.clear();
      }
    }
  }

  /**
   * mBound records that bindService was called, so close() knows to call unbindService even if no
   * binder ever arrived.
   */
  private void connect() {
    if (Log.isLoggable("SGLocation", Log.DEBUG)) {
      Log.d("SGLocation", "Connecting to location service");
    }
    Intent service = new Intent("com.google.android.clockwork.home.sogou.LOCATION");
    service.setPackage(getWearPackage());
    mContext.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    mBound = true;
  }

  /**
   * Prefers the package ending in .cn when it is installed; getPackageInfo throws
   * NameNotFoundException otherwise, leaving the default name.
   */
  private String getWearPackage() {
    String packageName = "com.google.android.wearable.app";
    try {
      mContext.getPackageManager().getPackageInfo("com.google.android.wearable.app.cn", 0);
      packageName = "com.google.android.wearable.app.cn";
    } catch (PackageManager.NameNotFoundException e) {
      // Ignored
    }

    return packageName;
  }

  /** Use mLock to control access. */
  private void subscribeListenerHandler(ListenerHandler handler) {
    // Guards direct calls; both callers already hold mLock with mService set.
    if (mService == null) {
      Log.e("SGLocation", "Not currently connected, cannot subscribe");
      return;
    }
    if (Log.isLoggable("SGLocation", Log.DEBUG)) {
      Log.d("SGLocation", "Subscribing listener");
    }
    try {
      mService.send(handler.createSubscribeRequest());
    } catch (RemoteException e) {
      Log.d("SGLocation", "Error subscribing listener.", e);
    }
  }

  /**
   * One instance per registration: it builds the subscribe and unsubscribe messages and handles
   * the location and error replies the service sends to its Messenger.
   */
  private static class ListenerHandler extends Handler {
    private final LocationRequest mRequest;
    private final SgLocationListener mListener;

    private final Messenger mIncoming = new Messenger(this);

    public ListenerHandler(LocationRequest request, SgLocationListener listener) {
      mRequest = request;
      mListener = listener;
    }

    Message createSubscribeRequest() {
      Message message = new Message();
      // Message code 1 subscribes with the request bundle, code 2 below unsubscribes, and replies
      // arrive as code 3.
      message.what = 1;
      message.setData(mRequest.asBundle());
      message.replyTo = mIncoming;
      return message;
    }

    Message createUnsubscribeRequest() {
      Message message = new Message();
      message.what = 2;
      // Carries no data, only the same reply Messenger used when subscribing.
      message.replyTo = mIncoming;
      return message;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 3:
          Bundle data = msg.getData();
          if (data == null) {
            Log.w("SGLocation", "Received message with no data");
            return;
          }
          if (Log.isLoggable("SGLocation", Log.DEBUG)) {
            Log.w("SGLocation", "Received location message: " + msg.getData());
          }

          // The presence of error_code selects the error callback; otherwise the whole bundle
          // becomes a LocationInfo, with missing fields read as zero.
          if (data.containsKey("error_code")) {
            mListener.onLocationError(
                data.getInt("error_code"),
                data.getString("error_message")
            );
          } else {
            mListener.onLocationChanged(LocationInfo.fromBundle(data));
          }

          break;
        default:
          Log.w("SGLocation", "Unsupported message type: " + msg.what);
          break;
      }
    }
  }
}
