/*
 * Persists tracking events and per-waybill error records in one private SharedPreferences file,
 * storing them as JSON strings. Each event body sits under "event_" plus its eventId, and a JSON
 * array of pending eventIds under "pending_events" says which bodies to load. Error records sit
 * under "error_" plus a waybill number and are indexed by a JSON array under "error_list". Writes
 * that change events or errors are queued on one single-thread executor, so they run one at a time
 * in submission order. Reads, deleteErrorsByWaybillNos and saveLocation run on the caller's
 * thread, and because apply() updates the in-memory preferences at once, a queued write is visible
 * to reads as soon as its task has run.
 */
package com.g7e6.goods.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.g7e6.goods.model.DeviceInfo;
import com.g7e6.goods.model.G7EventType;
import com.g7e6.goods.model.LocationData;
import com.g7e6.goods.model.RecordEntity;
import com.g7e6.goods.model.TrackingEvent;
import com.g7e6.goods.model.WayBillInfoEntity;
import com.g7e6.goods.utils.ErrorCode;
import com.g7e6.goods.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android 存储服务实现
 * 使用 SharedPreferences 存储数据
 */
public class StorageService {

    /**
     * All keys below live in this one file; event and error keys are built by appending an eventId
     * or a waybill number to their prefix.
     */
    private static final String PREFS_NAME = "logistics_sdk";
    private static final String KEY_PENDING_EVENTS = "pending_events";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LOCATION_PERMISSION = "location_permission_id";
    private static final String KEY_ERROR_PREFIX = "error_";
    private static final String KEY_EVENT_PREFIX = "event_";
    private static final String KEY_ERROR_LIST = "error_list";

    private final Context context;
    private final SharedPreferences sharedPreferences;

    /**
     * One worker thread, so queued read-modify-write sequences on the pending-id and error lists
     * never interleave with each other; it stops only through shutdown().
     */
    private final ExecutorService executorService;

