/*
 * An empty WebChromeClient subclass that overrides nothing.
 */
package com.client.X5client;

import android.webkit.WebChromeClient;

public class X5WebChromeClient extends WebChromeClient {
}
