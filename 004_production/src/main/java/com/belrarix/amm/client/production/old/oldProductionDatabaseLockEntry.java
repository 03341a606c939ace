/*
 * Holds the production database's lock state: whether it is locked, whether reads stay allowed
 * while locked, and the time and user recorded with the lock, rendered by toString as one status
 * line. All instances share one date formatter, which is created on first time-text request and
 * formats in UTC.
 */
package com.belrarix.amm.client.production.old;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class oldProductionDatabaseLockEntry {

    private boolean locked;
    private boolean allowRead;

    private Date time = null;
    /**
     * Shared by all instances; null until setDataFormatter first runs.
     */
    private static SimpleDateFormat fmt = null;
    private String user = null;

    private static void setDataFormatter() {

        if (fmt == null) {
            fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS [z]", Locale.ENGLISH);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    public boolean isLocked() {
        return locked;
    }

    protected void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isAllowRead() {
        return allowRead;
    }

    protected void setAllowRead(boolean allowRead) {
        this.allowRead = allowRead;
    }

    public Date getTime() {
        return time;
    }

    public String getTimeText() {
        // Must run before fmt is used, since fmt stays null until then; a null time prints "never"
        // instead.
        setDataFormatter();
        return time == null ? "never" : fmt.format(time);
    }

    protected void setTime(Date date) {
        this.time = date;
    }

    public String getUser() {
        return user;
    }

    protected void setUser(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        if (isLocked()) {
            // Locked with reads allowed is reported as read-only; locked without reads as fully
            // locked.
            if (isAllowRead()) {
                b.append("DB read-only.");
            } else {
                b.append("DB currently locked.");
            }
        } else {
            b.append("DB not locked.");
        }

        b.append(" Last lock: ");
        b.append(getTimeText());
        b.append(" by [");
        // A null user is appended as the text "null".
        b.append(getUser());
        b.append("]");

        return b.toString();
    }
}
