/*
 * Holds one chat row as a mutable object shared between the list and the adapter. A single class
 * carries the fields for every Type, and each row type reads only its own subset. Fields start
 * empty rather than null, so callers can test them with isEmpty.
 */
package com.belvatia.remote;

import java.util.ArrayList;
import java.util.List;

public final class ChatItem {

    public enum Type {
        USER,
        ASSISTANT,
        EVENT,
        QUESTION,
        APPROVAL,
        TYPING
    }

    public enum Tone {
        NORMAL,
        OK,
        ERROR
    }

    /**
     * The counter is static and starts at 1, so ids are unique within one process run; ChatAdapter
     * uses them as stable ids.
     */
    private static long nextId = 1L;

    public final long id = nextId++;
    public final Type type;
    public final long createdAt = System.currentTimeMillis();

    /**
     * The text is final and edited in place, so the same builder stays with the item for its whole
     * life.
     */
    public final StringBuilder text = new StringBuilder();
    public String model = "";

    public String icon = "";
    public String title = "";
    public String detail = "";
    public Tone tone = Tone.NORMAL;
    public boolean running;
    public boolean expanded;

    public String tool = "";
    public String questionId = "";
    public final List<String> options = new ArrayList<>();
    public String reason = "";
    public boolean resolved;

    public String actionId = "";
    public String status = "";

    public ChatItem(Type type) {
        this.type = type;
    }

    /**
     * A null detail becomes "", which keeps the adapter's isEmpty check safe; running and expanded
     * start false.
     */
    public static ChatItem event(String icon, String title, String detail, Tone tone) {
        ChatItem item = new ChatItem(Type.EVENT);
        item.icon = icon;
        item.title = title;
        item.detail = detail == null ? "" : detail;
        item.tone = tone;
        return item;
    }
}
