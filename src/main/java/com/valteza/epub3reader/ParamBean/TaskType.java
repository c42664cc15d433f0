/*
 * Holds a group name and integer task-type codes, one per sync kind among them, with -1 for an
 * unknown type.
 */
package com.valteza.epub3reader.ParamBean;

@SuppressWarnings("unused")
public class TaskType {
    public static String GROUP = "com.valteza.epub3reader";
    public static int TYPE_UNKNOWN = -1;
    public static int TYPE_FONT=5;
    public static int SYNC_COMMENT=6;
    public static int SYNC_BOOKMARK=7;
    public static int SYNC_HIGHLIGHT=8;
    public static int SUBMIT_EXAM = 9;
}
