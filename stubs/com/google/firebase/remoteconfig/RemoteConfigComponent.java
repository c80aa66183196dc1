// Stand-in for Firebase Remote Config's RemoteConfigComponent (com.google.firebase.remoteconfig; firebase-config is
// not served here): performance monitoring only passes a provider of it along, so it holds nothing.
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {
}
