/*
 * Validates text-data requests, sends them to a remote API, and turns the replies into entries or
 * errors delivered through caller-supplied callback interfaces. Each public static method first
 * checks the group name. Create and update also check the serialized length of the entry. The
 * method then builds a JSON parameter object and passes it, with a response-handler subclass, to
 * an ApiClient from HtmlBuilder. Each handler forwards server errors and connection failures to
 * the caller's onError, wrapping connection failures as NETWORK_UNAVAILABLE, and turns successful
 * bodies into TextdataEntry objects or a plain onSuccess. Validation failures and exceptions
 * raised while building the request are reported through the callback on the calling thread
 * instead of being thrown.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ApiClient;
import com.ralnevan.android.JsonResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.HtmlBuilder;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The utility class for text data handling.
 */
@SuppressWarnings("unused")
public final class Textdata {

    /**
     * The callback interface for create entry operation
     */
    public interface OnCreateEntryComplete {
        /**
         * The onSuccess handler for entry creation
         *
         * @param entry Provide the entry data
         */
        public void onSuccess(TextdataEntry entry);

        /**
         * The onError handler for errors during entry creation
         *
         * @param error Provide the error information
         */
        public void onError(Error error);
    }

    /**
     * The callback interface for entry update operation
     */
    public interface OnUpdateEntryComplete {
        /**
         * The onSuccess handler for entry update
         */
        public void onSuccess();

        /**
         * The onError handler for errors during entry update
         *
         * @param error Provide the error information
         */
        public void onError(Error error);
    }

    /**
     * The callback interface for get entry operation
     */
    public interface OnGetEntriesComplete {
        /**
         * The onSuccess handler for getting entries
         *
         * @param entries Provide the entry array
         */
        public void onSuccess(ArrayList entries);

        /**
         * The onError handler for errors during getting entries
         *
         * @param error Provide the error information
         */
        public void onError(Error error);
    }

    /**
     * The static class representing the entry of textdata
     */
    public static class TextdataEntry {
        /**
         * The creator of TextdataEntry object from JSON data
         *
         * @param data Parse this JSON object to construct the entry object
         */
        public static TextdataEntry createFromJson(JSONObject data) {
            // Fields missing from the JSON come out as empty strings and a zero status, because
            // setFromJson reads every field with opt accessors.
            TextdataEntry entry = new TextdataEntry();
            entry.setFromJson(data);
            return entry;
        }

