package com.gallato.subscription.lib.impl.event;

import java.util.UUID;

/** A message as handed to the listeners: time, kind, object id (may be null), text and blob. */
public class MessageData {

    private final long time;

    private final int kind;

    private final UUID objectId;

    private final String text;

    private final byte[] blob;

    public MessageData(long time, int kind, UUID objectId, String text, byte[] blob) {
        this.time = time;
        this.kind = kind;
        this.objectId = objectId;
        this.text = text;
        this.blob = blob;
    }

    public long getTime() {
        return time;
    }

    public int getKind() {
        return kind;
    }

    public UUID getObjectId() {
        return objectId;
    }

    public String getText() {
        return text;
    }

    public byte[] getBlob() {
        return blob;
    }
}
