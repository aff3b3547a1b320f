package standin.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the WeChat app, another program that is not rebuilt (Robolectric only). It installs
 * the package com.tencent.mm as the WeChat SDK looks for it, gives back the last request the app
 * sent it, and answers a request as WeChat does, through the SDK's own channel to the app's
 * .wxapi.WXEntryActivity.
 */
public final class WeChatStandIn {
    private static final String PACKAGE = MMessageActV2.MM_ENTRY_PACKAGE_NAME;

    private WeChatStandIn() {
    }

    /**
     * Installs com.tencent.mm, signed with the certificate the SDK checks (read from the SDK's own
     * class) and with the entry activity the SDK starts.
     */
    public static void install() throws Exception {
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        ActivityInfo entry = new ActivityInfo();
        entry.packageName = PACKAGE;
        entry.name = MMessageActV2.MM_MSG_ENTRY_CLASS_NAME;
        entry.exported = true;
        entry.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[]{entry};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The last request started at WeChat since the last call, rebuilt from the intent's extras;
     * null when there is none. Reads off every activity started meanwhile.
     */
    public static SendMessageToWX.Req lastRequest() {
        SendMessageToWX.Req req = null;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && PACKAGE.equals(started.getComponent().getPackageName())) {
                req = new SendMessageToWX.Req(started.getExtras());
            }
        }
        return req;
    }

    /**
     * Answers the request with the given errCode and gives back the intent that this started.
     */
    public static Intent answer(SendMessageToWX.Req req, int errCode) {
        final Application app = RuntimeEnvironment.getApplication();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = req.transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);

        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME;
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        return shadowOf(app).getNextStartedActivity();
    }
}
