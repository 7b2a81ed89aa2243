// Stand-in for com.plutonisoft.platinum.BrowseInfo (Platinum UPnP, a JNI SDK, not served): the
// answer to a browse or search request, implemented by the project.
package com.plutonisoft.platinum;

public interface BrowseInfo {
}
