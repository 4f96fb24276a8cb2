// Stand-in for the Facebook SDK's ShareContent: base of the content a share screen posts.
package com.facebook.share.model;

public abstract class ShareContent {
    ShareContent() {
    }
}
