/*
 * Stand-in for the Facebook SDK's Sharer (the SDK needs Facebook): the result of a share.
 */
package com.facebook.share;

public interface Sharer {

    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        /** The id of the post made, or null when the share app gave none. */
        public String getPostId() {
            return postId;
        }
    }
}
