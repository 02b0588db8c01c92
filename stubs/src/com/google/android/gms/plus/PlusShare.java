// Stand-in for the Google Play services library: builds the intent that asks the Google+ app to
// share a post. The intent is ACTION_SEND, type text/plain, aimed at the Google+ app package;
// what the builder was given travels as extras: Intent.EXTRA_TEXT (the text), "content_url",
// "deep_link_id", "deep_link_title", "deep_link_description", "deep_link_thumbnail_url",
// "call_to_action_label", "call_to_action_url", "call_to_action_deep_link_id".
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity, PlusClient plusClient) {
            intent.setType("text/plain");
            intent.setPackage(GooglePlusUtil.PLUS_PACKAGE);
        }

        public Builder addCallToAction(String label, Uri url, String deepLinkId) {
            intent.putExtra("call_to_action_label", label);
            intent.putExtra("call_to_action_url", url == null ? null : url.toString());
            intent.putExtra("call_to_action_deep_link_id", deepLinkId);
            return this;
        }

        public Builder setContentUrl(Uri url) {
            intent.putExtra("content_url", url == null ? null : url.toString());
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            intent.putExtra("deep_link_id", deepLinkId);
            intent.putExtra("deep_link_title", title);
            intent.putExtra("deep_link_description", description);
            intent.putExtra("deep_link_thumbnail_url", thumbnailUri == null ? null : thumbnailUri.toString());
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return new Intent(intent);
        }
    }
}
