// Stand-in for com.plutonisoft.platinum.ResponseBuffer (Platinum UPnP, a JNI SDK, not served): the
// answer to a file request, implemented by the project.
package com.plutonisoft.platinum;

public interface ResponseBuffer {
}
