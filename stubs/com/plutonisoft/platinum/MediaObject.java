// Stand-in for com.plutonisoft.platinum.MediaObject (Platinum UPnP, a JNI SDK, not served): an item
// of the served content tree, implemented by the project.
package com.plutonisoft.platinum;

public interface MediaObject {
}
