package com.motorola.commandcenter2;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.List;

/**
 * A widget row. While the screen is on, the service registers this row's filters and URIs and
 * forwards each match to the triggered callbacks.
 */
public interface WidgetBase {

    //If a broadcast is sent more than once, it can be distinguished from different triggers
    //it can a different intent action, or embedded information in the extra bundle, etc.
    //Intent filters can be loaded with intent actions as well as schemes, authority, path, mime-type
    //if you need to listen for changes to a content provider, you should load in the content URI

    List<IntentFilter> getReceiverTriggers();
    List<Uri> getContentProviderTriggers();
    void receiverTriggered(Intent intent);
    void providerTriggered(Uri uri);

}