    public StorageService(Context context) {
        this.context = context.getApplicationContext();
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 删除事件根据事件id
     *
     * @param events 事件列表
     * @return 是否删除成功
     */
    private boolean deleteEventByIds(List<TrackingEvent> events) {
        // Works only on events that are both listed as pending and parse back, so a listed id
        // whose body is missing or unreadable is never matched and its key stays.
        List<TrackingEvent> allEvents = getPendingEvents();
        if (allEvents.isEmpty() || events.isEmpty()) {
            return false;
        }
        // All removals go into one editor that is applied once at the end. The result is true
        // whenever both lists are non-empty, even if nothing matched: for pending ids a, b, c and
        // events [b], only "event_b" is removed.
        SharedPreferences.Editor editor = getSPEdit();
        for (TrackingEvent event : allEvents) {
            // The single-event and multi-event branches remove the same keys; the first just skips
            // the inner loop.
            if (events.size() == 1) {
                TrackingEvent evt = events.get(0);
                if (Objects.equals(event.getEventId(), evt.getEventId())) {
                    String key = KEY_EVENT_PREFIX + evt.getEventId();
                    editor.remove(key);
                }
            } else {
                for (TrackingEvent evt : events) {
                    if (Objects.equals(event.getEventId(), evt.getEventId())) {
                        String key = KEY_EVENT_PREFIX + evt.getEventId();
                        editor.remove(key);
                    }
                }
            }
        }
        editor.apply();
        return true;
    }

    private List<String> getPendingEventIds() {
        // A missing key and unparseable JSON both give an empty list, the second after logging, so
        // callers never receive null.
        String json = sharedPreferences.getString(KEY_PENDING_EVENTS, null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    ids.add(arr.getString(i));
                }
                return ids;
            } catch (Exception e) {
                Logger.e("解析待上传事件ID列表失败", e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * 将 TrackingEvent 转换为 JSON
     */
    private JSONObject convertTrackingEventToJson(TrackingEvent event) {
        // Null fields are left out, because JSONObject.put with a null value removes the key;
        // parseTrackingEvent then falls back to its defaults.
        JSONObject obj = new JSONObject();
        // Any failure, such as put rejecting a NaN or infinite latitude, stops filling and returns
        // what was built so far, so a partial event can still be saved.
        try {
            obj.put("eventId", event.getEventId());
            obj.put("waybillNo", event.getWaybillNo());
            obj.put("uuid", event.getUuid());
            obj.put("operationType", event.getOperationType());
            obj.put("operationTime", event.getOperationTime());
            obj.put("lnglat", event.getLnglat());
            obj.put("orgCode", event.getOrgCode());
            obj.put("appKey", event.getAppKey());
            obj.put("uniqueKey", event.getUniqueKey());

            // 枚举类型
            if (event.getEventType() != null) {
                // Stored by constant name so parseTrackingEvent can restore it with valueOf;
                // renaming a constant makes events stored under the old name load with no type.
                obj.put("eventType", event.getEventType().name());
            }

            // 对象类型
            if (event.getLocation() != null) {
                JSONObject loc = new JSONObject();
                loc.put("latitude", event.getLocation().getLatitude());
                loc.put("longitude", event.getLocation().getLongitude());
                loc.put("provider", event.getLocation().getProvider());
                loc.put("timestamp", event.getLocation().getTimestamp());
                obj.put("location", loc);
            }

            if (event.getDeviceInfo() != null) {
                JSONObject device = new JSONObject();
                device.put("uuid", event.getDeviceInfo().getUuid());
                device.put("os", event.getDeviceInfo().getOs());
                device.put("model", event.getDeviceInfo().getDeviceModel());
                device.put("systemVersion", event.getDeviceInfo().getSystemVersion());
                device.put("apiVersion", event.getDeviceInfo().getApiVersion());
                obj.put("deviceInfo", device);
            }

            if (event.getWayBillInfoEntity() != null) {
                JSONObject waybillEntity = new JSONObject();
                waybillEntity.put("thirdId", event.getWayBillInfoEntity().getThirdId());
                waybillEntity.put("orgCode", event.getWayBillInfoEntity().getOrgCode());
                obj.put("wayBillInfo", waybillEntity);
            }

            // An empty record list is written as no key at all and reads back as null, not as an
            // empty list.
            if (event.getRecord() != null && !event.getRecord().isEmpty()) {
                JSONArray recordsArray = new JSONArray();
                for (RecordEntity recordEntity : event.getRecord()) {
                    recordsArray.put(getRecordEntity(recordEntity));
                }
                obj.put("record", recordsArray);
            }

        } catch (Exception e) {
            Logger.e("转换 TrackingEvent 到 JSON 失败", e);
        }
        return obj;
    }

    private SharedPreferences.Editor getSPEdit() {
        return sharedPreferences.edit();
    }

    /**
     * 解析 RecordEntity 列表
     */
    private List<RecordEntity> parseRecordEntityList(String jsonStr) {
        // Any failure stops the loop but keeps the entries already read: for a three-element array
        // whose third item is not an object, two records come back.
        List<RecordEntity> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Missing fields default to "" and 0.
                RecordEntity recordEntity = new RecordEntity(
                        obj.optString("waybillNo", ""),
                        obj.optInt("code", 0),
                        obj.optString("msg", "")
                );
                result.add(recordEntity);
            }
        } catch (Exception e) {
            Logger.e("解析 RecordEntity 列表失败", e);
        }
        return result;
    }

    /**
     * 从 JSON 解析 TrackingEvent
     */
    private TrackingEvent parseTrackingEvent(String jsonStr) {
        // Returns null on any failure, which getPendingEvents treats as an event to skip.
        try {
            JSONObject obj = new JSONObject(jsonStr);
            // 获取基本字段
            String eventId = obj.optString("eventId", "");
            String uniqueKey = obj.optString("uniqueKey", "");
            String appKey = obj.optString("appKey", "");
            String uuid = obj.optString("uuid", "");
            long operationTime = obj.optLong("operationTime", 0L);
            // 解析枚举字段
            G7EventType eventType = null;
            String eventTypeName = obj.optString("eventType", "");
            // An unknown constant name is logged and leaves eventType null, while the rest of the
            // event still loads.
            if (!TextUtils.isEmpty(eventTypeName)) {
                try {
                    eventType = G7EventType.valueOf(eventTypeName);
                } catch (Exception e) {
                    Logger.e("解析事件类型失败: " + eventTypeName, e);
                }
            }

            // 解析对象字段
            LocationData location = null;
            // has() followed by getJSONObject means a "location" value that is not an object
            // throws and drops the whole event.
            if (obj.has("location")) {
                JSONObject locObj = obj.getJSONObject("location");
                double latitude = locObj.optDouble("latitude", 0.0);
                double longitude = locObj.optDouble("longitude", 0.0);
                String provider = locObj.optString("provider", "");
                long timestamp = locObj.optLong("timestamp", 0L);
                location = new LocationData(latitude, longitude, provider, timestamp);
            }

            DeviceInfo deviceInfo = null;
            if (obj.has("deviceInfo")) {
                JSONObject devObj = obj.getJSONObject("deviceInfo");
                // 设备信息
                String deviceUuid = devObj.optString("uuid", "");
                String os = devObj.optString("os", "");
                String model = devObj.optString("model", "");
                String systemVersion = devObj.optString("systemVersion", "");
                String apiVersion = devObj.optString("apiVersion", "");
                // The arguments pass systemVersion before model, unlike the write order, so keep
                // this call in step with the DeviceInfo constructor if either changes.
                deviceInfo = new DeviceInfo(deviceUuid, os, systemVersion, model, apiVersion);
            }

            WayBillInfoEntity wayBillInfoEntity = null;
            if (obj.has("wayBillInfo")) {
                JSONObject waybillEntity = obj.getJSONObject("wayBillInfo");
                // 运单信息
                String thirdId = waybillEntity.optString("thirdId", "");
                String orgCode = waybillEntity.optString("orgCode", "");
                wayBillInfoEntity = new WayBillInfoEntity(thirdId, orgCode);
            }


            // 解析记录列表
            List<RecordEntity> records = null;
            // A present "record" array yields a list even when it is empty; an absent key leaves
            // records null.
            if (obj.has("record")) {
                JSONArray recordArray = obj.getJSONArray("record");
                records = new ArrayList<>();
                for (int i = 0; i < recordArray.length(); i++) {
                    JSONObject recObj = recordArray.getJSONObject(i);
                    records.add(new RecordEntity(
                            recObj.optString("waybillNo", ""),
                            recObj.optInt("code", 0),
                            recObj.optString("msg", "")
                    ));
                }
            }
            return new TrackingEvent(eventId, uniqueKey, appKey, uuid, eventType, wayBillInfoEntity,
                    operationTime, location, deviceInfo, records);
        } catch (Exception e) {
            Logger.e("解析 TrackingEvent 失败", e);
            return null;
        }
    }

    /**
     * 保存错误记录ID列表
     */
    private void saveErrorsList(List<String> errorIds) {
        // Replaces the whole index in one apply. Callers pass the full list they read and edited,
        // so edits must not overlap; the lock on this object serializes them for the error list.
        JSONArray array = new JSONArray();
        for (String errorId : errorIds) {
            array.put(errorId);
        }
        String json = array.toString();
        sharedPreferences.edit().putString(KEY_ERROR_LIST, json).apply();
    }

    /**
     * 保存待上传事件ID列表
     */
    private void savePendingEventIds(List<String> eventIds) {
        // Replaces the whole id array; the queued tasks that call this run one at a time on the
        // worker thread.
        JSONArray arr = new JSONArray();
        for (String id : eventIds) {
            arr.put(id);
        }
        String json = arr.toString();
        sharedPreferences.edit().putString(KEY_PENDING_EVENTS, json).apply();
    }

    /**
     * 读取保存的位置权限状态
     *
     * @return 是否有位置权限
     */
    public boolean IsGetLocation() {
        // False until saveLocation has stored a value.
        return sharedPreferences.getBoolean(KEY_LOCATION_PERMISSION, false);
    }

    /**
     * 清理旧事件
     *
     * @return 清理的事件数量
     */
    public int cleanAllEvents() {
        // The "event_" entries and the ID array under "pending_events" are removed. The count is the
        // number of events that parsed, not the number of IDs.
        try {
            // Goes through getPendingEvents, so it parses every stored event just to learn its id.
            List<TrackingEvent> events = getPendingEvents();
            if (events.isEmpty()) {
                return 0;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            int count = 0;
            for (TrackingEvent event : events) {
                String key = KEY_EVENT_PREFIX + event.getEventId();
                editor.remove(key);
                count++;
            }
            // Dropping the id array empties the pending list, including ids whose bodies could not
            // be parsed.
            editor.remove(KEY_PENDING_EVENTS);
            editor.apply();
            Logger.i("清理了 " + count + " 条旧事件");
            return count;
        } catch (Exception e) {
            Logger.e("清理旧事件失败", e);
            return 0;
        }
    }

    /**
     * 清空所有数据
     */
    public void clearAllData() {
        // Queued so it runs after any save already submitted. It removes only event data; error
        // records and the location flag stay.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    cleanAllEvents();
                    Logger.i("已清空所有数据");
                } catch (Exception e) {
                    Logger.e("清空数据失败", e);
                }
            }
        });
    }

    /**
     * 删除错误记录
     *
     * @param events 事件列表
     */
    public synchronized void deleteErrorsByWaybillNos(List<TrackingEvent> events) {
        // This runs on the caller's thread, not the worker, and is keyed by waybill number rather
        // than eventId. It holds the same lock as the queued error save, so neither overwrites the
        // other's error list.
        List<String> list = getErrorsList();

        // The index is read first even when events is empty; null or empty input, or an empty
        // index, changes nothing.
        if (events == null || events.isEmpty() || list.isEmpty()) {
            return;
        }
        // With one event, the body removal and the index save are separate applies; with several,
        // each match is applied as found and the index is saved once after the loop. For events on
        // W1 and W2 with only "error_W1" indexed, that key is removed and the index is saved
        // without it.
        if (events.size() == 1) {
            String errorId = getErrorId(events.get(0).getWaybillNo());
            if (list.contains(errorId)) {
                getSPEdit().remove(errorId).apply();
                list.remove(errorId);
                saveErrorsList(list);
            }
        } else {
            SharedPreferences.Editor editor = getSPEdit();
            for (TrackingEvent event : events) {
                String errorId = getErrorId(event.getWaybillNo());
                if (list.contains(errorId)) {
                    editor.remove(errorId).apply();
                    list.remove(errorId);
                }
            }
            saveErrorsList(list);
        }
    }

    /**
     * 从待上传列表中删除已上传的事件
     *
     * @param events 事件列表
     * @return 删除是否成功
     */
    public boolean deleteUploadedEvents(final List<TrackingEvent> events) {
        // Returns true once the task is queued, before anything is deleted; it returns false only
        // if execute throws, which happens after shutdown().
        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The id list is read before deleteEventByIds runs, and that method does
                        // not touch the id list, so this copy is still current when it is saved
                        // below.
                        List<String> pendingIds = getPendingEventIds();
                        if (!events.isEmpty()) {
                            // 删除事件数据
                            deleteEventByIds(events);
                            // 从待上传列表移除
                            for (TrackingEvent event : events) {
                                // Removes by eventId value, one occurrence per call; ids not in
                                // the list are ignored.
                                pendingIds.remove(event.getEventId());
                            }
                            savePendingEventIds(pendingIds);
                        }
                        Logger.d("事件标记为已上传: " + events.size() + " 条");
                    } catch (Exception e) {
                        Logger.e("标记事件为已上传失败: " + events.size() + " 条", e);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            Logger.e("标记事件为已上传失败: " + events, e);
            return false;
        }
    }

    /**
     * Waybill "W1" gives "error_W1".
     */
    public String getErrorId(String waybillNo) {
        // A null waybillNo gives "error_null" through string concatenation.
        return KEY_ERROR_PREFIX + waybillNo;
    }

    /**
     * 获取错误列表
     *
     * @return 错误列表
     */
    public List<String> getErrorsList() {
        // Same parsing and fallback as getPendingEventIds: no key or bad JSON gives an empty list.
        String errorsStr = sharedPreferences.getString(KEY_ERROR_LIST, null);
        if (errorsStr != null) {
            try {
                JSONArray arr = new JSONArray(errorsStr);
                List<String> result = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    result.add(arr.getString(i));
                }
                return result;
            } catch (Exception e) {
                Logger.e("解析错误列表失败", e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * 获取特定运单的错误码
     *
     * @return 错误码列表
     */
    public List<RecordEntity> getErrorsListByWaybillNo(String waybillNo) {
        // Returns null, not an empty list, when the index is empty, lacks this waybill, or the
        // stored value is empty; a value written by saveErrorByBillNo holds one record.
        List<String> list = getErrorsList();
        if (list.isEmpty()) {
            return null;
        } else {
            String errorId = getErrorId(waybillNo);
            if (list.contains(errorId)) {
                // Because the index is checked first, a value left under the key without an index
                // entry is not returned.
                String errorsStr = sharedPreferences.getString(errorId, "");
                if (TextUtils.isEmpty(errorsStr)) {
                    return null;
                } else {
                    return parseRecordEntityList(errorsStr);
                }
            } else {
                return null;
            }
        }
    }

    /**
     * 获取待上传事件数量
     *
     * @return 待上传事件数量
     */
    public int getPendingEventCount() {
        try {
            // Counts listed ids, so it can exceed getPendingEvents().size() when a body is missing
            // or does not parse.
            return getPendingEventIds().size();
        } catch (Exception e) {
            Logger.e("获取待上传事件数量失败", e);
            return 0;
        }
    }

    /**
     * 获取所有待上传事件
     *
     * @return 待上传事件列表
     */
    public List<TrackingEvent> getPendingEvents() {
        try {
            List<String> eventIds = getPendingEventIds();
            List<TrackingEvent> result = new ArrayList<>();
            // Ids without a stored body are skipped; the result keeps the order of the id list,
            // which is the order saveEventByEventId appended them.
            for (String eventId : eventIds) {
                String eventKey = KEY_EVENT_PREFIX + eventId;
                String eventStr = sharedPreferences.getString(eventKey, null);
                if (eventStr != null) {
                    // parseTrackingEvent already catches its own errors and returns null, so this
                    // catch covers only what escapes it.
                    try {
                        TrackingEvent event = parseTrackingEvent(eventStr);
                        if (event != null) {
                            result.add(event);
                        }
                    } catch (Exception e) {
                        Logger.e("解析事件失败: " + eventId, e);
                        continue;
                    }
                }
            }
            return result;
        } catch (Exception e) {
            Logger.e("获取待上传事件失败", e);
            return new ArrayList<>();
        }
    }

    /**
     * Shared by event serialization and error saving, so both write the keys code, msg and
     * waybillNo that the parsers read back; a null msg or waybillNo is left out.
     */
    public JSONObject getRecordEntity(RecordEntity recordEntity) {
        JSONObject object = new JSONObject();
        try {
            object.put("code", recordEntity.getCode());
            object.put("msg", recordEntity.getMsg());
            object.put("waybillNo", recordEntity.getWaybillNo());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * 保存运单的错误状态
     *
     * @param waybillNo 运单号
     * @param code      错误码
     * @return 是否保存成功
     */
    public boolean saveErrorByBillNo(final String waybillNo, final int code) {
        // Returns true without waiting. After shutdown(), execute throws
        // RejectedExecutionException, and with no catch here it reaches the caller.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (StorageService.this) {
                    String key = getErrorId(waybillNo);
                    List<String> errList = getErrorsList();
                    // The key enters the index only once, and a second error for the same waybill
                    // replaces the stored array instead of appending. For waybill W1 and code 5,
                    // "error_W1" holds a one-element array whose record has code 5 and the message
                    // ErrorCode gives for 5.
                    if (!errList.contains(key)) {
                        errList.add(key);
                        saveErrorsList(errList);
                    }
                    JSONArray array = new JSONArray();
                    String msg = ErrorCode.getMessage(code);
                    JSONObject errJson = getRecordEntity(new RecordEntity(waybillNo, code, msg));
                    array.put(errJson);
                    String errJsonStr = array.toString();
                    getSPEdit()
                            .putString(key, errJsonStr)
                            .apply();
                }
            }
        });
        return true;
    }

    /**
     * 保存事件到存储
     *
     * @param event 事件数据
     * @return 保存是否成功
     */
    public boolean saveEventByEventId(final TrackingEvent event) {
        // Same contract as deleteUploadedEvents: true means queued, false means execute threw.
        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = convertTrackingEventToJson(event);
                        String eventStr = json.toString();
                        SharedPreferences.Editor editor = getSPEdit();
                        String eventKey = KEY_EVENT_PREFIX + event.getEventId();
                        editor.putString(eventKey, eventStr);
                        // The id list is saved by its own apply before this editor's apply, so for
                        // a moment the id exists without its body; getPendingEvents skips such an
                        // id instead of failing.
                        List<String> pendingIds = getPendingEventIds();
                        // Saving the same eventId again overwrites its body but keeps a single
                        // entry in the list.
                        if (!pendingIds.contains(event.getEventId())) {
                            pendingIds.add(event.getEventId());
                            savePendingEventIds(pendingIds);
                        }
                        editor.apply();
                        Logger.d("事件保存成功: " + event.getEventId());
                    } catch (Exception e) {
                        Logger.e("事件保存失败: " + event.getEventId(), e);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            Logger.e("保存事件失败: " + event.getEventId(), e);
            return false;
        }
    }

    public void saveLocation(boolean status) {
        // Written on the caller's thread, not queued, so it does not wait behind pending event or
        // error tasks.
        getSPEdit().putBoolean(KEY_LOCATION_PERMISSION, status).apply();
    }

    /**
     * 关闭存储服务
     */
    public void shutdown() {
        // Tasks already queued still run; later calls that queue work are rejected by the
        // executor.
        executorService.shutdown();
    }
}
