/*
 * Tells EventBus, for each listed subscriber class, which methods handle which event types, so
 * registration can look them up here instead of scanning the class by reflection.
 * LannorelApplication adds this index when it installs the default bus. The map is filled once in
 * the static block and only read afterwards, and getSubscriberInfo returns null for any class not
 * listed, which leaves EventBus to find that class's handlers itself.
 */
package com.lannorel.lannorel_902x_android;

import com.lannorel.lannorel_902x_android.model.ConnectionEvent;
import com.lannorel.lannorel_902x_android.model.DndModeChangedEvent;
import com.lannorel.lannorel_902x_android.model.MessageEvent;
import com.lannorel.lannorel_902x_android.model.TalkEvent;
import com.lannorel.lannorel_902x_android.smart_control.service.SmarthomeService;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusSubscriberIndex implements SubscriberInfoIndex {

    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true flag tells EventBus to check the superclass chain as well. Each handler is
        // matched by its exact method name and its single event parameter type, so renaming a
        // handler or changing its parameter means editing its entry here.
        putIndex(new SimpleSubscriberInfo(HomeActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onDndModeChanged", DndModeChangedEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(SmarthomeService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onTalkEvent", TalkEvent.class),
            new SubscriberMethodInfo("onMessageEvent", MessageEvent.class),
            new SubscriberMethodInfo("onConnectionEvent", ConnectionEvent.class),
        }));

    }

    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        return SUBSCRIBER_INDEX.get(subscriberClass);
    }
}
