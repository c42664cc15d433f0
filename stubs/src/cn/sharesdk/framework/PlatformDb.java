// Stand-in for Mob ShareSDK PlatformDb: the signed-in account of a platform (empty until
// authorize).
package cn.sharesdk.framework;

public class PlatformDb {
    private final String userId;
    private final String token;
    private final String userName;

    PlatformDb(String userId, String token, String userName) {
        this.userId = userId;
        this.token = token;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserIcon() {
        return null;
    }

    public String getUserName() {
        return userName;
    }
}