        /**
         * Convert to JSON format
         */
        public JSONObject toJsonObject() {
            // Builds the payload used both for the size check and for the "textdata" request
            // parameter, so any field added here counts toward the length limit.
            JSONObject object = new JSONObject();
            try {
                // data and status are always written. Status goes out as its decimal string, so a
                // status of 3 becomes "3".
                object.put("data", getData());
                object.put("status", Integer.toString(getStatus()));
                // Each optional field is written only when it is non-null and non-empty, so a
                // fresh entry with default values serializes to just data and status.
                if (getEntryId() != null && getEntryId().length() != 0) {
                    object.put("id", getEntryId());
                }
                if (getGroupName() != null && getGroupName().length() != 0) {
                    object.put("groupName", getGroupName());
                }
                if (getParentId() != null && getParentId().length() != 0) {
                    object.put("parentId", getParentId());
                }
                if (getWriterId() != null && getWriterId().length() != 0) {
                    object.put("writerId", getWriterId());
                }
                if (getOwnerId() != null && getOwnerId().length() != 0) {
                    object.put("ownerId", getOwnerId());
                }
                if (getPublish() != null && getPublish().length() != 0) {
                    object.put("publish", getPublish());
                }
                if (getUpdated() != null && getUpdated().length() != 0) {
                    object.put("updated", getUpdated());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return object;
        }

        /**
         * Set TextdataEntry details from JSON format
         *
         * @param data Parse this JSON object to construct the entry object
         */
        public void setFromJson(JSONObject data) {
            // optString yields an empty string for an absent key, which matches the field defaults
            // below, so toJsonObject later omits such fields.
            setEntryId(data.optString("id"));
            setGroupName(data.optString("groupName"));
            setParentId(data.optString("parentId"));
            setWriterId(data.optString("writerId"));
            setOwnerId(data.optString("ownerId"));
            setData(data.optString("data"));
            // optInt yields 0 when "status" is absent or cannot be read as a number.
            setStatus(data.optInt("status"));
            setPublish(data.optString("publish"));
            setUpdated(data.optString("updated"));
        }

        /**
         * Fields default to empty strings rather than null, so getters return "" until a setter is
         * given something else, including null.
         */
        String entryId = "";
        String groupName = "";
        String parentId = "";
        String writerId = "";
        String ownerId = "";
        String data = "";
        int status = 0;
        String publish = "";
        String updated = "";

        public String getData() {
            return data;
        }

        public String getEntryId() {
            return entryId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public String getParentId() {
            return parentId;
        }

        public String getPublish() {
            return publish;
        }

        public int getStatus() {
            return status;
        }

        public String getUpdated() {
            return updated;
        }

        public String getWriterId() {
            return writerId;
        }

        public void setData(String data) {
            this.data = data;
        }

        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public void setPublish(String publish) {
            this.publish = publish;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setUpdated(String updated) {
            this.updated = updated;
        }

        public void setWriterId(String writerId) {
            this.writerId = writerId;
        }
    }

    // Receiver of the API response for entry creation
    public static final class CreateEntryCallback extends JsonResponseHandler {
        /**
         * Held so every outcome of the request is forwarded to the caller's create callback, which
         * must therefore be non-null.
         */
        protected OnCreateEntryComplete complete;

        CreateEntryCallback(OnCreateEntryComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onError(Error error, JSONObject errorResponse) {
            // The error code and description are appended directly after the message text with no
            // separator.
            Logger.e("Textdata", "createEntry request failure" + error.getCode() + error.getDescription());
            complete.onError(error);
        }

        @Override
        public final void onConnectionError(Throwable throwable, String data) {
            Logger.e("Textdata", "createEntry request failure due to not connecting to the server: " + throwable.getMessage());
            // The transport failure becomes NETWORK_UNAVAILABLE with the throwable as cause, and
            // the data argument is not used.
            Error error = new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable);
            complete.onError(error);
        }

        @Override
        public final void onSuccess(JSONObject body) {
            // The whole response body is read as one entry, so fields the server omits end up
            // empty or zero.
            TextdataEntry entry = TextdataEntry.createFromJson(body);
            complete.onSuccess(entry);
        }
    }

    // Receiver of the API response for getting entries
    public static final class GetEntriesCallback extends JsonResponseHandler {
        protected OnGetEntriesComplete complete;

        GetEntriesCallback(OnGetEntriesComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onError(Error error, JSONObject errorResponse) {
            Logger.e("Textdata", "getEntries request failure" + error.getCode() + error.getDescription());
            complete.onError(error);
        }

        @Override
        public final void onConnectionError(Throwable throwable, String data) {
            Logger.e("Textdata", "getEntries request failure due to not connecting to the server: " + throwable.getMessage());
            Error error = new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable);
            complete.onError(error);
        }

        @Override
        public final void onSuccess(JSONObject body) {
            // Raw list whose elements are all TextdataEntry objects.
            ArrayList entries = new ArrayList();

            try {
                // Two reply shapes are accepted. With an "entry" key, each element of its array
                // becomes one entry, so {"entry":[{...},{...}]} yields two. Without the key, the
                // body itself is parsed as a single entry, giving a list of one.
                if (body.has("entry")) {
                    // getJSONArray and getJSONObject throw if "entry" is not an array or an
                    // element is not an object. That failure lands in the catch below.
                    JSONArray entryArray = body.getJSONArray("entry");
                    for (int i = 0; i < entryArray.length(); i++) {
                        JSONObject entryObject = entryArray.getJSONObject(i);
                        TextdataEntry entry = TextdataEntry.createFromJson(entryObject);
                        entries.add(entry);
                    }
                } else {
                    entries.add(TextdataEntry.createFromJson(body));
                }
                complete.onSuccess(entries);
            } catch (JSONException e) {
                // On a malformed reply, any entries already parsed are discarded, onSuccess is
                // never called, and the caller receives SERVER_UNEXPECTED_RESPONSE.
                Error error = new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e);
                complete.onError(error);
            }
        }
    }

    // Receiver of the API response for entry update and deletion
    public static final class EntryUpdateCallback extends JsonResponseHandler {
        protected OnUpdateEntryComplete complete;

        EntryUpdateCallback(OnUpdateEntryComplete complete) {
            super(complete);
            this.complete = complete;
        }

        @Override
        public final void onError(Error error, JSONObject errorResponse) {
            Logger.e("Textdata", "updateEntry request failure" + error.getCode() + error.getDescription());
            complete.onError(error);
        }

        @Override
        public final void onConnectionError(Throwable throwable, String data) {
            Logger.e("Textdata", "updateEntry request failure due to not connecting to the server: " + throwable.getMessage());
            Error error = new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable);
            complete.onError(error);
        }

        @Override
        public final void onSuccess(JSONObject body) {
            // Both update and delete replies are reduced to a bare success signal, and the body is
            // ignored.
            complete.onSuccess();
        }
    }

    /**
     * Caps on the length of an entry's whole serialized JSON text. Which cap applies depends on
     * Platform.isUsRegion().
     */
    private static final int SHORT_MAX_TEXTDATA_LENGTH = 400;
    private static final int LONG_MAX_TEXTDATA_LENGTH = 2048;
    /**
     * Inclusive upper bound on group-name length, in chars.
     */
    private static final int MAX_GROUPNAME_LENGTH = 32;

    private static boolean isEntryWithinSizeLimit(TextdataEntry entry) {
        // The limit covers the full JSON string, including keys, quotes and braces, not just the
        // data text. For example, data "hi" with status 0 serializes to
        // {"data":"hi","status":"0"}, which is 26 chars.
        String json = entry.toJsonObject().toString();
        // The comparison is strictly less-than, so at most 399 chars pass in the US region and at
        // most 2047 elsewhere.
        return json.length() < (Platform.isUsRegion() ? SHORT_MAX_TEXTDATA_LENGTH
                : LONG_MAX_TEXTDATA_LENGTH);
    }

    private static boolean isGroupNameValid(String groupName) {
        // A null group name fails, while an empty one passes. A 32-char name passes and a 33-char
        // name fails.
        return (groupName != null && groupName.length() <= MAX_GROUPNAME_LENGTH);
    }

    /**
     * Create a qualified entry to Ralnevan data platform
     *
     * @param groupName - group name
     * @param entry     - entry data
     * @param complete  - callback interface when entry is stored
     */
    public static void createEntry(String groupName, TextdataEntry entry,
                                   OnCreateEntryComplete complete) {
        // Validation runs before any client is created, so a bad group name produces onError on
        // the calling thread and sends no request.
        if (!isGroupNameValid(groupName)) {
            complete.onError(new Error(ErrorCode.BAD_REQUEST,
                    "Illegal length of groupName"));
        } else if (!isEntryWithinSizeLimit(entry)) {
            complete.onError(new Error(ErrorCode.BAD_REQUEST,
                    "Illegal length of entry data"));
        } else {
            try {
                // SDKException from building the client or sending is reported as
                // RALNEVAN_NOT_INITIALIZED; JSONException while building parameters as BAD_REQUEST.
                ApiClient client = HtmlBuilder.createApiClient(false);
                // The entry's optional fields go inside "textdata" exactly as toJsonObject omits
                // or includes them.
                JSONObject requestParameters = new JSONObject();
                requestParameters.put("textdataGroupName", groupName);
                requestParameters.put("textdata", entry.toJsonObject());
                // The same literal appId value is sent by all four request methods.
                requestParameters.put("appId", "@app");
                // The outcome arrives later through CreateEntryCallback, which converts the reply
                // body into a single TextdataEntry.
                client.request("textdata.create",
                         requestParameters,
                         new CreateEntryCallback(complete));
            } catch (JSONException e) {
                complete.onError(new Error(ErrorCode.BAD_REQUEST, e));
            } catch (SDKException e) {
                complete.onError(new Error(
                        ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Delete a qualified entry from Ralnevan data platform
     *
     * @param groupName - group name
     * @param entryId   - entry id
     * @param complete  - callback interface when entry is deleted
     */
    public static void deleteEntry(String groupName, String entryId,
                                   OnUpdateEntryComplete complete) {
        // Delete checks only the group name. entryId is passed through unchecked, and with
        // org.json a null value removes the "textdataId" key instead of storing it.
        if (!isGroupNameValid(groupName)) {
            complete.onError(new Error(ErrorCode.BAD_REQUEST,
                    "Illegal length of groupName"));
        } else {
            try {
                // Client creation sits inside the try, so an SDKException here is reported as
                // RALNEVAN_NOT_INITIALIZED.
                ApiClient client = HtmlBuilder.createApiClient(false);
                JSONObject requestParameters = new JSONObject();
                requestParameters.put("textdataGroupName", groupName);
                requestParameters.put("textdataId", entryId);
                requestParameters.put("appId", "@app");
                // Delete shares EntryUpdateCallback with update, so the caller gets the same bare
                // onSuccess for both.
                client.request("textdata.delete",
                         requestParameters,
                         new EntryUpdateCallback(complete));
            } catch (JSONException e) {
                complete.onError(new Error(ErrorCode.BAD_REQUEST, e));
            } catch (SDKException e) {
                complete.onError(new Error(
                        ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Get entries from Ralnevan data platform
     *
     * @param groupName - group name
     * @param entryIds  - array of entryId
     * @param complete  - callback interface when entries got
     */
    public static void getEntries(String groupName, ArrayList entryIds,
                                  OnGetEntriesComplete complete) {
        // Get checks only the group name. The ids list is not checked for size or content.
        if (!isGroupNameValid(groupName)) {
            complete.onError(new Error(ErrorCode.BAD_REQUEST,
                    "Illegal length of groupName"));
        } else {
            try {
                ApiClient client = HtmlBuilder.createApiClient(false);
                JSONObject requestParameters = new JSONObject();
                requestParameters.put("textdataGroupName", groupName);
                // The id list is copied into a JSON array, so an empty list sends an empty array.
                requestParameters.put("textdataId", new JSONArray(entryIds));
                requestParameters.put("appId", "@app");
                // GetEntriesCallback accepts either a multi-entry or a single-entry reply and
                // always delivers a list.
                client.request("textdata.get",
                         requestParameters,
                         new GetEntriesCallback(complete));
            } catch (JSONException e) {
                complete.onError(new Error(ErrorCode.BAD_REQUEST, e));
            } catch (SDKException e) {
                complete.onError(new Error(
                        ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

    /**
     * Update an entry in Ralnevan data platform
     *
     * @param groupName - group name
     * @param entryId   - entry id
     * @param entry     - entry data
     * @param complete  - callback interface when entry is updated
     */
    public static void updateEntry(String groupName, String entryId,
                                   TextdataEntry entry, OnUpdateEntryComplete complete) {
        // Update performs the same two checks as create and in the same order, so an oversized
        // entry with a bad group name is reported as a group-name error.
        if (!isGroupNameValid(groupName)) {
            complete.onError(new Error(ErrorCode.BAD_REQUEST,
                    "Illegal length of groupName"));
        } else if (!isEntryWithinSizeLimit(entry)) {
            complete.onError(new Error(ErrorCode.BAD_REQUEST,
                    "Illegal length of entry data"));
        } else {
            try {
                ApiClient client = HtmlBuilder.createApiClient(false);
                JSONObject requestParameters = new JSONObject();
                requestParameters.put("textdataGroupName", groupName);
                // The target id is sent as "textdataId", separately from any "id" that
                // toJsonObject places inside "textdata" when the entry's own id is non-empty.
                requestParameters.put("textdataId", entryId);
                requestParameters.put("textdata", entry.toJsonObject());
                requestParameters.put("appId", "@app");
                // Success carries no entry data, so the caller must call getEntries to read back
                // the stored values.
                client.request("textdata.update",
                         requestParameters,
                         new EntryUpdateCallback(complete));
            } catch (JSONException e) {
                complete.onError(new Error(ErrorCode.BAD_REQUEST, e));
            } catch (SDKException e) {
                complete.onError(new Error(
                        ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
            }
        }
    }

}
