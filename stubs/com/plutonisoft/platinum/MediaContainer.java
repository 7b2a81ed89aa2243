// Stand-in for com.plutonisoft.platinum.MediaContainer (Platinum UPnP, a JNI SDK, not served): a
// container of the served content tree, implemented by the project.
package com.plutonisoft.platinum;

public interface MediaContainer {
}
