/*
 * Describes device settings with an XML document and reads their integer values from a key=value
 * menu file, then answers lookups of single settings, group names and per-group setting names. The
 * XML is parsed once and cached in the document field. It is read from the downloaded file at the
 * settings path when that file exists, otherwise from the bundled raw resource. Every lookup first
 * picks one settings block using the language index from getSettingsIndex, then queries inside it
 * with XPath. initLocalFiles sets the paths and URLs and queues both downloads; when the menu
 * download ends, a background thread fills the values map that getValue and putValue share through
 * the instance from getInstance.
 */
package app.settings;

import android.content.Context;
import android.os.Environment;

import app.core.download.DownloadListener;
import app.core.download.DownloadTask;

import com.aidewin.chuangsd.view.R;
import com.rp.rptool.util.DownloadManager;
import com.rp.rptool.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SettingUtil {
    /**
     * Created by the first getInstance call and handed back on every later call, so all callers
     * share one set of paths, one cached document and one values map.
     */
    private static SettingUtil instance;
    /**
     * Maps each set id to the integer read for it from the menu file. It stays null until
     * loadValuesAsync assigns a result or putValue creates it.
     */
    private Map<String, Integer> values;
    /**
     * -1 means the language index has not been worked out yet; getSettingsIndex replaces it only
     * once a document has loaded.
     */
    private int settingsIndex = -1;
    private String menuPath;
    private String targetUrl;
    private String menuUrl;
    /**
     * Like menuPath, an unset or empty value is replaced by a file in the external storage root
     * the first time its getter runs.
     */
    private String settingsPath;

    public static SettingUtil getInstance() {
        if (null == instance)
            instance = new SettingUtil();
        return instance;
    }

    /**
     * Only a successful parse sets document, so after a DocumentException the method returns null
     * and the next call tries the file or resource again.
     */
    private Document getDocument(Context context) {
        if (document != null)
            return document;

        File file = null;
        if (getSettingsPath() != null && !getSettingsPath().equals(""))
            file = new File(getSettingsPath());

        SAXReader sax = new SAXReader();
        // 下载的xml不解析外部实体
        try {
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // If the parser rejects a feature, the error is only printed and reading goes on with
            // the parser's defaults.
            e.printStackTrace();
        }
        try {
            // The exists check lets a missing or failed download fall back to the settings copy
            // bundled in the app resources.
            if (file != null && file.exists()) {
                LogUtil.log(0, "RPSettingUtil", "RPTest getDocument()  ----- use dl file");
                document = sax.read(file);
            } else {
                LogUtil.log(0, "RPSettingUtil", "RPTest getDocument()  ----- use raw file");
                LogUtil.log(0, "RPSettingUtil", "RPTest getDocument()  ----- null: " + (file == null) + " exist:" + file.exists());
                document = sax.read(context.getResources().openRawResource(R.raw.settings));
            }
        } catch (DocumentException e) {
            e.printStackTrace();
            return null;
        }
        LogUtil.log(0, "RPSettingUtil", "name==" + document.getName() + "path==" + document.getPath());
        return document;
    }

    /**
     * Shared cache for every lookup; getDocument never replaces it once set, so a settings.xml
     * that arrives after the first parse is not read by this method.
     */
    Document document;

    /**
     * Prefers the menu file at getMenuPath when it exists. If opening it fails, the error is
     * printed and the raw menu resource is used instead. The caller owns the returned stream and
     * must close it.
     */
    private InputStream openMenuStream(Context context) {
        if (getMenuPath() != null && !"".equals(getMenuPath()) && new File(getMenuPath()).exists()) {
            try {
                return new BufferedInputStream(new FileInputStream(new File(getMenuPath())));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getResources().openRawResource(R.raw.menu);
    }

    /**
     * The new thread swaps in the whole map in one assignment, which also drops anything putValue
     * stored before. Until then getValue returns 0, and a null result from loadValues leaves
     * values null.
     */
    private void loadValuesAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                values = loadValues(context);
            }
        }).start();
    }

    /**
     * The paths and URLs are set before the downloads are queued, so the getters already point at
     * the save folders. When the menu.cfg download ends, values are loaded from the downloaded file,
     * or, if it failed, from whatever openMenuStream finds instead.
     */
    public void initLocalFiles(final Context context, String serverSettingUrl, String serverMenuUrl,
                               String savePath_menuFile, String savePath_settingsFile) {
        // Each path joins the same folder and file name that its DownloadTask below receives, so
        // getDocument and openMenuStream look for the downloaded file under that name.
        setSettingsPath(savePath_settingsFile + File.separator + "settings.xml");
        setTargetUrl(serverSettingUrl);

        setMenuPath(savePath_menuFile + File.separator + "menu.cfg");
        setMenuUrl(serverMenuUrl);
        DownloadTask cfgFile = new DownloadTask("menu.cfg", getMenuUrl(), savePath_menuFile);
        DownloadTask xmlFile = new DownloadTask("settings.xml", getTargetUrl(), savePath_settingsFile);
        LogUtil.log(0, "RPSettingUtil", "cfgFile -- " + cfgFile);
        LogUtil.log(0, "RPSettingUtil", "xmlFile -- " + xmlFile);
        // A new listener is registered on each call. Only menu.cfg events start a load, and a
        // failed download loads too, so values then come from whatever menu file openMenuStream
        // falls back to.
        DownloadManager.getInstance().addListener(new DownloadListener() {
            @Override
            public void onDownloadSuccess(String objName) {
                LogUtil.log(0, "RPSettingUtil", "initLocalRawFiles download success --- " + objName);
                if (objName.equals("menu.cfg")) {
                    loadValuesAsync(context);
                }
            }

            @Override
            public void onDownloadFail(String objName) {
                LogUtil.log(0, "RPSettingUtil", "initLocalRawFiles download fail --- " + objName);
                if (objName.equals("menu.cfg")) {
                    loadValuesAsync(context);
                }
            }
        });
        DownloadManager.getInstance().addTask(cfgFile);
        DownloadManager.getInstance().addTask(xmlFile);
    }

    /**
     * Returns 0 both before values are loaded and for unknown ids, so callers cannot tell either
     * case apart from a stored 0. A stored -1 means readMenuValue found no usable value.
     */
    public int getValue(String path) {
        if (values == null)
            return 0;
        if (!values.containsKey(path))
            return 0;
        return values.get(path);
    }

    /**
     * Creates the map on first use. A later loadValuesAsync replaces the whole map, so values put
     * here before loading ends are lost.
     */
    public void putValue(String path, int value) {
        if (values == null)
            values = new HashMap<>();
        values.put(path, value);
    }

    /**
     * gid and cid are matched against the index attributes of group and set inside the current
     * language block, and only the first match is used. The result's value list is null, not
     * empty, when the set has no value children.
     */
    public SettingItem getItemByIndex(Context context, int gid, int cid) {
        Document document = getDocument(context);
        if (document == null) return null;

        final String XPATH = "/device/settings[@index='" + getSettingsIndex(context) + "']/group[@index='" + gid + "']/set[@index='" + cid + "']";
        List list = document.selectNodes(XPATH);
        if (list.size() <= 0) {
            LogUtil.log(3, "RPSettingUtil", "gid:" + gid + " cid:" + cid + " list size <= 0");
            return null;
        }

        Element idEle = (Element) list.get(0);
        String id = idEle.attributeValue("id");
        String name = idEle.attributeValue("name");
        String cS = idEle.attributeValue("cmd_send");
        // An empty or missing attribute becomes 0; otherwise the text is read as hexadecimal, so
        // "1A" gives 26.
        long cmd_send = (cS == null || cS.equals("")) ? 0 : Long.parseLong(cS, 16);
        String cR = idEle.attributeValue("cmd_resp");
        long cmd_resp = (cR == null || cR.equals("")) ? 0 : Long.parseLong(cR, 16);
        String ui_type = idEle.attributeValue("ui_type");

        List nodes = idEle.selectNodes("value");
        int sz = nodes.size();
        List<String> valueList = null;
        if (sz > 0) {
            valueList = new ArrayList<>();
            for (int i = 0; i < sz; i++) {
                Element value = (Element) nodes.get(i);
                valueList.add(value.getStringValue());
                LogUtil.log(0, "RPSettingUtil", "value[" + i + "] " + value.getStringValue());
            }
        }

        SettingItem item = new SettingItem(id, name, cmd_send, cmd_resp, ui_type, valueList);
        LogUtil.log(0, "RPSettingUtil", "item = " + item);
        return item;
    }

    /**
     * The target is turned into uppercase hex with no leading zeros, so 26 becomes "1A". The
     * cmd_resp attribute in the XML must be written exactly like that, because "01A" or "1a" will
     * not match.
     */
    public SettingItem getItemByResp(Context context, long cmd_resp_tar) {

        Document document = getDocument(context);
        if (document == null) return null;

        String hexStr = Long.toHexString(cmd_resp_tar).toUpperCase();
        LogUtil.log(0, "RPSettingUtil", "hex Str = " + hexStr);
        final String XPATH = "/device/settings[@index='" + getSettingsIndex(context) + "']/group/set[@cmd_resp='" + hexStr + "']";
        List list = document.selectNodes(XPATH);
        if (list.size() <= 0) {
            LogUtil.log(3, "RPSettingUtil", "cmd_respTar:" + cmd_resp_tar + " list size <= 0");
            return null;
        }

        Element idEle = (Element) list.get(0);
        String id = idEle.attributeValue("id");
        String name = idEle.attributeValue("name");
        // Unlike getItemById, there is no empty check here, so the matched set must carry both
        // cmd_send and cmd_resp as hex text.
        long cmd_send = Long.parseLong(idEle.attributeValue("cmd_send"), 16);
        long cmd_resp = Long.parseLong(idEle.attributeValue("cmd_resp"), 16);
        String ui_type = idEle.attributeValue("ui_type");

        List nodes = idEle.selectNodes("value");
        int sz = nodes.size();
        List<String> valueList = null;
        if (sz > 0) {
            valueList = new ArrayList<>();
            for (int i = 0; i < sz; i++) {
                Element value = (Element) nodes.get(i);
                valueList.add(value.getStringValue());
                LogUtil.log(0, "RPSettingUtil", "value[" + i + "] " + value.getStringValue());
            }
        }

        SettingItem item = new SettingItem(id, name, cmd_send, cmd_resp, ui_type, valueList);
        LogUtil.log(0, "RPSettingUtil", "item = " + item);
        return item;
    }

    /**
     * Mirrors getItemByResp, matching on cmd_send instead. The same uppercase, no-leading-zero hex
     * form is required in the XML.
     */
    public SettingItem getItemBySend(Context context, long cmd_send_tar) {

        Document document = getDocument(context);
        if (document == null) return null;

        String hexStr = Long.toHexString(cmd_send_tar).toUpperCase();
        LogUtil.log(0, "RPSettingUtil", "hex Str = " + hexStr);
        final String XPATH = "/device/settings[@index='" + getSettingsIndex(context) + "']/group/set[@cmd_send='" + hexStr + "']";
        List list = document.selectNodes(XPATH);
        if (list.size() <= 0) {
            LogUtil.log(3, "RPSettingUtil", "cmd_sendTar:" + cmd_send_tar + " list size <= 0");
            return null;
        }

        Element idEle = (Element) list.get(0);
        String id = idEle.attributeValue("id");
        String name = idEle.attributeValue("name");
        long cmd_send = Long.parseLong(idEle.attributeValue("cmd_send"), 16);
        long cmd_resp = Long.parseLong(idEle.attributeValue("cmd_resp"), 16);
        String ui_type = idEle.attributeValue("ui_type");

        List nodes = idEle.selectNodes("value");
        int sz = nodes.size();
        List<String> valueList = null;
        if (sz > 0) {
            valueList = new ArrayList<>();
            for (int i = 0; i < sz; i++) {
                Element value = (Element) nodes.get(i);
                valueList.add(value.getStringValue());
                LogUtil.log(0, "RPSettingUtil", "value[" + i + "] " + value.getStringValue());
            }
        }

        SettingItem item = new SettingItem(id, name, cmd_send, cmd_resp, ui_type, valueList);
        LogUtil.log(0, "RPSettingUtil", "item = " + item);
        return item;
    }

    /**
     * idTar is placed between single quotes in the XPath and compared as exact text, searching
     * across every group of the current language block.
     */
    public SettingItem getItemById(Context context, String idTar) {
        Document document = getDocument(context);
        if (document == null) return null;

        final String XPATH = "/device/settings[@index='" + getSettingsIndex(context) + "']/group/set[@id='" + idTar + "']";
        List list = document.selectNodes(XPATH);
        if (list.size() <= 0) {
            LogUtil.log(3, "RPSettingUtil", "idName:" + idTar + " list size <= 0");
            return null;
        }

        Element idEle = (Element) list.get(0);
        String id = idEle.attributeValue("id");
        String name = idEle.attributeValue("name");
        String cS = idEle.attributeValue("cmd_send");
        long cmd_send = (cS == null || cS.equals("")) ? 0 : Long.parseLong(cS, 16);
        String cR = idEle.attributeValue("cmd_resp");
        long cmd_resp = (cR == null || cR.equals("")) ? 0 : Long.parseLong(cR, 16);
        String ui_type = idEle.attributeValue("ui_type");

        List nodes = idEle.selectNodes("value");
        int sz = nodes.size();
        List<String> valueList = null;
        if (sz > 0) {
            valueList = new ArrayList<>();
            for (int i = 0; i < sz; i++) {
                Element value = (Element) nodes.get(i);
                valueList.add(value.getStringValue());
                LogUtil.log(0, "RPSettingUtil", "value[" + i + "] " + value.getStringValue());
            }
        }

        SettingItem item = new SettingItem(id, name, cmd_send, cmd_resp, ui_type, valueList);
        LogUtil.log(0, "RPSettingUtil", "item = " + item);
        return item;
    }

    /**
     * Builds one inner list per group, in document order, each holding its sets' name attributes
     * in order. A set with no name attribute adds a null entry. The method returns null, not an
     * empty list, when the block has no groups.
     */
    public List<List<String>> getGroupSetNames(Context context) {
        Document document = getDocument(context);
        if (document == null) return null;

        final String xpath_group = "/device/settings[@index='" + getSettingsIndex(context) + "']/group";
        List list = document.selectNodes(xpath_group);
        LogUtil.log(0, "RPSettingUtil", "group length = " + list.size());
        List<List<String>> listsAll = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Node groupNode = (Node) list.get(i);
                List<Node> sets = groupNode.selectNodes("set");
                LogUtil.log(0, "RPSettingUtil", "sets length = " + sets.size());
                List<String> names = new ArrayList<>();
                for (int j = 0; j < sets.size(); j++) {
                    Element set = (Element) sets.get(j);
                    String name = set.attributeValue("name");
                    names.add(name);
                }
                listsAll.add(names);
            }
        } else {
            return null;
        }
        return listsAll;
    }

    /**
     * Reads the text of the value children under group_type, not the group elements themselves, so
     * the count returned need not match getGroupSetNames.
     */
    public List<String> getGroupNames(Context context) {
        Document document = getDocument(context);
        if (document == null) {
            LogUtil.log(0, "RPSettingUtil", "document == null");
            return null;
        }

        final String xpath_group = "/device/settings[@index='" + getSettingsIndex(context) + "']/group_type/value";
        LogUtil.log(0, "RPSettingUtil", "xpath = " + xpath_group);
        List list = document.selectNodes(xpath_group);
        LogUtil.log(0, "RPSettingUtil", "group names length = " + list.size());
        // Returns null rather than an empty list when no group_type values exist.
        if (list != null && list.size() > 0) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                Element element = (Element) list.get(i);
                String name = element.getStringValue();
                names.add(name);
                LogUtil.log(0, "RPSettingUtil", "group names " + i + " = " + name);
            }
            return names;
        } else {
            LogUtil.log(0, "RPSettingUtil", "group names length <= 0");
            return null;
        }
    }

    /**
     * Calls readMenuValue once per set, and each call reopens the menu file and scans it from the
     * top, so the cost grows with sets times lines.
     */
    public Map<String, Integer> loadValues(Context context) {
        Document document = getDocument(context);
        if (document == null) return null;

        final String xpath_group = "/device/settings[@index='" + getSettingsIndex(context) + "']/group";
        List list = document.selectNodes(xpath_group);
        LogUtil.log(0, "RPSettingUtil", "group length = " + list.size());
        Map<String, Integer> valuesPath = null;
        if (list != null && list.size() > 0) {
            valuesPath = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                Node groupNode = (Node) list.get(i);
                List<Node> sets = groupNode.selectNodes("set");
                LogUtil.log(0, "RPSettingUtil", "sets length = " + sets.size());

                for (int j = 0; j < sets.size(); j++) {
                    Element setNode = (Element) sets.get(j);
                    String keyId = setNode.attributeValue("id");
                    // When two sets share an id, the later one overwrites the earlier entry. Ids
                    // not found in the menu file are stored as -1.
                    valuesPath.put(keyId, readMenuValue(context, keyId));
                }
            }
            LogUtil.log(0, "RPSettingUtil", "end group length = " + list.size());
        }

        return valuesPath;
    }

    /**
     * Worked out once and then cached, so a locale change after the first call has no effect.
     * Gives -1, and caches nothing, while the settings document cannot be loaded.
     * Chinese maps to "zhCN" for mainland China and to "zhHK" for every other country. Other
     * languages use the bare code, such as "en". The text of the matching language element must be
     * an integer.
     */
    public int getSettingsIndex(Context context) {
        // 按系统语言从settings xml中查找设置索引，找不到时用2
        if (settingsIndex == -1) {
            Locale locale = context.getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            String country = locale.getCountry();

            // For example, zh_TW becomes "zhHK", zh_CN becomes "zhCN", and en_US becomes just
            // "en".
            if (language.equals("zh")) {
                if (country.equals("CN")) {
                    language = language + country;
                } else {
                    language = language + "HK";
                }
            }

            Document document = getDocument(context);
            // Returns -1 without caching it, so a later call tries again once a document can be
            // loaded.
            if (document == null)
                return settingsIndex;
            // Only the first language element whose language_android attribute matches is used.
            List list = document.selectNodes("/device/languages/language[@language_android='" + language + "']");
            if (list.size() <= 0) {
                settingsIndex = 2;
            } else {
                Element ele0 = (Element) list.get(0);
                LogUtil.log(0, "RPSettingUtil", "language = " + language + " value = " + ele0.getStringValue());
                settingsIndex = Integer.parseInt(ele0.getStringValue());
            }
        }

        return settingsIndex;
    }

    /**
     * Returns the value of the first line of the menu file that contains key anywhere, so the key
     * "mode" also matches "video_mode=3" if that line comes first. The value is the text between
     * the first and second '=', trimmed: "fps = 30" gives 30. If the matching line has no '=', the
     * value comes from the next line instead. Gives -1 when the key is not found, the value is
     * empty or missing, or the settings document could not be loaded.
     */
    public int readMenuValue(Context context, String key) {
        // A null settings document gives -1 before the menu file is ever opened.
        if (getDocument(context) == null)
            return -1;

        String valueStr = null;
        InputStream is = openMenuStream(context);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String targetLine = null;
            while ((targetLine = br.readLine()) != null) {
                if (targetLine.contains(key)) {
                    LogUtil.log(0, "RPSettingUtil", "target line ---- " + targetLine + " target = " + key);

                    // Split drops trailing empty strings, so a line such as "fps=" yields one
                    // element. It is then handled like a line with no '=', and the next line's
                    // value is used.
                    String[] targetSplit = targetLine.split("=");
                    if (targetSplit.length < 2) {
                        LogUtil.log(0, "RPSettingUtil", "-------- 不存在等号 --------");
                        // This consumes the following line whatever it holds. If that line is
                        // missing or has no '=', the loop ends with valueStr null and the method
                        // returns -1.
                        targetLine = br.readLine();
                        LogUtil.log(0, "RPSettingUtil", "-------- 不存在等号 --------下一行为：" + targetLine);
                        if (targetLine == null || targetLine.split("=").length < 2)
                            break;
                        valueStr = targetLine.split("=")[1].trim();

                        LogUtil.log(0, "RPSettingUtil", "-------- nxt line valueStr " + valueStr);
                    } else {
                        valueStr = targetLine.split("=")[1].trim();
                        LogUtil.log(0, "RPSettingUtil", "-------- valueStr " + valueStr);
                    }
                    // Only the first line that contains the key is considered, even when its value
                    // turns out to be unusable.
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Only the stream from openMenuStream is closed; the readers built on it wrap
                // nothing else.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A value that is not a decimal integer, such as "on", makes Integer.parseInt throw
        // NumberFormatException, which is not caught here or in loadValues.
        if (valueStr == null || "".equals(valueStr))
            return -1;
        return Integer.parseInt(valueStr);
    }

    /**
     * The default is stored in the field on first read. Setting null or an empty string later
     * makes the next read store the default again.
     */
    public String getSettingsPath() {
        if (settingsPath == null || "".equals(settingsPath)) {
            settingsPath = Environment.getExternalStorageDirectory() + File.separator + "settings.xml";
        }
        return this.settingsPath;
    }

    public void setSettingsPath(String settingsPath) {
        this.settingsPath = settingsPath;
    }

    public String getMenuPath() {
        if (menuPath == null || "".equals(menuPath)) {
            menuPath = Environment.getExternalStorageDirectory() + File.separator + "menu.cfg";
        }
        return menuPath;
    }

    public void setMenuPath(String menuPath) {
        this.menuPath = menuPath;
    }

    /**
     * When unset or empty, a fixed device address is stored and used. initLocalFiles overwrites it
     * with serverMenuUrl, though an empty argument brings the default back.
     */
    public String getMenuUrl() {
        if (menuUrl == null || "".equals(menuUrl)) {
            menuUrl = "http://192.168.100.1/data/menu.cfg";
        }
        return menuUrl;
    }

    public void setMenuUrl(String menuUrl) {
        this.menuUrl = menuUrl;
    }

    /**
     * This is the source URL given to the settings.xml download in initLocalFiles. When unset or
     * empty it falls back to a fixed device address in the same way.
     */
    public String getTargetUrl() {
        if (targetUrl == null || "".equals(targetUrl)) {
            targetUrl = "http://192.168.100.1/mnt/extsd/target_all.xml";
        }
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }


}
