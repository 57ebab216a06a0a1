package com.lannorel.lannorel_902x_android;

import com.lannorel.lannorel_902x_android.model.Flag;
import com.lannorel.lannorel_902x_android.model.Label;
import com.lannorel.lannorel_902x_android.model.Spare;
import com.lannorel.lannorel_902x_android.model.Tagged;
import com.lannorel.lannorel_902x_android.smart_control.service.SmarthomeService;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * Maps each subscriber class to its subscriber methods by name and event type. Entries must stay
 * in step with the methods they name in HomeActivity and SmarthomeService.
 */
public class EventBusSubscriberIndex implements SubscriberInfoIndex {

    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        putIndex(new SimpleSubscriberInfo(HomeActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDndModeChanged", Spare.class),
        }));

        putIndex(new SimpleSubscriberInfo(SmarthomeService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onTalkEvent", Tagged.class),
            new SubscriberMethodInfo("onMessageEvent", Label.class),
            new SubscriberMethodInfo("onConnectionEvent", Flag.class),
        }));

    }

    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A class with no entry gets null.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
