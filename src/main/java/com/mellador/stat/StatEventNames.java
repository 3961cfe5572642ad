/*
 * Names of the statistics events, plus eventDescriptions, which maps some of those names to
 * Chinese descriptions. The static block fills the map once, using the field values at class load.
 * The fields are public and not final, so reassigning one later changes the name callers use but
 * not the map key.
 */
package com.mellador.stat;

import java.util.HashMap;

/**
 * 统计上报的事件名称及其说明
 */
public class StatEventNames {

    public static String realnameClick = "realname_click"; // 实名认证说明弹窗点击


    /**
     * The base_* names here and the initialization event after them have no entry in
     * eventDescriptions, so looking them up returns null.
     */
    public static String baseInstall = "base_install";

    public static String basePrivacy = "base_privacy";

    public static String basePrivacyClick = "base_privacy_click";

    public static String basePermission = "base_permission";

    public static String baseJson = "base_json";

    public static String baseGameStart = "base_game_start";

    public static String umengInit = "umeng_init"; // umeng初始化

    // 实名认证
    public static String realnameShow = "realname_show"; // 实名认证说明弹窗展示

    public static String realnameInfoShow = "realname_info_show"; // 实名认证弹窗展示
    public static String realnameInfoClick = "realname_info_click"; // 实名认证弹窗点击提交
    public static String realnameInfoClose = "realname_info_close"; // 实名认证弹窗点击暂不认证

    public static String realnameApi = "realname_api"; // 实名认证调用正式接口

    public static String realnameVerifySuccess = "realname_verify_success"; // 实名认证弹窗校验成功

    public static String realnameVerifyFail = "realname_verify_fail"; // 实名认证弹窗校验失败




    public static String minorsShow = "minors_show"; // 未成年人提醒弹窗展示
    public static String antiaddictionShow = "antiaddiction_show"; // 防沉迷弹窗展示

    public static String minorsClick = "minors_click"; // 未成年人提醒弹窗点击
    public static String antiaddictionClick = "antiaddiction_click"; // 防沉迷弹窗点击

    public static String realnameJson = "realname_json"; // 实名认证配置

    /**
     * A public, mutable, unsynchronized HashMap holding 13 entries after class load, each keyed by
     * one of the event name strings.
     */
    public static HashMap<String, String> eventDescriptions = new HashMap<>();
    static {
        // Every key is distinct, so no put overwrites another, and the order of these lines does
        // not matter.
        eventDescriptions.put(realnameShow, "实名认证说明弹窗展示");
        eventDescriptions.put(realnameClick, "实名认证说明弹窗点击");
        eventDescriptions.put(realnameInfoShow, "实名认证弹窗展示");
        eventDescriptions.put(realnameInfoClick, "实名认证弹窗点击提交");
        eventDescriptions.put(realnameInfoClose, "实名认证弹窗点击暂不认证");
        eventDescriptions.put(realnameVerifySuccess, "实名认证弹窗校验成功");
        eventDescriptions.put(realnameApi, "实名认证调用正式接口");
        eventDescriptions.put(realnameVerifyFail, "实名认证弹窗校验失败");
        eventDescriptions.put(minorsShow, "未成年人提醒弹窗展示");
        eventDescriptions.put(minorsClick, "未成年人提醒弹窗点击");
        eventDescriptions.put(antiaddictionShow, "防沉迷弹窗展示");
        eventDescriptions.put(antiaddictionClick, "防沉迷弹窗点击");
        eventDescriptions.put(realnameJson, "实名认证配置");
    }
}
