/*
 * Stand-in for the maker's social sign-in SDK (not served here): a signed-in Facebook or Twitter
 * account, its token and its user.
 */
package com.leomaster.mega;

public final class SnsAccount {

    /** The network's user: id, display name and picture URL. */
    public static final class User {
        private final String id;
        private final String name;
        private final String avatarUrl;

        User(String id, String name, String avatarUrl) {
            this.id = id;
            this.name = name;
            this.avatarUrl = avatarUrl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }

    private final SnsManager.SnsType type;
    private final String token;
    private final User user;

    SnsAccount(SnsManager.SnsType type, String token, User user) {
        this.type = type;
        this.token = token;
        this.user = user;
    }

    public SnsManager.SnsType getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        return type + (user == null ? "" : " " + user.getId());
    }
}
