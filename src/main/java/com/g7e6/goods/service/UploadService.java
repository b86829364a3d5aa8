/*
 * Turns tracking events into an encrypted JSON payload and posts it to the report endpoint,
 * keeping events in StorageService until the server confirms them. A single event from uploadEvent
 * is cached first, then sent with up to the configured retry count. uploadBatchEvents reads all
 * pending events, deletes those that fail the expiry check, and sends the rest in one request with
 * no retries. Before encryption, each event's records are merged with records stored as earlier
 * failures for the same waybill number. A confirmed upload deletes the sent events and their
 * failure records, and a final failure leaves them cached; results reach the caller through
 * OperateResultInterface, possibly after delayed retries on the main thread.
 */
package com.g7e6.goods.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.g7e6.goods.config.SDKConfig;
import com.g7e6.goods.model.RecordEntity;
import com.g7e6.goods.model.TrackingEvent;
import com.g7e6.goods.network.EventRequest;
import com.g7e6.goods.network.HttpClient;
import com.g7e6.goods.network.NetHelper;
import com.g7e6.goods.network.OperateResultInterface;
import com.g7e6.goods.utils.ErrorCode;
import com.g7e6.goods.utils.G7Utils;
import com.g7e6.goods.utils.Logger;
import com.g7e6.goods.utils.NetworkUtils;
import com.g7e6.goods.utils.SM2CryptoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件上传服务
 */
public class UploadService {

    /**
     * Application context, so this long-lived service does not keep an Activity alive.
     */
    private final Context context;
    private final StorageService storageService;
    /**
     * Not final: updateConfig swaps it, and each request and each retry reads it again, so a retry
     * scheduled before a swap posts to the new base URL with the old encrypted body.
     */
    private SDKConfig config;

    public UploadService(Context context, SDKConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.storageService = new StorageService(context);
    }

    /**
     * The batch request passes the literal 2 as its type, where single events use
     * config.getType(); the payload holds every event in the list.
     */
    private EventRequest createEventListRequest(List<TrackingEvent> eventsToUpload) {
        String encryptData = createRequestData(eventsToUpload);
        return new EventRequest(2, config.getSdkVersion(), config.getSdkPlatform(), encryptData);
    }

    /**
     * Wraps one event in a list so it shares the payload builder with batches.
     */
    private EventRequest createEventRequest(TrackingEvent eventEntity) {
        List<TrackingEvent> eventsToUpload = new ArrayList<>();
        eventsToUpload.add(eventEntity);
        String encryptData = createRequestData(eventsToUpload);
        return new EventRequest(config.getType(), config.getSdkVersion(), config.getSdkPlatform(), encryptData);
    }

