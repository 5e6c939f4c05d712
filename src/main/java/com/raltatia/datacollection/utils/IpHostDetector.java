/*
 * Resolves the host of a URL to an IP address and canonical host name on an AsyncTask background
 * thread. The result or the failure is reported to a listener held through a weak reference, so
 * the task does not keep that listener alive.
 */
package com.raltatia.datacollection.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class IpHostDetector {
  public interface IpHostDetectorListener {
    void onHostDetected(String ip, String host, String url);

    void onError();
  }

  public static class IpHostDetectorTask extends AsyncTask<String, Void, Void> {
    /**
     * The callbacks run on the background thread inside doInBackground, not on the main thread.
     */
    public WeakReference<IpHostDetectorListener> listenerRef;

    public IpHostDetectorTask(IpHostDetectorListener listener) {
      this.listenerRef = new WeakReference<IpHostDetectorListener>(listener);
    }

    @Override
    public Void doInBackground(String... params) {
      // Only the first parameter is used; calling execute with no arguments makes this throw.
      String url = params[0];

      // The reference is read once before the lookup. If the listener has already been collected,
      // the lookup still runs but nobody is told.
      IpHostDetectorListener listener = this.listenerRef.get();

      try {
        InetAddress address = InetAddress.getByName((new URL(url)).getHost());
        String ip = address.getHostAddress();
        // getCanonicalHostName may perform a reverse lookup, and it returns the IP text when that
        // lookup fails.
        String host = address.getCanonicalHostName();

        if (listener != null) {
          listener.onHostDetected(ip, host, url);
        }
      } catch (UnknownHostException e) {
        // An unresolvable host, a security refusal and a malformed URL all lead to the same
        // onError call, with no detail passed on.
        if (listener != null) {
          listener.onError();
        }
      } catch (SecurityException e) {
        if (listener != null) {
          listener.onError();
        }
      } catch (MalformedURLException e) {
        if (listener != null) {
          listener.onError();
        }
      }

      return null;
    }
  }
}
