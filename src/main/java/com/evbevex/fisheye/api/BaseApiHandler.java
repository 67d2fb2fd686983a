package com.evbevex.fisheye.api;

import com.atlassian.crucible.spi.rpc.data.LoginResult;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A request to the remote API in one of its encodings: its command and parameters (by position or name), the errors
 * found in them, and the writing of the answer as values, arrays and structs (attributes, then members).
 */
public abstract class BaseApiHandler {
    /** Who calls: auth tokens, the user of the request, login and logout. */
    public interface Context {
        /** The user of an auth token, or null when the token is not valid. */
        UserLogin checkAuth(String token) throws DbException;

        /** The user logged in on the request, or null. */
        UserLogin getUser();

        LoginResult login(String username, String password) throws DbException, LicensePolicyException;

        void logout(UserLogin user) throws DbException;
    }

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private final List<String> errors = new ArrayList<String>();
    private final Context context;

    protected BaseApiHandler(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void addErrors(Collection<String> errors) {
        this.errors.addAll(errors);
    }

    /** The command called, or null (errors may say why). */
    public abstract String parseCommand();

    /** The parameter at that position or of that name, or null. */
    public abstract String getStringParam(int pos, String name);

    /** The parameters, for the debug log. */
    public abstract String debugParams();

    public Long getLongParam(int pos, String name) {
        String v = getStringParam(pos, name);
        if (v == null) {
            return null;
        }
        try {
            return Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            addError("parameter '" + name + "' is not a number: " + v);
            return null;
        }
    }

    /** A date parameter (ISO 8601: date, or date and time with an optional zone; UTC without one) in ms. */
    public Long getDateParam(int pos, String name) {
        String v = getStringParam(pos, name);
        if (v == null) {
            return null;
        }
        String s = v.trim();
        for (String format : DATE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(format);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            ParsePosition p = new ParsePosition(0);
            Date d = f.parse(s, p);
            if (d != null && p.getIndex() == s.length()) {
                return d.getTime();
            }
            // else the next format
        }
        addError("parameter '" + name + "' is not a date: " + v);
        return null;
    }

    /** Answers with an error instead of a response. */
    public abstract void sendError(String message) throws IOException;

    public abstract void startResponse() throws IOException;

    public abstract void endResponse() throws IOException;

    public abstract void openArray() throws IOException;

    public abstract void closeArray() throws IOException;

    public abstract void openArrayValue() throws IOException;

    public abstract void closeArrayValue() throws IOException;

    public abstract void openArrayMember(String name) throws IOException;

    public abstract void closeArrayMember(String name) throws IOException;

    /** Opens a struct; its attributes follow, then openStruct1, its members and closeStruct. */
    public abstract void openStruct0(String name) throws IOException;

    public abstract void openStruct1() throws IOException;

    public abstract void closeStruct(String name) throws IOException;

    public abstract void writeTextAttribute(String name, String value) throws IOException;

    public void writeBooleanAttribute(String name, boolean value) throws IOException {
        writeTextAttribute(name, String.valueOf(value));
    }

    public void writeIntAttribute(String name, int value) throws IOException {
        writeTextAttribute(name, String.valueOf(value));
    }

    public void writeDateAttribute(String name, long date) throws IOException {
        writeTextAttribute(name, formatDate(date));
    }

    public void writeDateAttribute(String name, Date date) throws IOException {
        writeDateAttribute(name, date.getTime());
    }

    public abstract void writeTextMember(String name, String value) throws IOException;

    public void writeIntMember(String name, int value) throws IOException {
        writeTextMember(name, String.valueOf(value));
    }

    public void writeDateMember(String name, long date) throws IOException {
        writeTextMember(name, formatDate(date));
    }

    public abstract void writeTextArrayMember(String name, String[] values) throws IOException;

    public abstract void writeTextMapMember(String name, String entryName, List<Map<String, String>> entries) throws IOException;

    public abstract void writeTextValue(String value) throws IOException;

    public abstract void writeBooleanValue(boolean value) throws IOException;

    /** A date as the API writes it: ISO 8601 with the UTC offset. */
    protected static String formatDate(long date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[0]);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(date));
    }
}
