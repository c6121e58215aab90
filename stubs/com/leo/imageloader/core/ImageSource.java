/*
 * Stand-in for the maker's image loader (not served here): the URI schemes the app's images are
 * named by. ImageLoaderHook reads each of them.
 */
package com.leo.imageloader.core;

public final class ImageSource {

    private ImageSource() {
    }

    public enum Scheme {
        /** A plain local file: file:///path. */
        FILE("file"),
        /** A local vault file, in ImageCryptor's format or plain: crypto:///path. */
        CRYPTO("crypto"),
        /** A server file: "networkcrypto" + the server URL from its ':' on. */
        NETWORK_CRYPTO("networkcrypto"),
        /** The same image as NETWORK_CRYPTO, blurred. */
        BLUR("blur"),
        /** The MediaStore image with that id: thumbnailimage://id. */
        THUMBNAIL_IMAGE("thumbnailimage"),
        /** A frame of the MediaStore video with that id: thumbnail://id. */
        THUMBNAIL("thumbnail"),
        /** A frame of a local video file: voidefile:///path. */
        VIDEO_FILE("voidefile");

        private final String name;

        Scheme(String name) {
            this.name = name;
        }

        public String wrap(String path) {
            return name + "://" + path;
        }

        /** What follows "scheme://". */
        public String crop(String uri) {
            return uri.substring(name.length() + 3);
        }

        /** The scheme the URI starts with, or null for any other URI. */
        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme scheme : values()) {
                    if (uri.startsWith(scheme.name + ":")) {
                        return scheme;
                    }
                }
            }
            return null;
        }
    }
}
