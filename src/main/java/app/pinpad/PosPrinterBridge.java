/*
 * Bridges a receipt printer to a JavaScript layer. The constructor opens the first printer, and
 * the script side can then set gray level, font, line spacing and feed, add text or bitmaps to the
 * printer's current cache, and start printing. The JSON entry points run on a background thread.
 * They parse the "spos" array into BarcodeContent items in the shared ContentList, hand each item
 * to PrintModel to apply alignment and font effects and cache its data, then clear the list, reset
 * the image counter and call print. Results arrive through the SDK event listener, which maps
 * printer states and error codes onto the stored PrintCallback as negative codes. A broadcast
 * receiver reopens the printer when the printer service announces a reconnection.
 */
package app.pinpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;

import app.bridge.JsBridgeBase;
import app.callback.PrintCallback;
import app.config.TransConst;
import app.crypto.CryptoHelper;
import app.emv.AssetFileCopier;
import app.emv.BitmapSaver;
import app.emv.TerminalSettings;
import app.i18n.I18n;
import app.log.Logger;
import app.barcode.BarcodeContent;
import app.barcode.ContentList;

import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打印模块接口定义
 */
public class PosPrinterBridge extends JsBridgeBase {

    /**
     * Receives every outcome forwarded by printerListener. While it is null, start, finish and
     * error notices are dropped without logging, because the log calls sit inside the null checks.
     */
    private PrintCallback callback = null;

    /**
     * Widest bitmap, in pixels, that getFixedBitmap keeps. Wider images are scaled down to this
     * width before the 8-pixel rounding.
     */
    private static int maxWidth = 384;

    /**
     * Static, so all instances share it. PrintModel's JPG branch overwrites it with basePath plus
     * "jpgN.bmp" for the image it has just saved.
     */
    private static String bitmapPath = TransConst.basePath + "sign/sign" + "/jpg.bmp";

    /**
     * One-based count of how many entries of the bits array the JPG branch has used in the current
     * job. Both JSON print methods reset it to 0 after a job, so the next job starts again at
     * bits[0].
     */
    private int jpgIndex = 0;
    /**
     * 小票底部需要填充的行数
     */
    private int bottomFeedLines = 0;

    /**
     * Holds the last parsed request; each print or printNoFeed call replaces it.
     */
    private JSONObject jsonData = null;
    /**
     * Trailing newlines built by print: three fixed ones plus bottomFeedLines more.
     */
    private String feedText = "";

    /**
     * Internal contract implemented by printerListener, whose methods forward to the PrintCallback
     * methods of the same names.
     */
    private interface PrintListener {

        public void onFinish();

        public void onStart2();

        public void onError2(int statusCode, String info);
    }

    /**
     * Single funnel for job outcomes. Each method logs and forwards only when callback is set, so
     * a notice raised before any callback is registered is lost.
     */
    private PrintListener printerListener = new PrintListener() {

        @Override
        public void onError2(int statusCode, String info) {
            if (null != callback) {
                Logger.logInfo(getClass(), "printerListener.onError:" + statusCode + ":" + info);
                callback.onError2(statusCode, info);
            }

        }

        @Override
        public void onFinish() {
            if (null != callback) {
                Logger.logInfo(getClass(), "printerListener.onFinish");
                callback.onFinish();
            }
        }

        @Override
        public void onStart2() {
            if (null != callback) {
                Logger.logInfo(getClass(), "printerListener.onStart");
                callback.onStart2();
            }
        }
    };


    /**
     * Handle opened by the constructor and replaced by reconnectReceiver. It remains null when the
     * constructor finds no printer.
     */
    private PosPrinter printer = null;


    //用来记录打印失败状态重试的次数，设置重试最大次数为1次
    private int errorRetries = 1;

