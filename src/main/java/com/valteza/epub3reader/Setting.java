/*
 * Holds reader preferences persisted through SPUtils, with each getter supplying a default from
 * the option tables, plus the host-supplied Client and Epub3ReaderConfig. It acts as a
 * process-wide singleton: the constructor stores itself in the static field, so getInstance
 * returns null until Epub3ReaderApp, or another caller in this package or a subclass, constructs
 * one.
 */
package com.valteza.epub3reader;

import android.content.Context;

import com.valteza.epub3reader.utils.SPUtils;

public class Setting {

    private static final String PAGE_MODE = "pageMode";
    private static final String TEXT_ZOOM = "textZoom";
    private static final String WORD_SIZE = "WordSize";
    private static final String FONT = "Font";
    private static final String BACKGROUND = "Background";
    public static final String SCREEN_BRIGHTNESS = "ScreenBrightness";
    private static final String HIGHLIGHT_STYLE = "HighlightStyle";

    /**
     * Option tables; the getters below default to WORD_SIZES[3] = 18 and TEXT_ZOOMS[5] = 100.
     */
    public static final int[] WORD_SIZES = new int[]{8, 12, 16, 18, 20, 22, 24, 28};
    public static final int[] TEXT_ZOOMS = new int[]{30, 50, 67, 80, 90, 100, 110, 120, 133, 150, 170, 200, 240, 300};
    public static final String[] HIGHLIGHT_STYLES = new String[]{"highlight-green", "highlight-yellow", "highlight-purple", "highlight-orange", "highlight-underline"};
    /**
     * Colors are ARGB ints; index 0 is opaque white and the default background. BACKGROUND_COLORS2
     * repeats entries 1 to 4 as lowercase hex strings without alpha.
     */
    public static final int[] BACKGROUND_COLORS = new int[]{0xffffffff, 0xffC7EECC, 0xffEBEBE4, 0xffE3EDCD, 0xfffaf9de};
    public static final String[] BACKGROUND_COLORS2 = new String[]{"#c7eecc", "#ebebe4", "#e3edcd", "#faf9de"};
    /**
     * allFonts and allFileNames are parallel: the display name at each index pairs with the font
     * file at the same index, and entry 0 has no file.
     */
    public static final String[] allFonts = new String[]{"默认", "微软雅黑", "华文中宋", "方正兰亭细黑", "方正楷体", "方正硬笔楷体"};
    public static final String[] allFileNames = new String[]{"", "MicrosoftYahei.ttf", "STZHONGS.ttf", "fangzhengChaoxi.ttf", "fangzhengKaiTiJianTi.ttf", "KaitiYingBi.ttf"};
    /**
     * Fonts currently offered, replaceable through setFONTS; getFont falls back to whatever
     * FONTS[0] holds at call time.
     */
    public static String[] FONTS = new String[]{"默认"};

    static Setting setting = null;
    public static Setting getInstance() {
        return setting;
    }

    public static String[] getFONTS() {
        return FONTS;
    }

    public static void setFONTS(String[] FONTS) {
        Setting.FONTS = FONTS;
    }

    Context mContext;
    private Client client;
    private Epub3ReaderConfig epub3ReaderConfig;

    protected Setting(Context context) {
        mContext = context;
        setting = this;
    }

    public void setHighlightStyle(String style) {
        SPUtils.put(mContext, HIGHLIGHT_STYLE, style);
    }

    public String getHighlightStyle() {
        return (String) SPUtils.get(mContext, HIGHLIGHT_STYLE, HIGHLIGHT_STYLES[0]);
    }

    /**
     * The cast unboxes an Integer, so the stored value must have been written as an int, as
     * setTextZoom does; the other int getters rely on the same rule.
     */
    public int getTextZoom() {
        return (int) SPUtils.get(mContext, TEXT_ZOOM, TEXT_ZOOMS[5]);
    }

    public void setTextZoom(int textZoom) {
        SPUtils.put(mContext, TEXT_ZOOM, textZoom);
    }

    public int getWordSize() {
        return (int) SPUtils.get(mContext, WORD_SIZE, WORD_SIZES[3]);
    }

    public void setWordSize(int wordSize) {
        SPUtils.put(mContext, WORD_SIZE, wordSize);
    }

    public String getFont() {
        return (String) SPUtils.get(mContext, FONT, FONTS[0]);
    }

    public void setFont(String font) {
        SPUtils.put(mContext, FONT, font);
    }

    public int getBackground() {
        return (int) SPUtils.get(mContext, BACKGROUND, BACKGROUND_COLORS[0]);
    }

    public void setBackground(int background) {
        SPUtils.put(mContext, BACKGROUND, background);
    }

    public int getScreenBrightness() {
        // -1 is returned when no brightness has been saved.
        return (int) SPUtils.get(mContext, SCREEN_BRIGHTNESS, -1);
    }

    public void setScreenBrightness(int screenBrightness) {
        SPUtils.put(mContext, SCREEN_BRIGHTNESS, screenBrightness);
    }

    public enum PageMode {

        V_Slide("v_slide"), H_Slide("h_slide"), Curl("curl");

        private String value;

        PageMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches ignoring case and throws IllegalArgumentException for any other string, null
         * included.
         */
        public static PageMode getEnum(String value) {
            for (PageMode v : values()) {
                if (v.getValue().equalsIgnoreCase(value)) {
                    return v;
                }
            }
            throw new IllegalArgumentException();
        }

    }

    /**
     * Defaults to H_Slide; a stored string other than the three values makes getEnum throw.
     */
    public PageMode getPageMode() {
        String mode = (String) SPUtils.get(mContext, PAGE_MODE, PageMode.H_Slide.getValue());
        return PageMode.getEnum(mode);
    }

    public void setPageMode(PageMode mode) {
        SPUtils.put(mContext, PAGE_MODE, mode.getValue());
    }

    /**
     * Client and config stay null until the host sets them.
     */
    public void setClient(Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    public void setEpub3ReaderConfig(Epub3ReaderConfig epub3ReaderConfig){
        this.epub3ReaderConfig = epub3ReaderConfig;
    }

    public Epub3ReaderConfig getEpub3ReaderConfig(){
        return epub3ReaderConfig;
    }

}
