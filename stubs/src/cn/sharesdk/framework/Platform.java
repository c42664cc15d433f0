// Stand-in for Mob ShareSDK Platform: authorize signs in at once with an account made from the
// platform name, showUser reports that account, share reports success; each result goes to the
// listener on a thread of its own, as the SDK's callbacks do. No app or network is reached.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    public static class ShareParams {
        private final HashMap<String, Object> params = new HashMap<>();

        public void setText(String text) {
            params.put("text", text);
        }

        public void setTitle(String title) {
            params.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            params.put("titleUrl", titleUrl);
        }

        public void setUrl(String url) {
            params.put("url", url);
        }

        public void setShareType(int shareType) {
            params.put("shareType", shareType);
        }
    }

    private final String name;
    private PlatformDb db = new PlatformDb(null, null, null);
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        String id = name.toLowerCase();
        db = new PlatformDb(id + "_uid", id + "_token", name + " user");
        report(ACTION_AUTHORIZING, new HashMap<String, Object>());
    }

    public void showUser(String account) {
        HashMap<String, Object> res = new HashMap<>();
        res.put("id", db.getUserId());
        res.put("nickname", db.getUserName());
        report(ACTION_USER_INFOR, res);
    }

    public void share(ShareParams shareParams) {
        report(ACTION_SHARE, new HashMap<>(shareParams.params));
    }

    /**
     * removeCookie is ignored here, while the SDK also clears the platform's web cookies when it
     * is true.
     */
    public void removeAccount(boolean removeCookie) {
        db = new PlatformDb(null, null, null);
    }

    private void report(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener l = listener;
        if (l != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only onComplete is ever called here, never onError or onCancel, which the
                    // SDK calls on failure or cancellation.
                    l.onComplete(Platform.this, action, res);
                }
            }).start();
        }
    }
}