    /**
     * Number of printers reported when the bridge was built; only the constructor assigns it.
     */
    private int printerCount = 0;
    /**
     * Fires on the "com.pos.action.RECONNECT_POS_SERVICE" broadcast registered in the constructor.
     * When at least one printer is reported, it reopens the printer with the no-argument open and
     * replaces the handle, so later bridge calls use the new instance. Parameters stored on the
     * old handle are not reapplied here.
     */
    private BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.logWarn(getClass(), "底层service出现异常，重新初始化打印机实例");
            // When no printer is reported, the existing handle is left unchanged.
            if (PosPrinter.getNumberOfPrinters() > 0) {
                PosPrinterInfo printerInfo = new PosPrinterInfo();
                PosPrinter.getPrinterInfo(0, printerInfo);
                // The pixel width is only logged, and only when it differs from 0xFFFFF. It is not
                // stored, so maxWidth stays 384.
                if (printerInfo.mPixelX != 0xFFFFF) {
                    int maxPixelLen = printerInfo.mPixelX;
                    Logger.logInfo(getClass(), "获取打印机X轴像素点长度为" + maxPixelLen);
                }

                printer = PosPrinter.open();
            }
        }
    };


    /**
     * Stores the context in the inherited field and opens printer 0 if any printer exists. The
     * reconnect receiver is registered with that context even when no printer was found.
     */
    public PosPrinterBridge(Context context) {
        super();
        this.context = context;

        // A new instance starts with printer set to null by its field initializer, so this branch
        // runs on every construction.
        if (null == printer) {
            printerCount = PosPrinter.getNumberOfPrinters();
            if (printerCount > 0) {
                Logger.logInfo(PosPrinterBridge.class, "打印机数量为:" + printerCount);
                PosPrinterInfo printerInfo = new PosPrinterInfo();
                PosPrinter.getPrinterInfo(0, printerInfo);
                if (printerInfo.mPixelX != 0xFFFFF) {
                    int maxPixelLen = printerInfo.mPixelX;
                    Logger.logInfo(PosPrinterBridge.class, "获取打印机X轴像素点长度为" + maxPixelLen);
                }
                // Opens by index 0 here, while the reconnect receiver uses the no-argument open.
                printer = PosPrinter.open(0);
            } else {
                Logger.logWarn(PosPrinterBridge.class, "无打印机！请检查设备！");
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pos.action.RECONNECT_POS_SERVICE");
        context.registerReceiver(reconnectReceiver, filter);
    }


    /**
     * 打印/缓存状态的实时恢复设置
     */
    private void setStepByKeyStroke(boolean toggle) {
        // Read-modify-write: fetches the current parameters, changes only the keystroke-step flag
        // (1 on, 0 off) and writes them back so other settings survive. The JSON print methods
        // switch it off before building a job; the event listener and the parse-error path switch
        // it back on.
        PosPrinter.Parameters parameters = printer.getParameters();
        if (toggle) {
            parameters.setPrintStepByKeyStroke(1);
        } else {
            parameters.setPrintStepByKeyStroke(0);
        }

        printer.setParameters(parameters);
    }


    /**
     * Adds one content item to the printer's current cache without printing. The type code selects
     * the branch: 1 is text, 2 takes the next bitmap from bits, and 3 and 4 cache the image file
     * named by getResult. Alignment codes 5, 6 and 7 mean left, center and right; any other value
     * falls to left. Unknown type codes add nothing but still log success. Parameters are read
     * once and written back in each branch, so font settings from a text item carry over into
     * later items.
     */
    @JavascriptInterface
    public void PrintModel(BarcodeContent model, Bitmap bits[]) {

        PosPrinter.Parameters parameters = printer.getParameters();
        //打印机状态信息参数
        PosPrintStateInfo info = new PosPrintStateInfo();
        switch (model.getTypeCode()) {

            case 1: {
                Logger.logInfo(PosPrinterBridge.class, "-------" + "增加文本打印数据" + "------");
                int txtSize = model.getFontSize();
                Logger.logInfo(PosPrinterBridge.class, "-------" + "设置字体大小:" + txtSize);
                // For text the item's font-size field is the font size; for types 3 and 4 the same
                // field carries the image width.
                parameters.setFontSize(model.getFontSize());
                Logger.logInfo(PosPrinterBridge.class, "-------" + "增加文本打印数据1" + "------");

                boolean isBold = model.isBold();
                Logger.logInfo(PosPrinterBridge.class, "加粗 = " + isBold);
                boolean isItalic = model.isItalic();
                Logger.logInfo(PosPrinterBridge.class, "斜体 = " + isItalic);
                // Font effect codes: 3 for bold italic, 1 for bold, 2 for italic, 0 for normal.
                if (model.isBold() && model.isItalic()) {
                    Logger.logInfo(PosPrinterBridge.class, "加粗斜体 ");
                    parameters.setFontEffet(3);
                } else if (model.isBold() && !model.isItalic()) {
                    Logger.logInfo(PosPrinterBridge.class, "加粗");
                    parameters.setFontEffet(1);
                } else if (model.isItalic() && !model.isBold()) {
                    Logger.logInfo(PosPrinterBridge.class, "斜体");
                    parameters.setFontEffet(2);
                } else {
                    Logger.logInfo(PosPrinterBridge.class, "正常");
                    parameters.setFontEffet(0);
                }

                // Each alignment branch writes the updated parameters back to the printer before
                // adding the text to the cache.
                switch (model.getAlignment()) {
                    case 5: {
                        // 设置左对齐
                        parameters.setPrintAlign(0);
                        printer.setParameters(parameters);
                        printer.addTextToCurCache(model.getResult());
                        Logger.logInfo(PosPrinterBridge.class, "left");
                    }
                    break;
                    case 6: {
                        //设置居中对齐
                        parameters.setPrintAlign(1);
                        printer.setParameters(parameters);
                        printer.addTextToCurCache(model.getResult());
                        Logger.logInfo(PosPrinterBridge.class, "center");

                    }
                    break;

                    case 7: {
                        //设置居右对齐
                        parameters.setPrintAlign(2);
                        printer.setParameters(parameters);
                        printer.addTextToCurCache(model.getResult());
                        Logger.logInfo(PosPrinterBridge.class, "right");
                    }
                    break;

                    // Any alignment other than 5, 6 or 7 is treated as left.
                    default: {
                        // 设置居左对齐
                        parameters.setPrintAlign(0);
                        printer.setParameters(parameters);
                        printer.addTextToCurCache(model.getResult());
                        Logger.logInfo(PosPrinterBridge.class, "left");
                    }
                    break;
                }
            }
            break;
            // Here getResult is an image file path, and the font-size field is a width that is
            // only checked, never used to scale the image.
            case 3: {

                Logger.logInfo(PosPrinterBridge.class, "-------" + "增加一维码图片数据" + "------");
                String path = model.getResult();
                int w = model.getFontSize();
                Logger.logInfo(PosPrinterBridge.class, "路径:" + path + " 宽度为:" + w);

                // 图片宽度须为8的倍数
                if (model.getFontSize() % 8 != 0) {
                    // A width that is not a multiple of 8 leaves the item out, and nothing reaches
                    // the callback. For example, width 100 leaves remainder 4 and is skipped,
                    // while 96 is cached.
                    break;
                } else {
                    switch (model.getAlignment()) {
                        // Case 5 shares the default body, so left is also the fallback for unknown
                        // alignments.
                        case 5:
                        default: {
                            //设置居左对齐
                            parameters.setPrintAlign(0);
                            printer.setParameters(parameters);
                            printer.addBmpToCurCache(model.getResult());
                        }
                        break;
                        case 6: {
                            //设置居中对齐
                            parameters.setPrintAlign(1);
                            printer.setParameters(parameters);
                            printer.addBmpToCurCache(model.getResult());
                        }
                        break;

                        case 7: {
                            //设置居右对齐
                            parameters.setPrintAlign(2);
                            printer.setParameters(parameters);
                            printer.addBmpToCurCache(model.getResult());
                        }
                        break;

                    }

                }

            }
            break;

            // Handled exactly as case 3: same width check, same alignment mapping, same file-path
            // caching.
            case 4: {
                Logger.logInfo(PosPrinterBridge.class, "-------" + "增加二维码图片数据" + "------");
                String path = model.getResult();
                int w = model.getFontSize();
                Logger.logInfo(PosPrinterBridge.class, "路径:" + path + " 宽度为:" + w);

                // 图片宽度须为8的倍数
                if (model.getFontSize() % 8 != 0) {
                    break;
                } else {
                    switch (model.getAlignment()) {
                        case 5:
                        default: {
                            //设置居左对齐
                            parameters.setPrintAlign(0);
                            printer.setParameters(parameters);
                            printer.addBmpToCurCache(model.getResult());
                        }
                        break;
                        case 6: {
                            //设置居中对齐
                            parameters.setPrintAlign(1);
                            printer.setParameters(parameters);
                            printer.addBmpToCurCache(model.getResult());
                        }
                        break;

                        case 7: {
                            //设置居右对齐
                            parameters.setPrintAlign(2);
                            printer.setParameters(parameters);
                            printer.addBmpToCurCache(model.getResult());
                        }
                        break;

                    }

                }

            }
            break;

            // Bitmaps are consumed in order: the n-th type-2 item of a job uses bits[n-1], because
            // jpgIndex is incremented before the null check. A null slot still uses up its index.
            // Once every entry is used, further type-2 items add nothing.
            case 2: {
                Logger.logInfo(PosPrinterBridge.class, "-------" + "增加JPG图片数据" + "------");
                if (jpgIndex < bits.length) {
                    jpgIndex++;
                    if (bits[jpgIndex - 1] != null) {
                        // getFixedBitmap caps the width at 384 and rounds it to a multiple of 8,
                        // so the width check below passes for its output.
                        Bitmap processed = getFixedBitmap(bits[jpgIndex - 1]);
                        int w = processed.getWidth();
                        new BitmapSaver();
                        // Saved as "jpgN.bmp". The path below joins the same name to
                        // TransConst.basePath and hands it to the SDK as a file.
                        BitmapSaver.save(processed, "jpg" + jpgIndex + ".bmp");
                        bitmapPath = TransConst.basePath + "jpg" + jpgIndex + ".bmp";

                        String path = bitmapPath;
                        Logger.logInfo(PosPrinterBridge.class, "路径:" + path + " 宽度为:" + w);

                        // 图片宽度须为8的倍数
                        if (w % 8 != 0) {
                            // Skips the item without reporting anything, as in cases 3 and 4.
                            break;
                        } else {
                            switch (model.getAlignment()) {
                                case 5:
                                default: {
                                    //设置居左对齐
                                    parameters.setPrintAlign(0);
                                    printer.setParameters(parameters);
                                    printer.addBmpToCurCache(bitmapPath);
                                }
                                break;
                                case 6: {
                                    //设置居中对齐
                                    parameters.setPrintAlign(1);
                                    printer.setParameters(parameters);
                                    printer.addBmpToCurCache(bitmapPath);
                                }
                                break;

                                case 7: {
                                    //设置居右对齐
                                    parameters.setPrintAlign(2);
                                    printer.setParameters(parameters);
                                    printer.addBmpToCurCache(bitmapPath);
                                }
                                break;

                            }

                        }

                    }
                }

            }
            break;

            // Unrecognised type codes are ignored.
            default:
                break;
        }

        // Logged after every call, including items that were skipped.
        Logger.logInfo(PosPrinterBridge.class, "添加数据成功");
    }

    /**
     * Passes length to the SDK feed call and discards its result; PrintStepI makes the same call
     * but returns the result.
     */
    @JavascriptInterface
    public void PrintStep(int length) {
        printer.setPrintCtrlFeed(length);
    }

    /**
     * Feed variant that also takes a black-mark dot length; returns the SDK result.
     */
    @JavascriptInterface
    public int PrintStepByBlackTag(int length, int blackTagDot_length) {
        return printer.setPrintCtrlFeed(length, blackTagDot_length);
    }

    /**
     * Adds a section argument to the black-mark feed and returns the SDK result.
     */
    @JavascriptInterface
    public int PrintStepByBlackTagMax(int length, int blackTagDot_length, int section) {
        return printer.setPrintCtrlFeed(length, blackTagDot_length, section);
    }

    @JavascriptInterface
    public int PrintStepI(int dot_length) {
        return printer.setPrintCtrlFeed(dot_length);
    }

    /**
     * Caches the image file at path with the current parameters, without the multiple-of-8 width
     * check that PrintModel applies.
     */
    @JavascriptInterface
    public void addBitMap(String path) {
        printer.addBmpToCurCache(path);
    }

    /**
     * Caches the text and appends it to cryptoHelper.text. The shared helper therefore mirrors all
     * cached text until cleanCache or a JSON print resets it.
     */
    @JavascriptInterface
    public void addText(String text) {
        printer.addTextToCurCache(text);
        CryptoHelper helper = TerminalSettings.getInstance().cryptoHelper;
        String current = helper.text;
        helper.text = current + text;
    }

    /**
     * Prints whatever is already cached, on the caller's thread. errorRetries is reset to 1 so the
     * next onError is forwarded. The callback is stored before onStart2 so the start notice
     * reaches it, and eventListener is attached before print so outcome events are seen. Unlike
     * the JSON methods, it leaves keystroke stepping as it is.
     */
    @JavascriptInterface
    public void beginPrint(PrintCallback printCallback) {
        ServiceManager.getInstence().logWarn(TerminalSettings.getInstance().cryptoHelper.getText());
        errorRetries = 1;
        callback = printCallback;
        printerListener.onStart2();
        printer.setOnEventListener(eventListener);
        printer.print();
    }

    /**
     * Clears the printer cache and the mirrored helper text together, so the two stay in step.
     */
    @JavascriptInterface
    public void cleanCache() {
        printer.cleanCache();
        TerminalSettings.getInstance().cryptoHelper.text = "";
    }

    /**
     * Returns the SDK parameter object. The other setters here write changes back through
     * setParameters.
     */
    @JavascriptInterface
    public PosPrinter.Parameters getParameters() {
        return printer.getParameters();
    }

    /**
     * Queries printer 0 through the static info call rather than the open handle. A positive
     * mHavePaper counts as paper present.
     */
    @JavascriptInterface
    public boolean queryIfHavePaper() {
        PosPrinterInfo printerInfo = new PosPrinterInfo();
        PosPrinter.getPrinterInfo(0, printerInfo);

        return printerInfo.mHavePaper > 0;
    }


    /**
     * 设置打印灰度值
     *
     * @param gray 打印灰度值
     */
    @JavascriptInterface
    public void setPrintGray(int gray) {
        // Read-modify-write, so only the gray level changes; it remains in effect for later items
        // until set again.
        PosPrinter.Parameters parameters = printer.getParameters();
        parameters.setPrintGray(gray);
        printer.setParameters(parameters);
    }

    /**
     * 设置字体大小
     *
     * @param size 字体大小
     */
    @JavascriptInterface
    public void setFontSize(int size) {
        // Later text items from PrintModel override this, since each one applies its own font
        // size.
        PosPrinter.Parameters parameters = printer.getParameters();
        parameters.setFontSize(size);
        printer.setParameters(parameters);
    }

    /**
     * 设置字体
     *
     * @param name /system/fonts/ 下的字体库文件名
     */
    @JavascriptInterface
    public void setPrintFont(String name) {
        // A name containing a ".." segment is refused with a warning and the current font is kept.
        // For example, "a/../b.ttf" splits into a, .., b.ttf and is refused.
        if (!isFontFileName(name)) {
            Logger.logWarn(PosPrinterBridge.class, "字体文件名无效:" + name);
            return;
        }
        PosPrinter.Parameters parameters = printer.getParameters();
        // The SDK receives the full path under /system/fonts/.
        parameters.setFontName("/system/fonts/" + name);
        printer.setParameters(parameters);
    }

    /**
     * 设置字体
     *
     * @param name 字体库文件名称
     */
    @JavascriptInterface
    public void setPrintFontByAsserts(String name) {
        // Same name check, applied before any asset is copied.
        if (!isFontFileName(name)) {
            Logger.logWarn(PosPrinterBridge.class, "字体文件名无效:" + name);
            return;
        }
        // Source folder for the asset copy. The font path set below uses TransConst.fontDir
        // instead.
        String originPath = TransConst.assetBasePath + "fonts/";

        AssetFileCopier.copyAsset(context, name, originPath, name);

        PosPrinter.Parameters parameters = printer.getParameters();
        parameters.setFontName(TransConst.fontDir + name);
        printer.setParameters(parameters);
    }

    /**
     * 字体文件名不得含有上级目录
     */
    private static boolean isFontFileName(String name) {
        // Null or empty names are refused.
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Splits on both slash and backslash. Only a segment that is exactly ".." fails:
        // "sub/font.ttf" and "...ttf" are accepted.
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置行间距
     *
     * @param space 行间距
     */
    @JavascriptInterface
    public void setLineSpace(int space) {
        // Read-modify-write, so only the line spacing changes.
        PosPrinter.Parameters parameters = printer.getParameters();
        parameters.setLineSpace(space);
        printer.setParameters(parameters);
    }

    /**
     * 设置打印参数
     *
     * @param parameters 打印参数
     */
    @JavascriptInterface
    public void setParameters(PosPrinter.Parameters parameters) {
        // Replaces all settings at once with the caller's object.
        printer.setParameters(parameters);
    }

    /**
     * 以json格式的文本串来缓存打印数据
     *
     * @param jsonstring json格式数据
     */
    @JavascriptInterface
    public void print(final String jsonstring, final Bitmap bits[], final PrintCallback printCallback) {
        // Work runs on a new thread, so the method returns immediately and results arrive only
        // through the callback. Locking on the class object serialises print and printNoFeed jobs
        // across all instances, so one job at a time uses the static ContentList and jpgIndex.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PosPrinterBridge.class) {
                // Replaces the helper text with the raw JSON, discarding text collected by
                // addText.
                TerminalSettings.getInstance().cryptoHelper.text = jsonstring;
                String filedata = TerminalSettings.getInstance().cryptoHelper.getText();
                ServiceManager.getInstence().logWarn(filedata);

                // With errorRetries at 1, the first onError of this job is forwarded. onError then
                // drops it to 0, which also silences later onInfo results.
                errorRetries = 1;
                // Keystroke stepping stays off while the job is built. The listener or the
                // parse-error path turns it back on.
                setStepByKeyStroke(false);

                //设置当前函数的打印回调（供接口返回使用）
                callback = printCallback;

                try {
                    jsonData = new JSONObject(jsonstring);
                    Logger.logInfo(getClass(), "-------" + "获取打印单元数据" + "------");
                    // getJSONArray throws when "spos" is missing or is not an array, which leads
                    // to the -40005 path. For example, {"spos":{}} fails here.
                    JSONArray jar = jsonData.getJSONArray("spos");
                    for (int i = 0; i < jar.length(); i++) {
                        Logger.logInfo(getClass(), "获取第" + (i + 1) + "JSON数据");

                        // Every item is parsed before the cache is touched, so a parse error
                        // leaves the printer cache as it was.
                        ContentList.add(new BarcodeContent((JSONObject) jar.opt(i)));
                    }
                    Logger.logInfo(getClass(), "-------" + "开始打印数据" + "------");

                    // Clearing first drops anything cached earlier by addText or addBitMap. The
                    // listener is attached before any result can be raised.
                    printer.cleanCache();
                    printer.setOnEventListener(eventListener);
                    // Items are cached in array order.
                    for (int i = 0; i < ContentList.size(); i++) {
                        Logger.logInfo(getClass(), "组织第" + (i + 1) + "条打印数据");
                        PrintModel(ContentList.get(i), bits);
                    }

                    // Clearing the list and resetting the counter lets the next job start from an
                    // empty list and bits[0].
                    ContentList.clear();
                    jpgIndex = 0;

                    Logger.logInfo(getClass(), "-------" + "onStart()" + "------");
                    // The start notice is raised after caching and before printing begins.
                    printerListener.onStart2();
                    Logger.logInfo(getClass(), "-------" + "组织feedline" + "------");

                    // Three fixed newlines plus bottomFeedLines. For example, bottomFeedLines 2
                    // gives five newlines; the value persists across jobs.
                    feedText = "\n\n" + "\n";


                    for (int j = 0; j < bottomFeedLines; j++) {
                        feedText += "\n";
                    }
                    printer.addTextToCurCache(feedText);


                    Logger.logInfo(getClass(), "-------" + "Print()" + "------");
                    printer.print();
                } catch (JSONException e) {
                    e.printStackTrace();  //设置打印机状态实时恢复
                    // On a parse error, stepping is restored, the list and counter are reset, and
                    // -40005 is reported; print is never called.
                    setStepByKeyStroke(true);
                    ContentList.clear();
                    jpgIndex = 0;
                    printerListener.onError2(-40005, I18n.getInstance().localize("其他错误", "Other errors"));
                }
                }
            }
        }).start();
    }

    /**
     * 以json格式的文本串来缓存打印数据
     *
     * @param jsonstring json格式数据
     */
    @JavascriptInterface
    public void printNoFeed(final String jsonstring, final Bitmap bits[], final PrintCallback printCallback) {
        // Same flow as print, except that no trailing newlines are added, so bottomFeedLines has
        // no effect here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PosPrinterBridge.class) {
                TerminalSettings.getInstance().cryptoHelper.text = jsonstring;
                String filedata = TerminalSettings.getInstance().cryptoHelper.getText();
                ServiceManager.getInstence().logWarn(filedata);

                errorRetries = 1;
                setStepByKeyStroke(false);

                //设置当前函数的打印回调（供接口返回使用）
                callback = printCallback;

                try {
                    jsonData = new JSONObject(jsonstring);
                    Logger.logInfo(getClass(), "-------" + "获取打印单元数据" + "------");
                    JSONArray jar = jsonData.getJSONArray("spos");
                    for (int i = 0; i < jar.length(); i++) {
                        Logger.logInfo(getClass(), "获取第" + (i + 1) + "JSON数据");

                        ContentList.add(new BarcodeContent((JSONObject) jar.opt(i)));
                    }
                    Logger.logInfo(getClass(), "-------" + "开始打印数据" + "------");

                    printer.cleanCache();
                    printer.setOnEventListener(eventListener);
                    for (int i = 0; i < ContentList.size(); i++) {
                        Logger.logInfo(getClass(), "组织第" + (i + 1) + "条打印数据");
                        PrintModel(ContentList.get(i), bits);
                    }

                    ContentList.clear();
                    jpgIndex = 0;

                    Logger.logInfo(getClass(), "-------" + "onStart()" + "------");
                    printerListener.onStart2();

                    Logger.logInfo(getClass(), "-------" + "Print()" + "------");
                    // Printing starts right after the last item, with no feed appended.
                    printer.print();
                } catch (JSONException e) {
                    e.printStackTrace();  //设置打印机状态实时恢复
                    setStepByKeyStroke(true);
                    ContentList.clear();
                    jpgIndex = 0;
                    printerListener.onError2(-40005, I18n.getInstance().localize("其他错误", "Other errors"));
                }
                }
            }
        }).start();
    }

    /**
     * Only stored; later print calls read it. A value of 0 or less leaves just the three fixed
     * newlines.
     */
    @JavascriptInterface
    public void printBottomFeedLine(int feedLine) {
        bottomFeedLines = feedLine;

    }


    /**
     * 快速打印
     *
     * @param text 打印文本
     */
    @JavascriptInterface
    public void printText(String text) {
        // Calls the SDK's direct text print, without using the cache, attaching the listener or
        // setting a callback.
        printer.printText(text);
    }


    /**
     * 由JS端提供回调函数，实现SDK打印异常信息的返回
     */
    PosPrinter.EventListener eventListener = new PosPrinter.EventListener() {
        // Maps what codes: 1 to overheat (-40003), 2 to no paper (-40002), anything else to
        // -40005. An error is forwarded only while errorRetries is above 0, and the count is then
        // decremented. After the first error of a job, later errors and onInfo states are dropped
        // until the next job resets the count.
        @Override
        public void onError(PosPrinter posPrinter, int what, int extra) {
            Logger.logInfo(getClass(), "打印onError返回 status = " + what + " extra = " + extra);

            if (errorRetries > 0) {
                switch (what) {
                    case 1:
                        printerListener.onError2(-40003, I18n.getInstance().localize("打印机过热", "Printer overheat"));
                        break;
                    case 2:
                        printerListener.onError2(-40002, I18n.getInstance().localize("打印机缺纸", "Printer out of paper"));
                        break;
                    default:
                        printerListener.onError2(-40005, I18n.getInstance().localize("其他错误", "Other errors"));
                        break;
                }

                Logger.logInfo(getClass(), "finishBroadcast---");
                Logger.logInfo(getClass(), "unregister");
                setStepByKeyStroke(true);
                errorRetries--;
            }
        }

        // Uses the printer's current state rather than what or extra. State 1 is finish, 4 no
        // paper, 5 overheat, 6 other error; any other state is ignored. This method does not
        // decrement errorRetries, so repeated states are each forwarded. The overheat code here
        // (5) differs from onError's (1).
        @Override
        public void onInfo(PosPrinter posPrinter, int what, int extra) {
            PosPrintStateInfo info = new PosPrintStateInfo();
            // The state is read from the current handle; what and extra are only logged.
            printer.getPrintStateInfo(info);
            int status = info.mState;
            Logger.logInfo(getClass(), "打印onInfo返回 status = " + status + " what = " + what + " extra = " + extra);

            if (errorRetries > 0) {
                switch (status) {
                    case 1:
                        printerListener.onFinish();
                        setStepByKeyStroke(true);
                        break;
                    case 4:
                        printerListener.onError2(-40002, I18n.getInstance().localize("打印机缺纸", "Printer out of paper"));
                        setStepByKeyStroke(true);
                        break;
                    case 5:
                        printerListener.onError2(-40003, I18n.getInstance().localize("打印机过热", "Printer overheat"));
                        setStepByKeyStroke(true);
                        break;
                    case 6:
                        printerListener.onError2(-40005, I18n.getInstance().localize("其他错误", "Other errors"));
                        setStepByKeyStroke(true);
                        break;
                    default:
                        break;
                }
            }
        }

        // Cursor updates are ignored.
        @Override
        public void onCursorChanged(PosPrinter posPrinter, int i, int i1, int i2, int i3) {

        }
    };

    /**
     * The listener reads callback when each event arrives, so swapping it mid-job redirects that
     * job's remaining results.
     */
    @JavascriptInterface
    public void refreshCallBack(PrintCallback printCallback) {
        callback = printCallback;
    }

    /**
     * Caps the width at maxWidth, then makes it a multiple of 8: rounding down above 8 and up
     * below 8. Height scales by the final width over the original width, with a minimum of 1. For
     * example, 500x300 becomes 384x230, 100x50 becomes 96x48, and 5x10 becomes 8x16.
     */
    @JavascriptInterface
    public Bitmap getFixedBitmap(Bitmap bitmap) {
        Logger.logInfo(PosPrinterBridge.class, "getFixedBitmap");
        int starWidth = bitmap.getWidth();
        int starHeight = bitmap.getHeight();

        Logger.logInfo(PosPrinterBridge.class, "原来width = " + starWidth + " 原来height = " + starHeight);
        int newWidth = (starWidth > maxWidth) ? maxWidth : starWidth;
        starWidth = newWidth;

        int fix = starWidth % 8;

        int newHeight = starHeight;
        if (fix != 0) {
            // Only widths of 9 or more reach the round-down branch, since a width of 8 gives a
            // remainder of 0.
            if (starWidth > 8) {
                Logger.logInfo(PosPrinterBridge.class, "宽度大于8 缩放fix = " + fix);
                starWidth -= fix;
            } else {
                Logger.logWarn(PosPrinterBridge.class, "图片宽度小于8，请确认图片是否存在异常");
                fix = 8 - fix;
                Logger.logInfo(PosPrinterBridge.class, "宽度小于8 扩大fix = " + fix);
                starWidth += fix;
            }


        }

        // Integer arithmetic multiplies before dividing, so the ratio uses the original bitmap
        // width. 300*384/500 gives 230, with the fraction dropped.
        newHeight = Math.max(1, starHeight * starWidth / bitmap.getWidth());
        Logger.logInfo(PosPrinterBridge.class, "width = " + starWidth);
        Logger.logInfo(PosPrinterBridge.class, "height = " + newHeight);
        // The final flag requests filtering while scaling, which smooths the resized image.
        return Bitmap.createScaledBitmap(bitmap, starWidth, newHeight, true);
    }
}
