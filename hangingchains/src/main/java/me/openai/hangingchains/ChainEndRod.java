/*
 * Holds an immutable end-rod entry: its own id, the id of the link it belongs to, and a progress
 * value, each returned as stored.
 */
package me.openai.hangingchains;

public final class ChainEndRod {
    private final String id;
    private final String linkId;
    private final double progress;

    public ChainEndRod(String id, String linkId, double progress) {
        this.id = id;
        this.linkId = linkId;
        this.progress = progress;
    }

    public String id() {
        return id;
    }

    public String linkId() {
        return linkId;
    }

    public double progress() {
        return progress;
    }
}
