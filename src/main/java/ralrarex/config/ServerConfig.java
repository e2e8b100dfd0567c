/*
 * Holds the game's server settings as static fields and builds the service URLs from one base
 * address. baseUrl() takes the base from a system property, then from the first line of an asset,
 * then from a built-in default, and strips one trailing slash. initUrls() must run before the URL
 * fields are read, since they stay null until then. toDeviceResource() maps resource paths to the
 * formats used on the device.
 */
package ralrarex.config;

import ralrarex.android.resource.AssetLoader;
import ralrarex.android.util.Localization;
import ralrarex.android.util.StringUtil;

public final class ServerConfig {

    public static boolean enabled = true;

    public static int mode = 0;

    public static String carrier = "NULLGWDOCOMO";

    public static int errorCode;

    public static String menuUrl;

    public static String saveUrl;

    public static String dataUrl;

    public static String registerUrl;

    public static String rankingUrl;

    public static String registerScoreUrl;

    public static String getScoreUrl;

    public static String gameUrl;

    public static boolean debugMode = false;

    /**
     * 将资源扩展名替换为设备用格式（.gif→.png，.mld→.ogg）
     */
    public static String toDeviceResource(String requestPath) {
        // For example, "title.gif" becomes "title.png" and "bgm.mld" becomes "bgm.ogg".
        requestPath = StringUtil.replace(requestPath, ".gif", ".png");
        requestPath = StringUtil.replace(requestPath, ".mld", ".ogg");
        return requestPath;
    }

    private static boolean[] cache = null;

    /**
     * The server's base URL, without a trailing '/': the system property server.url, else the
     * first line of the asset server.txt, else http://games.example.
     */
    static String baseUrl() {
        String url = System.getProperty("server.url");
        if (url == null) {
            try {
                // Only the first line is used. trim() below also removes a trailing carriage
                // return from a CRLF file.
                url = new String(AssetLoader.load("server.txt"), "UTF-8").split("\n")[0];
            } catch (Exception e) {
                url = "http://games.example";
            }
        }
        url = url.trim();
        // Only one trailing slash is removed; "a//" becomes "a/".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * 初始化各服务器URL
     */
    public static void initUrls()
    {
        // The base is read once: the setting, else the server.txt asset.
        String base = baseUrl();
        int index = "pyramid_android_ja".indexOf('_');

        if (index != -1) {
            "pyramid_android_ja".substring(0, index);
        }

        gameUrl = base + "/j7hjT4ua/gm76/pyramid_android_ja.jar";

        // Directory of the game file, up to and including its last '/', shared by the page URLs
        // below.
        String gameDir = gameUrl.substring(0, gameUrl.lastIndexOf('/') + 1);

        String siteRoot = gameDir.substring(0, gameDir.indexOf("/", 7)) + "/";

        registerUrl = (gameDir + "regist.php?uid=1&sid=PL91&pid=76");

        rankingUrl = (gameDir + "ranking.php?uid=1&sid=PL91&pid=76");

        registerScoreUrl = (gameDir + "regist_score.php?uid=1&sid=PL91&pid=76");

        getScoreUrl = (gameDir + "get_score.php?uid=1&sid=PL91&pid=76");

        dataUrl = (gameDir + "903/");

        menuUrl = (siteRoot + "?uid=1&sid=PL91&from=gm76");

        saveUrl = (gameDir + "save.php?uid=1&sid=PL91&pid=76");

        gameUrl = base + "/j7hjT4ua/gm76/pyramid_android_ja.jar";

        // menuUrl's final value comes from this branch, chosen by whether the locale is Japanese.
        if( Localization.isJapanese())
        {
            menuUrl = base + "/android/?pid=76&from=on50";
        }
        else
        {
            menuUrl = base + "/android/en/?pid=76&from=on50" ;
        }

    }
}
