package com.lanveria.entity.common.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * 短信发送简单的实现工具类
 */
public class SmsUtil {
    public static final String SENT_SMS_ACTION = "LANVERIA_SENT_SMS_ACTION";
    public static final String DELIVERED_SMS_ACTION = "LANVERIA_DELIVERED_SMS_ACTION";

    public static final int SMS_SUCCESS = 0; // 恭喜发送成功!
    public static final int SMS_TEXT_IS_EMPTY = 1; // 注意短信息为空
    public static final int SMS_DEST_ADDRESS_IS_EMPTY = 2; // 请输入正确的目标号码
    public static final int SMS_FAIL = 4; // 没有SIM卡或处于飞行模式
    // 内部的回调接口
    public interface SendSmsCallBack {
        void sendSuccessfully();
        void sendFailed();
        void sendCancel();
    }

    /**
     * 发送短信, 不带回调监听
     *
     * @param context 上下文
     * @param destinationAddress 目标号码
     * @param smsText 短信息
     * @return 错误码
     */
    public static int sendSms(Context context, String destinationAddress, String smsText) {
        int ret= SMS_SUCCESS;
        // The SIM and airplane-mode check runs first, so with no SIM the result is SMS_FAIL even
        // when the address or text is also empty.
        if(SimUtil.haveSimCard() == false || SimUtil.getAirplaneMode(context)){
        	ret= SMS_FAIL;
        }else
        if (TextUtils.isEmpty(destinationAddress)) ret = SMS_DEST_ADDRESS_IS_EMPTY;
        else if (TextUtils.isEmpty(smsText)) ret = SMS_TEXT_IS_EMPTY;
        else {
            SmsManager smsManager = SmsManager.getDefault();
            // Both PendingIntents use request code 0 and flags 0, so repeated calls with an equal
            // Intent get back the same PendingIntent from the system.
            PendingIntent mSentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT_SMS_ACTION), 0);
            PendingIntent mDeliverPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED_SMS_ACTION), 0);
            // long字符串的时候，需要用divide分割
            if (smsText.length() > 70) {
                List<String> smsTextList = smsManager.divideMessage(smsText);
                for (String text : smsTextList)
                    smsManager.sendTextMessage(destinationAddress, null, text, mSentPI, mDeliverPI);
            } else {
                smsManager.sendTextMessage(destinationAddress, null, smsText, mSentPI, mDeliverPI);
            }
        }

        // SMS_SUCCESS only means the text was handed to SmsManager; the real outcome arrives later
        // through the SENT_SMS_ACTION broadcast.
        return ret;
    }

    /**
     * 发送绑定短信，带回调接口
     *
     * @param context 上下文
     * @param destinationAddress 目标号码
     * @param smsText 短信息
     * @return 错误码
     */
    public static int sendBindSms(final Context context, String destinationAddress, String smsText, final SmsSendCallback cb) {
        // The receiver is registered before sending so the sent broadcast for this message cannot
        // arrive unobserved.
        IntentFilter smsfilter = new IntentFilter(SENT_SMS_ACTION);
        smsfilter.setPriority(333); // 设置尽可能高的优先级
        BroadcastReceiver recv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Only RESULT_OK is mapped to SMS_SUCCESS; every other result code becomes SMS_FAIL,
                // since the raw SmsManager codes overlap the codes above.
                int resultCode = getResultCode(), ccode = resultCode;
				Log.d("SmsUtil", "resultCode=" + resultCode);
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        ccode = SMS_SUCCESS;
                        break;
                    default: // 其他的都是失败信息
                        ccode = SMS_FAIL;
                        break;
                }
                if (cb != null) cb.onResult(ccode);
                // The receiver removes itself after the first broadcast, so for a split text only
                // the first part's result reaches cb.
                context.unregisterReceiver(this);
            }
        };
        context.registerReceiver(recv, smsfilter);
        int ret = sendSms(context, destinationAddress, smsText);
        // On an early failure no broadcast is sent, so the receiver above is removed and cb gets
        // the error here.
        if (ret != SMS_SUCCESS) context.unregisterReceiver(recv);
        if (ret != SMS_SUCCESS && cb != null) cb.onResult(ret);
        return ret;
    }

    /**
     * 发送多条短信(同一内容) accurateMap<Integer, String> addr表示真实的号码
     */
    public static void sendMultiSms(Context context,
                                    Map<Integer, String> destinationAddress, String smsText) {
        // Each address is sent separately; the keys are only used for lookup, and per-address
        // return codes are discarded.
        for (int key : destinationAddress.keySet()) {
            sendSms(context, destinationAddress.get(key), smsText);
        }
    }

    /**
     * 跳到短信发送的界面
     *
     * @param context
     * @param address
     * @param smsText
     */
    public static void toSms(Context context, String address, String smsText) {
        // The address is appended to the smsto: URI as is, without encoding.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                + address));
        intent.putExtra("sms_body", smsText);
        // If no app handles ACTION_SENDTO, startActivity throws; the error is only logged and
        // nothing is shown.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送短信息
     * 
     * @param context
     *            上下文
     * @param destinationAddress
     *            目标地址
     * @param smsText
     *            短信息
     * @param cb
     *            短信发送的回调函数
     * @return 错误码，详情见sendSms
     */
    public static int sendSms(Context context,
                                 String destinationAddress, String smsText,
                                 final SendSmsCallBack cb) {
        // Unlike the three-argument overload, this one does not check for a SIM card or airplane
        // mode.
        int ret = SMS_SUCCESS;
        if (TextUtils.isEmpty(destinationAddress))
            ret = SMS_DEST_ADDRESS_IS_EMPTY;
        else if (TextUtils.isEmpty(smsText))
            ret = SMS_TEXT_IS_EMPTY;
        else {
            SmsManager smsManager = SmsManager.getDefault();
            Intent intent = new Intent(SENT_SMS_ACTION);
            PendingIntent mSentPI = PendingIntent.getBroadcast(context, 0,
                    intent, 0);
            // cb must be non-null once address and text are valid, because the receiver calls it
            // without a check. A new receiver is registered on every call and removes itself
            // after the first result, so for a split text only the first part's result reaches cb.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every result other than RESULT_OK ends in sendFailed; sendCancel is never
                    // called here.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            cb.sendSuccessfully();
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            cb.sendFailed();
                            break;
                        default:
                            cb.sendFailed();
                            break;
                    }
                    context.unregisterReceiver(this);

                }
            }, new IntentFilter(SENT_SMS_ACTION));

            Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
            PendingIntent mDeliverPI = PendingIntent.getBroadcast(context, 0,
                    deliverIntent, 0);

            // The delivery receiver takes no action; the first delivery report is received and
            // ignored, and the receiver removes itself.
            context.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context receiverContext, Intent deliveredIntent) {
                    receiverContext.unregisterReceiver(this);
                }
            }, new IntentFilter(DELIVERED_SMS_ACTION));
            // long字符串的时候，需要用divide分割
            if (smsText.length() > 70) {
                List<String> smsTextList = smsManager.divideMessage(smsText);
                for (String text : smsTextList)
                    smsManager.sendTextMessage(destinationAddress, null, text,
                            mSentPI, mDeliverPI);
            } else {
                smsManager.sendTextMessage(destinationAddress, null, smsText,
                        mSentPI, mDeliverPI);
            }
        }
        return ret;
    }

}