    /**
     * Builds one JSON object per event, serializes the array, logs it and returns the result of
     * SM2CryptoUtil.encrypt. If no event could be serialized, it returns an empty string instead
     * of encrypting.
     */
    private String createRequestData(List<TrackingEvent> eventsToUpload) {
        // 构造事件数组
        JSONArray eventDataArray = new JSONArray();
        // 查出来有没有上一次的失败数据，如果有就要合并
        List<String> errorIds = storageService.getErrorsList();
        if (!eventsToUpload.isEmpty()) {
            for (TrackingEvent event : eventsToUpload) {
                // An exception on one event only skips that event; the others are still added to
                // the array.
                try {
                    JSONObject eventJson = new JSONObject();
                    eventJson.put("uuid", event.getUuid());

                    if (event.getDeviceInfo() != null) {
                        JSONObject deviceInfoJson = new JSONObject();
                        deviceInfoJson.put("uuid", event.getDeviceInfo().getUuid());
                        deviceInfoJson.put("os", event.getDeviceInfo().getOs());
                        deviceInfoJson.put("model", event.getDeviceInfo().getDeviceModel());
                        deviceInfoJson.put("systemVersion", event.getDeviceInfo().getSystemVersion());
                        deviceInfoJson.put("apiVersion", event.getDeviceInfo().getApiVersion());
                        eventJson.put("deviceInfo", deviceInfoJson);
                    } else {
                        // Missing device info is sent as an empty object rather than left out.
                        eventJson.put("deviceInfo", new JSONObject());
                    }

                    // 判断这个单号有没有上次的失败数据，如果有就要合并
                    String errorId = storageService.getErrorId(event.getWaybillNo());
                    if (errorIds.contains(errorId)) {
                        List<RecordEntity> errorRecords = storageService.getErrorsListByWaybillNo(event.getWaybillNo());
                        if (event.getRecord() != null) {
                            // 将上次失败的记录追加到当前事件的记录中
                            List<RecordEntity> listCopy = new ArrayList<>(event.getRecord());
                            if (errorRecords != null) {
                                listCopy.addAll(errorRecords);
                            }
                            eventJson.put("record", toRecordArray(listCopy));
                        } else {
                            // If both the current and the stored records are null, the record key
                            // is left out entirely.
                            if (errorRecords != null) {
                                eventJson.put("record", toRecordArray(errorRecords));
                            }
                        }
                    } else {
                        if (event.getRecord() != null) {
                            eventJson.put("record", toRecordArray(event.getRecord()));
                        }
                    }
                    eventJson.put("operationType", event.getOperationType());
                    // The waybill number is sent under the key thirdId.
                    eventJson.put("thirdId", event.getWaybillNo());
                    eventJson.put("operationTime", event.getOperationTime());
                    eventJson.put("lnglat", event.getLnglat());
                    eventJson.put("orgCode", event.getOrgCode());
                    eventJson.put("uniqueKey", event.getUniqueKey());
                    eventJson.put("appKey", event.getAppKey());

                    eventDataArray.put(eventJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 没有可上传的事件时返回空字符串
        if (eventDataArray.length() == 0) {
            return "";
        }

        String eventDataStr = eventDataArray.toString();
        G7Utils.sendLog("上传加密前的数据-->" + eventDataStr);
        Logger.d("加密前的数据-->" + eventDataStr);
        // Only the encrypted string leaves this method; the plain JSON goes only to the two log
        // calls above.
        return SM2CryptoUtil.encrypt(eventDataStr);
    }

    /**
     * Records go out as a JSON array of {msg, code} in every branch above.
     */
    private JSONArray toRecordArray(List<RecordEntity> records) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (RecordEntity item : records) {
            jsonArray.put(new JSONObject().put("msg", item.getMsg()).put("code", item.getCode()));
        }
        return jsonArray;
    }

    private void executeUpload(EventRequest eventRequest,
                               String orgCode,
                               List<TrackingEvent> eventsToUpload,
                               int currentRetry, int maxRetries,
                               OperateResultInterface resultInterface, boolean hasLocationPermission) {
        // The path is appended to the configured base URL with no separator added.
        String url = config.getBaseUrl() + "v2/api/router/waybill-app/sdk_service/report";
        Map<String, String> headers = new HashMap<>();
        // The carrier header is sent only when the request asks for it. A null or empty orgCode
        // gives an empty header value, which is always the case for batches because they pass
        // null.
        if (eventRequest.isAddOrgCode()) {
            String carrierOrgCode = "";
            if (!TextUtils.isEmpty(orgCode)) {
                carrierOrgCode = orgCode;
            }
            headers.put("x-g7-ntocc-carrier", carrierOrgCode);
        }
        HttpClient.post(url, headers, eventRequest.getEventRequestObj().toString(), new HttpClient.Callback() {
            @Override
            public void onSuccess(String response) {
                Logger.d("上传响应: " + response);
                // A delivered response is not enough; its body decides whether the events are
                // removed.
                boolean success = NetHelper.responseIsSuccess(response);

                if (success) {
                    // 上传成功，删除已上传的事件
                    storageService.deleteUploadedEvents(eventsToUpload);
                    storageService.deleteErrorsByWaybillNos(eventsToUpload);
                    // Even after a successful upload, a missing location permission is reported to
                    // the caller as LOCATION_FAILED.
                    if (hasLocationPermission) {
                        if (resultInterface != null) {
                            resultInterface.ResultSuccess();
                        }
                        if (config.getIsDebug()) {
                            // 获取事件列表中事件的运单号字段，并在消息中发出来
                            String waybillNos = "";
                            for (TrackingEvent event : eventsToUpload) {
                                waybillNos = waybillNos + event.getWaybillNo() + "\n";
                            }
                            if (eventsToUpload.size() > 1) {
                                G7Utils.sendLog("批量上报成功，处理 " + eventsToUpload.size() + " 条事件，运单号: " + waybillNos);
                            } else {
                                G7Utils.sendLog("事件上传成功，运单号: " + waybillNos);
                            }
                        }
                    } else {
                        if (resultInterface != null) {
                            resultInterface.ResultFail(false, ErrorCode.LOCATION_FAILED.getCode(), ErrorCode.LOCATION_FAILED.getMessage());
                        }
                    }
                } else {
                    String errorMsg = NetHelper.responseErrorMsg(response);
                    Logger.e("服务器返回错误: " + errorMsg);
                    // success字段为false，重试机制
                    if (maxRetries >= 0 && currentRetry < maxRetries) {
                        Logger.w("上传失败，准备重试 " + (currentRetry + 1) + "/" + maxRetries);
                        // 延迟3秒后重试
                        long delay = 3 * 1000;
                        // The same encrypted request is sent again after the delay. The retry runs
                        // on the main looper and calls executeUpload with the counter raised by
                        // one.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> executeUpload(eventRequest, orgCode, eventsToUpload, currentRetry + 1, maxRetries, resultInterface, hasLocationPermission), delay);
                    } else {
                        if (maxRetries >= 0) {
                            // 保留缓存，等待下次重试
                            Logger.e("上传失败，已达最大重试次数，保留缓存");
                        }
                        if (resultInterface != null) {
                            // A server-side rejection reports the server's own message and passes
                            // false as the first argument, whatever the number of events.
                            resultInterface.ResultFail(false, ErrorCode.UPLOAD_SERVER_ERROR.getCode(), errorMsg);
                        }
                    }
                }

            }

            @Override
            public void onFailure(int code, String error) {
                Logger.e("上传失败 - Code: " + code + ", Message: " + error);
                // 网络错误也重试
                if (maxRetries >= 0 && currentRetry < maxRetries) {
                    Logger.w("网络请求失败，准备重试 " + (currentRetry + 1) + "/" + maxRetries);
                    long delay = 3 * 1000;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> executeUpload(eventRequest, orgCode, eventsToUpload, currentRetry + 1, maxRetries, resultInterface, hasLocationPermission), delay);
                } else {
                    if (maxRetries >= 0) {
                        Logger.e("上传失败，已达最大重试次数，保留缓存");
                    }
                    if (resultInterface != null) {
                        // Here the first argument is true only when more than one event was sent.
                        resultInterface.ResultFail(eventsToUpload.size() > 1, ErrorCode.UPLOAD_FAILED.getCode(), ErrorCode.UPLOAD_FAILED.getMessage());
                    }
                }
            }
        }, true);
    }

    private void uploadWithRetry(TrackingEvent event,
                                 int maxRetries,
                                 OperateResultInterface resultInterface,
                                 boolean hasLocationPermission) {
        List<TrackingEvent> eventList = new ArrayList<>();
        eventList.add(event);
        // Cached before sending so the event survives if every attempt fails; the success path
        // deletes it.
        storageService.saveEventByEventId(event);
        Logger.d("事件已缓存: " + event.getUuid());
        executeUpload(createEventRequest(event), event.getOrgCode(), eventList, 0, maxRetries, resultInterface, hasLocationPermission);
    }

    /**
     * Affects requests built after this call, and also the URL used by retries that are already
     * scheduled.
     */
    public void updateConfig(SDKConfig config) {
        this.config = config;
    }

    /**
     * 批量上报事件
     * 1. 查询所有已缓存的事件
     * 2. 过滤出未过期的事件
     * 3. 删除已过期的事件
     * 4. 批量上报
     *
     * @param resultInterface 上报结果回调
     */
    public boolean uploadBatchEvents(OperateResultInterface resultInterface) {
        // Returns true only when there was nothing to send. It returns false when an upload was
        // started, whose outcome arrives later through resultInterface, or when an exception
        // occurred.
        try {
            // 查询待上报的事件
            List<TrackingEvent> allEvents = storageService.getPendingEvents();
            if (allEvents.isEmpty()) {
                return true;
            }
            List<TrackingEvent> expiredEvents = new ArrayList<>();
            List<TrackingEvent> eventsToUpload = new ArrayList<>();
            for (TrackingEvent event : allEvents) {
                // Events whose operation time fails G7Utils.isExpired7Days are never sent.
                if (G7Utils.isExpired7Days(event.getOperationTime())) {
                    expiredEvents.add(event);
                } else {
                    eventsToUpload.add(event);
                }
            }
            // 将超出有效期的数据直接从表中删除
            if (!expiredEvents.isEmpty()) {
                // Their failure records are deleted too, so they cannot be merged into a later
                // event with the same waybill number.
                storageService.deleteUploadedEvents(expiredEvents);
                storageService.deleteErrorsByWaybillNos(expiredEvents);
            }
            if (eventsToUpload.isEmpty()) {
                G7Utils.sendLog("没有在有效期内的事件，结束上传");
                return true;
            }

            G7Utils.sendLog("批量上传共有 " + eventsToUpload.size() + " 个");

            // 上报接口
            executeUpload(createEventListRequest(eventsToUpload), null, eventsToUpload,
                    0, -1, resultInterface, true);
            // Batches are sent with orgCode null, maxRetries -1 (so no retry) and location
            // permission assumed granted.
            return false;
        } catch (Exception e) {
            Logger.e("批量上报失败", e);
            if (resultInterface != null) {
                // Any exception here, including one thrown while building the request, is reported
                // as a batch failure.
                resultInterface.ResultFail(true, ErrorCode.UNKNOWN_ERROR.getCode(), ErrorCode.UNKNOWN_ERROR.getMessage());
            }
            return false;
        }
    }


    /**
     * 上传事件，无网络时仅缓存
     *
     * @param resultInterface 上传结果回调
     */
    public void uploadEvent(TrackingEvent eventEntity,
                            OperateResultInterface resultInterface,
                            boolean hasLocationPermission) {
        try {
            // 检查网络环境
            NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);
            // Only WIFI and MOBILE count as online. For any other type the event is only cached
            // for a later batch, and the callback is not called.
            if (networkType == NetworkUtils.NetworkType.WIFI ||
                    networkType == NetworkUtils.NetworkType.MOBILE) {

                int maxRetryCount = config.getMaxRetryCount();
                uploadWithRetry(eventEntity, maxRetryCount, resultInterface, hasLocationPermission);
            } else {
                storageService.saveEventByEventId(eventEntity);
            }
        } catch (Exception e) {
            Logger.e("事件上传失败: " + eventEntity.getUuid(), e);
            // On any exception the event is cached so it can still go out in a later batch; the
            // callback is not called here.
            storageService.saveEventByEventId(eventEntity);
        }
    }
}
